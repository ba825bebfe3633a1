package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import prirotor.PointArray;
import prirotor.RaveException;

/**
 * One page of the road graph of a routing level. Its nodes are the places where road objects meet
 * or end (the same point at the same z-level); each road object is one link between two nodes.
 * Per node it keeps the place, the links and where the road goes on in a neighbouring page; per
 * link its two nodes, the road object's id, points and attributes, and what each transportation
 * type may do on it. Nodes and links are numbered with shorts, so a page holds at most 32767 of
 * each.
 * <p>
 * A road cut at a page border goes on in the neighbouring page through the node both pages share
 * (nextIndex, neighbors; RouteNode.traverse follows it), and a link cut so keeps its pieces in
 * fromLinks/toLinks. The pages built here hold a whole level: no node has a neighbour (nextIndex
 * -2) and no link is cut (linkStates -2, fromLinks and toLinks the link itself).
 */
public final class Lookup {
	static final Logger LOG = Logger.getLogger("prirotor.server.routemodule.Lookup");

	final String name;
	private final int group;

	// Nodes
	final int[] xs;
	final int[] ys;
	/** Per node the number of links of it and of the nodes before it, read unsigned (up to 65535). */
	final short[] offsets;
	/** The links of the nodes, node after node. */
	final short[] links;
	/** Per node the page where its road goes on, or null. */
	final Lookup[] neighbors;
	/** Per node its index in the neighbouring page; -2 none, -1 not linked yet, -3 to be linked. */
	final short[] nextIndex;

	// Links
	final short[] fromIndex;
	final short[] toIndex;
	/** Per link its piece at the from end and at the to end; the link itself when it is whole. */
	final short[] fromLinks;
	final short[] toLinks;
	/** Per link -2 when it lies wholly in this page. */
	final byte[] linkStates;
	/** Per link 0, or 11 when its class is above the level's highest one, so it is not searched. */
	final byte[] nodeLevels;
	/** Per link whether it is a goal of a search for many goals; null, as no such search is made. */
	byte[] goalFlags = null;
	final long[] ids;
	/** In metres. */
	final int[] lengths;
	/** In metres per second, at least 1. */
	final byte[] speeds;
	/** The road class below 10, or 10 roundabout, 11 ramp, 12 ferry. */
	final byte[] categories;
	final String[] names;
	final String[] numbers;
	/** Per transportation type and link: 1 if it may go from the from node to the to node, 2 back. */
	final byte[][] access;
	final int[][] pointsX;
	final int[][] pointsY;
	/** Per link the turn restrictions for entering it (fromNodeId the link left), or null. */
	final TurnRestriction[] restrictions;

	private final HashMap<Long, Short> linkById = new HashMap<Long, Short>();

	/**
	 * links holds each link under both its nodes, but a loop only once, so its tail stays unused
	 * when there are loops.
	 */
	private Lookup(final String name, final int group, final int nodeCount, final ArrayList<Road> roads,
			final int types) {
		this.name = name;
		this.group = group;
		final int n = roads.size();
		xs = new int[nodeCount];
		ys = new int[nodeCount];
		offsets = new short[nodeCount];
		links = new short[2 * n];
		neighbors = new Lookup[nodeCount];
		nextIndex = new short[nodeCount];
		fromIndex = new short[n];
		toIndex = new short[n];
		fromLinks = new short[n];
		toLinks = new short[n];
		linkStates = new byte[n];
		nodeLevels = new byte[n];
		ids = new long[n];
		lengths = new int[n];
		speeds = new byte[n];
		categories = new byte[n];
		names = new String[n];
		numbers = new String[n];
		access = new byte[types][n];
		pointsX = new int[n][];
		pointsY = new int[n][];
		restrictions = new TurnRestriction[n];

		// The node-to-link index is built in three passes: count the degrees, turn them into
		// running sums in offsets, then fill links. For example, degrees 2, 1, 3 give offsets 2,
		// 3, 6, and node 1's links are at links[2] up to links[3].
		final int[] degrees = new int[nodeCount];
		// A short index is enough because build allows at most 32767 roads.
		for (short i = 0; i < n; i++) {
			final Road r = roads.get(i);
			fromIndex[i] = (short) r.from;
			toIndex[i] = (short) r.to;
			fromLinks[i] = i;
			toLinks[i] = i;
			linkStates[i] = -2;
			nodeLevels[i] = r.excluded ? (byte) 11 : 0;
			ids[i] = r.id;
			lengths[i] = r.length;
			speeds[i] = r.speed;
			categories[i] = r.category;
			names[i] = r.name;
			numbers[i] = r.number;
			for (int t = 0; t < types; t++) {
				access[t][i] = r.access[t];
			}
			pointsX[i] = new int[r.points.size()];
			pointsY[i] = new int[r.points.size()];
			for (int p = 0; p < r.points.size(); p++) {
				pointsX[i][p] = r.points.getX(p);
				pointsY[i][p] = r.points.getY(p);
			}
			// Every road at a node shares the node's point, as the Builder keys nodes by the end
			// point, so any road may set it.
			xs[r.from] = pointsX[i][0];
			ys[r.from] = pointsY[i][0];
			xs[r.to] = pointsX[i][r.points.size() - 1];
			ys[r.to] = pointsY[i][r.points.size() - 1];
			degrees[r.from]++;
			// A loop is one link of its node.
			if (r.to != r.from) {
				degrees[r.to]++;
			}
			// With a duplicate id, the later road replaces the earlier one, so linkOf returns the
			// last.
			linkById.put(r.id, i);
		}

		int sum = 0;
		for (int v = 0; v < nodeCount; v++) {
			sum += degrees[v];
			// The sum can reach 2 × 32767 = 65534. This overflows a signed short but fits when
			// offsets are read unsigned.
			offsets[v] = (short) sum;
			nextIndex[v] = -2;
		}
		final int[] filled = new int[nodeCount];
		for (short i = 0; i < n; i++) {
			addToNode(fromIndex[i], i, filled);
			if (toIndex[i] != fromIndex[i]) {
				addToNode(toIndex[i], i, filled);
			}
		}
	}

	private void addToNode(final int node, final short link, final int[] filled) {
		// A node's links start at the previous node's running sum; node 0's start at 0.
		final int first = node == 0 ? 0 : offsets[node - 1] & 0xFFFF;
		// filled counts per node how many of its slots are used.
		links[first + filled[node]++] = link;
	}

	/** The group of pages this page belongs to; pages of one group continue each other's roads. */
	final int getGroup() {
		return group;
	}

	/** The link of a road object, or -1 if the page has none with that id. */
	final short linkOf(final long id) {
		final Short link = linkById.get(id);
		return link == null ? -1 : link.shortValue();
	}

	/** Links a node whose link to the neighbouring page is pending; with none found the road ends there. */
	final void connect(final short node, final RouteContext context) {
		// -1 marks the node as pending while connectAt runs. If nothing replaced it, the node has
		// no neighbour and is set to -2.
		nextIndex[node] = -1;
		context.connector.connectAt(xs[node], ys[node], context, this);
		if (nextIndex[node] == -1) {
			nextIndex[node] = -2;
		}
	}

	/**
	 * Inserts the road object of a link at a position of the lists: its id, with flag 1 when it is
	 * passed from its from node to its to node and 0 when reversed.
	 */
	final void addLinks(final short link, final boolean reversed, final int position, final LongArrayList ids,
			final ByteArrayList flags) {
		ids.insert(position, this.ids[link]);
		flags.insert(position, (byte) (reversed ? 0 : 1));
	}

	/** A road object as read from the level's dataset. */
	private static final class Road {
		long id;
		PointArray points;
		int from;
		int to;
		int length;
		byte speed;
		byte category;
		boolean excluded;
		String name;
		String number;
		byte[] access;
	}

	/**
	 * Collects the road objects of a level and joins them into a page. Objects meet where an end of
	 * one lies at the same point and z-level as an end of another.
	 */
	static final class Builder {
		private final int types;
		private final ArrayList<Road> roads = new ArrayList<Road>();
		private final HashMap<String, Integer> nodes = new HashMap<String, Integer>();
		private final ArrayList<long[]> turns = new ArrayList<long[]>();

		/** @param types the number of transportation types */
		Builder(final int types) {
			this.types = types;
		}

		/**
		 * @param points the road's points, at least two
		 * @param length in metres
		 * @param speed in metres per second; a road with speed 0 or less cannot be driven
		 * @param access per transportation type: 1 may go along the points, 2 against them
		 * @param excluded whether the road is above the level's highest class
		 */
		final void addRoad(final long id, final PointArray points, final int zStart, final int zEnd, final int length,
				final int speed, final byte category, final boolean excluded, final String name, final String number,
				final byte[] access) {
			final Road r = new Road();
			r.id = id;
			r.points = points;
			r.from = node(points.getX(0), points.getY(0), zStart);
			r.to = node(points.getX(points.size() - 1), points.getY(points.size() - 1), zEnd);
			r.length = length;
			// Speed is clamped to 1 through 127 to fit a signed byte and never be 0. For example,
			// 200 gives 127 and 0 gives 1.
			r.speed = (byte) Math.max(1, Math.min(speed, 127));
			r.category = category;
			r.excluded = excluded;
			r.name = name;
			r.number = number;
			// An all-zero array gives no transportation type any access, so a road with no speed
			// cannot be driven.
			r.access = speed > 0 ? access : new byte[types];
			roads.add(r);
		}

		/**
		 * Forbids the turn from one road object into another for the transportation types whose
		 * bits are set in mask, or for all of them when mask is 0.
		 */
		final void addRestriction(final long fromId, final long toId, final int mask) {
			turns.add(new long[] { fromId, toId, mask });
		}

		private int node(final int x, final int y, final int z) {
			// The key includes z, so roads crossing at the same x and y on different z-levels do
			// not meet. Nodes are numbered in the order they are first seen.
			final String key = x + "," + y + "," + z;
			Integer index = nodes.get(key);
			if (index == null) {
				index = nodes.size();
				nodes.put(key, index);
			}
			return index;
		}

		final Lookup build(final String name, final int group) throws RaveException {
			// Node and link indices are shorts, which caps a page at 32767 of each.
			if (roads.size() > Short.MAX_VALUE || nodes.size() > Short.MAX_VALUE) {
				throw new RaveException("Routing level " + name + " has more than " + Short.MAX_VALUE
						+ " roads or nodes.");
			}
			final Lookup lookup = new Lookup(name, group, nodes.size(), roads, types);
			// A turn whose roads are not both in this page is dropped.
			for (final long[] turn : turns) {
				final short from = lookup.linkOf(turn[0]);
				final short to = lookup.linkOf(turn[1]);
				if (from < 0 || to < 0) {
					continue;
				}
				final TurnRestriction r = new TurnRestriction();
				r.fromNodeId = from;
				r.toNodeId = to;
				r.restrictionCount = 1;
				// Only the low 8 bits of the mask are kept, so 8 transportation types at most. A
				// mask of 0 applies to all types.
				r.directionMask = (byte) turn[2];
				// Restrictions are prepended to their to-link's list, so the one added last comes
				// first.
				r.next = lookup.restrictions[to];
				lookup.restrictions[to] = r;
			}
			return lookup;
		}
	}
}
