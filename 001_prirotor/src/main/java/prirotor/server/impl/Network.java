package prirotor.server.impl;

import java.util.Arrays;

import prirotor.RaveException;

/**
 * A page of the road graph as one route search sees it: the page's {@link Lookup} and, per link,
 * the state of the search in its {@link RouteContext} (the cost to reach the link, the direction it
 * is passed in and the link it is reached from). SearchNode reads and writes that state.
 */
public final class Network {
	final Lookup lookup;
	final RouteContext context;
	final NodeLoader nodeLoader = new NodeLoader();

	/** Per link the cost to reach it; MAX_VALUE while not reached. */
	final int[] costs;
	/** Per link whether it is passed from its from node to its to node. */
	final boolean[] forward;
	/** Per link the page and index of the link it is reached from; null and -1 for none. */
	final Network[] previousNetworks;
	final short[] previousLinks;

	Network(final RouteContext context, final Lookup lookup) {
		this.context = context;
		this.lookup = lookup;
		final int n = lookup.ids.length;
		costs = new int[n];
		// MAX_VALUE marks a link as unreached, so any real cost compares lower.
		Arrays.fill(costs, Integer.MAX_VALUE);
		forward = new boolean[n];
		previousNetworks = new Network[n];
		previousLinks = new short[n];
		// Link indexes are shorts, as linkOf returns them; -1 means no previous link.
		Arrays.fill(previousLinks, (short) -1);
	}

	/** The network of another page in the same search. */
	final Network forwardTo(final Lookup other) {
		// The same page maps to this network, so a search keeps one network per page; other pages
		// come from the context.
		return other == lookup ? this : context.networkFor(other);
	}

	/** Puts search nodes on the links of road objects. */
	final class NodeLoader {
		/** Puts the node on the link of the road object with the given id. */
		final void loadAt(final long id, final SearchNode node) throws RaveException {
			final short link = lookup.linkOf(id);
			// A negative link means the id is not on this page.
			if (link < 0) {
				throw new RaveException("No road " + id + " in routing level " + lookup.name);
			}
			node.assign(Network.this, link);
		}
	}
}
