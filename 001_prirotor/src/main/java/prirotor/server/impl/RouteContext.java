package prirotor.server.impl;

import java.util.ArrayList;

import prirotor.RaveException;

/**
 * The state of one route search: the network configuration and a {@link Network} for each page of
 * the road graph the search has entered, starting with the page of the configured routing level.
 */
public final class RouteContext {
	final NetworkConfig config;
	final Connector connector = new Connector();

	private final ArrayList<Network> networks = new ArrayList<Network>();
	private final Network network;

	RouteContext(final NetworkConfig config) throws RaveException {
		this.config = config;
		// Made through networkFor so the first page is in networks and connectAt can link to it.
		this.network = networkFor(config.scheme.getLevel(config.profileIndex).getLookup());
	}

	/**
	 * How much the search is drawn toward the goal, from the scheme's qualityVsSpeed: 0 for 1 to 4
	 * (the best routes), 1 for 5 to 7, 2 for 8 to 10 (the fastest searches).
	 */
	final int getMode() {
		final int q = config.scheme.qualityVsSpeed;
		// Below 1 also gives 0, above 10 gives 2.
		return q <= 4 ? 0 : (q <= 7 ? 1 : 2);
	}

	/** The network of a page in this search, made when first asked for. */
	final synchronized Network networkFor(final Lookup lookup) {
		// Pages match by identity, not equals; the scan is linear in the pages entered.
		for (final Network n : networks) {
			if (n.lookup == lookup) {
				return n;
			}
		}
		final Network n = new Network(this, lookup);
		networks.add(n);
		return n;
	}

	/** Puts the node on the link of the road object with the given id. */
	final void loadNode(final long id, final SearchNode node) throws RaveException {
		loadNodeAt(id, node);
	}

	/**
	 * Puts the node on the link of the road object with the given id; a link is one road object
	 * here, so the node stands at the object, as loadNode's does.
	 */
	final void loadNodeAt(final long id, final SearchNode node) throws RaveException {
		// Always the first page's network, whatever page holds the id.
		network.nodeLoader.loadAt(id, node);
	}

	/** Links nodes on page borders to the node at the same place in another page of the search. */
	static final class Connector {
		/**
		 * Links the not yet linked nodes at (x, y) of the given page, or of every page when it is
		 * null, to a node at the same place in another page; nodes left without one stay unlinked.
		 */
		final void connectAt(final int x, final int y, final RouteContext context, final Lookup lookup) {
			final ArrayList<Network> pages;
			// Copied under the lock networkFor holds, so pages added meanwhile cannot disturb the
			// loop; the links are written unlocked.
			synchronized (context) {
				pages = new ArrayList<Network>(context.networks);
			}
			for (final Network page : pages) {
				final Lookup a = page.lookup;
				if (lookup != null && a != lookup) {
					continue;
				}
				for (short v = 0; v < a.xs.length; v++) {
					// nextIndex -1 marks a node not yet linked.
					if (a.nextIndex[v] != -1 || a.xs[v] != x || a.ys[v] != y) {
						continue;
					}
					for (final Network other : pages) {
						final short w = nodeAt(other.lookup, x, y);
						if (other.lookup != a && w >= 0) {
							// Links both ways; the first other page with a node here wins.
							a.neighbors[v] = other.lookup;
							a.nextIndex[v] = w;
							other.lookup.neighbors[w] = a;
							other.lookup.nextIndex[w] = v;
							break;
						}
					}
				}
			}
		}

		private static short nodeAt(final Lookup lookup, final int x, final int y) {
			for (short v = 0; v < lookup.xs.length; v++) {
				if (lookup.xs[v] == x && lookup.ys[v] == y) {
					return v;
				}
			}
			// -1 when the page has no node at (x, y), else the first such node.
			return -1;
		}
	}
}
