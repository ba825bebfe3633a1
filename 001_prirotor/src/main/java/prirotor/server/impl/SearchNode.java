package prirotor.server.impl;

/**
 * A link of the road graph as the route search handles it: a page's network and the link's index
 * in it. The search state of the link (its cost, its direction and the link it is reached from)
 * lives in the network, so every node standing on the same link shares it; a node copied into the
 * open list follows the link's cost as it falls.
 * <p>
 * The link's ends are RouteNodes: its from node ("first") and to node ("last"); reading ahead or
 * behind follows the road on across page borders to the next junction. A link passed forward runs
 * from its from node to its to node.
 */
public final class SearchNode {
	/**
	 * The search state of this node is read through network and index only; two nodes with the
	 * same pair see the same cost, direction and previous link.
	 */
	Network network;
	short index;

	public SearchNode() {
	}

	public SearchNode(final SearchNode node) {
		network = node.network;
		index = node.index;
	}

	/** Puts the node on a link. */
	final void assign(final Network network, final short index) {
		this.network = network;
		this.index = index;
	}

	/** Puts the node on a link, as RouteNode does when it steps onto one. */
	final void addNode(final Network network, final short index) {
		assign(network, index);
	}

	/** The same link of the same search. */
	final boolean sameAs(final SearchNode node) {
		return network == node.network && index == node.index;
	}

	/** The same link of the same page, in whichever search. */
	final boolean matches(final SearchNode node) {
		return network.lookup == node.network.lookup && index == node.index;
	}

	final int getCost() {
		return network.costs[index];
	}

	final void setCost(final int cost) {
		network.costs[index] = cost;
	}

	final void setForward(final boolean forward) {
		network.forward[index] = forward;
	}

	final boolean isForward() {
		return network.forward[index];
	}

	/** Records that the link is reached from the given node's link. */
	final void setPrevious(final SearchNode from) {
		network.previousNetworks[index] = from.network;
		network.previousLinks[index] = from.index;
	}

	/** Whether the link is reached from another one, so a trace can move back from it. */
	final boolean hasPrevious() {
		// clearPrevious stores -1, so any negative link index means the link is a start of the
		// search.
		return network.previousLinks[index] >= 0;
	}

	/** Cuts the link loose from the link it was reached from, making it a start of the search. */
	final void clearPrevious() {
		network.previousNetworks[index] = null;
		network.previousLinks[index] = -1;
	}

	/** Puts target on the link this one is reached from; false if there is none. */
	final boolean readPrevious(final SearchNode target) {
		if (!hasPrevious()) {
			return false;
		}
		// The previous link may lie in another page's network, so both the network and the index
		// are taken over.
		target.assign(network.previousNetworks[index], network.previousLinks[index]);
		return true;
	}

	/** Puts p on the to node of the link (the far end when the link is entered at its from node). */
	final void push(final RouteNode p) {
		// This puts p where readLast does; only the name differs.
		p.set(network, network.lookup.toIndex[index]);
	}

	/** Puts p on the from node of the link (the far end when the link is entered at its to node). */
	final void addRoute(final RouteNode p) {
		// This puts p where readFirst does.
		p.set(network, network.lookup.fromIndex[index]);
	}

	final void readFirst(final RouteNode p) {
		p.set(network, network.lookup.fromIndex[index]);
	}

	final void readLast(final RouteNode p) {
		p.set(network, network.lookup.toIndex[index]);
	}

	/** Reads the from node and follows the road on to the junction beyond it; the node moves along. */
	final void readAhead(final RouteNode p) throws Exception {
		readFirst(p);
		p.traverse(this, true);
	}

	/** Reads the to node and follows the road on to the junction beyond it; the node moves along. */
	final void readBehind(final RouteNode p) throws Exception {
		readLast(p);
		p.traverse(this, true);
	}

	/** Whether the transportation type may pass the link forward (or backward). */
	final boolean accepts(final boolean forward, final int mode) {
		// Bit 1 of the access value allows forward, bit 2 backward. For example, 3 allows both
		// ways and 2 allows backward only.
		return (network.lookup.access[mode][index] & (forward ? 1 : 2)) != 0;
	}

	/**
	 * Whether the search may go from the given link through the junction at into this link, passed
	 * forward or backward: the transportation type must be allowed that way (the other way in a
	 * reverse search, which walks against the traffic) and the turn must not be forbidden.
	 */
	final boolean linkTo(final SearchNode from, final RouteNode at, final boolean forward, final boolean reverse,
			final int mode) {
		// In a reverse search the traffic runs the other way. With forward true and reverse true,
		// bit 2 (backward) is the one tested.
		if (!accepts(forward != reverse, mode)) {
			return false;
		}
		if (reverse) {
			// Turns are only checked between links of the same page; a step across a page border
			// is never refused for its turn. In a reverse search the traffic goes from this link
			// into from, so from's restrictions are read and this link is the one turned out of.
			return from.network.lookup != network.lookup
					|| TurnRestriction.isAllowed(index, from.network.lookup.restrictions[from.index], mode);
		}
		return from.network.lookup != network.lookup
				|| TurnRestriction.isAllowed(from.index, network.lookup.restrictions[index], mode);
	}

	/** The road objects of the link, from its from node to its to node. */
	final void fillLinks(final LongArrayList links) {
		links.push(network.lookup.ids[index]);
	}

	/**
	 * Turns an offset (0 to 10000) along the road object endLink into one along the link: a link is
	 * one road object here, so it stays.
	 */
	final int trimLinks(final int endLink, final int offset, final LongArrayList links) {
		// The offset is returned unchanged, and links is not touched.
		return offset;
	}

	/** Whether endLink (the low bits of an object id) is the link's own road object, which runs its way. */
	final boolean hasEndpoint(final int endLink) {
		return DatasetCluster.keyValue(network.lookup.ids[index]) == endLink;
	}

	/** Whether the link is cut at a page border into pieces. */
	final boolean isSplit() {
		// Only -2 marks a whole link; every other state counts as split.
		return network.lookup.linkStates[index] != -2;
	}

	/**
	 * Adds the pieces of the link that lie between two offsets (0 to 10000) to the lists, with flag 1
	 * as they run forward; a whole link is its one road object.
	 */
	final void splitLinks(final int low, final int high, final LongArrayList links, final ByteArrayList flags) {
		// Equal offsets, or low above high, add nothing.
		if (low < high) {
			network.lookup.addLinks(index, false, links.size(), links, flags);
		}
	}

	/**
	 * Adds the road objects of a piece link of this page to the lists: before the ones from
	 * position on (atStart) or after them.
	 */
	final void expandLinks(final short link, final boolean atStart, final int position, final LongArrayList links,
			final ByteArrayList flags) {
		// With atStart the objects go in at position, ahead of those already there; otherwise they
		// are appended at the end.
		network.lookup.addLinks(link, false, atStart ? position : links.size(), links, flags);
	}

	/** The length of the link in metres. */
	final int getLength() {
		return network.lookup.lengths[index];
	}

	/** The length in metres of the road object the node stands at; the link's, as a link is one object. */
	final int getTime() {
		return network.lookup.lengths[index];
	}

	/** In metres per second. */
	final byte getSpeed() {
		return network.lookup.speeds[index];
	}

	final String getName() {
		return network.lookup.names[index];
	}

	/** The road class below 10, or 10 roundabout, 11 ramp, 12 ferry. */
	final byte getCategory() {
		return network.lookup.categories[index];
	}

	/** The id of the link's road object. */
	final long getId() {
		return network.lookup.ids[index];
	}

	/** The road's name; a step between links that differ in name and number is a turn. */
	final Object getRoadName() {
		return network.lookup.names[index];
	}

	/** The road's number. */
	final Object getRoadNumber() {
		return network.lookup.numbers[index];
	}
}
