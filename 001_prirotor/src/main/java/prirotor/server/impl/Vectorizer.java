package prirotor.server.impl;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.simplify.TopologyPreservingSimplifier;

import prirotor.misc.ConfigNode;

/**
 * Last stage of a chain: turns the category grid of each tile into polygons, one for each connected
 * area of a category (its shell counter-clockwise, then its holes clockwise), and stores them
 * through the writers under the tile's name. The borders between categories are traced from node
 * to node and simplified together, keeping their topology, with the resolution as tolerance, so
 * that neighbouring areas still share their borders. A tile that is one category as a whole
 * (quick skip) becomes one rectangle.
 */
public final class Vectorizer extends Stage {
	private static final Logger log = Logger.getLogger("com.mivalor.areafiltering.Vectorizer");

	/** The category of the cells outside the tile. */
	private static final int OUTSIDE = Integer.MIN_VALUE;

	/** Steps between the corners of the cells: east, north, west, south. */
	private static final int[] DX = { 1, 0, -1, 0 };
	/**
	 * Directions d and (d + 2) % 4 are opposite, and (d + 1) % 4 turns left, with y growing north.
	 */
	private static final int[] DY = { 0, 1, 0, -1 };

	/** The cells left and right of a step from a corner, relative to the cell the corner is the lower left corner of. */
	private static final int[] LEFT_DX = { 0, -1, -1, 0 };
	/**
	 * Stepping east (d = 0) from corner (x, y): cell (x, y) is on the left and cell (x, y - 1) on
	 * the right.
	 */
	private static final int[] LEFT_DY = { 0, 0, -1, -1 };
	private static final int[] RIGHT_DX = { 0, 0, -1, -1 };
	private static final int[] RIGHT_DY = { -1, 0, 0, -1 };

	/** Set when a viewer shows this stage; the borders of the last tile are then kept in polylines. */
	public boolean attached = false;

	/** The borders of the last tile, while attached. */
	public ArrayList<Polyline> polylines = new ArrayList<Polyline>();

	private final double resolution;
	private final PolygonWriter[] writers;
	private final GeometryFactory factory = new GeometryFactory();

	/** The grid being vectorized, with its size. */
	private ByteGrid grid;
	private int width;
	private int height;

	/**
	 * The input defaults to the stage before, the resolution to 0.0.
	 */
	public Vectorizer(ConfigNode config, Map<String, Object> stages) throws ConfigException {
		this(config.getValue("name", "unnamed"), (Stage) stages.get(config.getValue("input", "_prev_")),
				config.getValue("resolution", 0.0), readWriters(config));
		stages.put(label, this);
	}

	public Vectorizer(String label, Stage input, double resolution, PolygonWriter[] writers) {
		super(label, input);
		this.resolution = resolution;
		this.writers = writers;
	}

	/**
	 * The writers are the sub nodes: XmlWriter (a file for each tile in a directory) and SQLWriter
	 * (a database table).
	 */
	private static PolygonWriter[] readWriters(ConfigNode config) throws ConfigException {
		ConfigNode[] nodes = config.getSubNodes();
		PolygonWriter[] result = new PolygonWriter[nodes.length];
		for (int i = 0; i < nodes.length; ++i) {
			// Any other sub-node gives null and so a ConfigException.
			result[i] = nodes[i].getName().equals("XmlWriter") ? new XmlDirectoryWriter(nodes[i])
					: nodes[i].getName().equals("SQLWriter") ? new GeometryTableStore(nodes[i]) : null;
			if (result[i] == null) {
				throw new ConfigException("Unknown writer in vectorizer, " + nodes[i].getName());
			}
		}
		return result;
	}

	@Override
	public final ByteGrid evaluate(WorldRect area, int w, int h, String tileName) throws EvaluationException {
		ByteGrid source;
		try {
			source = next.evaluate(area, w, h, tileName);
		} catch (EvaluationException ex) {
			// When the input fails, the whole tile is stored as one closed counter-clockwise
			// rectangle labelled with the failure's label; the exception is thrown again so that
			// callers still see it.
			ArrayList<double[]> xs = new ArrayList<double[]>();
			ArrayList<double[]> ys = new ArrayList<double[]>();
			xs.add(new double[] { area.minX, area.getMaxX(), area.getMaxX(), area.minX, area.minX });
			ys.add(new double[] { area.minY, area.minY, area.getMaxY(), area.getMaxY(), area.minY });
			ArrayList<ArrayList<double[]>> polygonXs = new ArrayList<ArrayList<double[]>>();
			ArrayList<ArrayList<double[]>> polygonYs = new ArrayList<ArrayList<double[]>>();
			polygonXs.add(xs);
			polygonYs.add(ys);
			ArrayList<String> labels = new ArrayList<String>();
			labels.add(ex.label);
			write(polygonXs, polygonYs, labels, tileName);
			throw ex;
		}
		long started = System.currentTimeMillis();
		vectorize(source, area, tileName);
		log.trace("Vectorizer " + label + ", " + (System.currentTimeMillis() - started) + "ms");
		// The grid is passed on unchanged.
		return source;
	}

	/** The tile is made again in parts: what was stored for it goes first. */
	@Override
	public final void forward(String reason) {
		// What was stored for the tile is cleaned before the stages further on are told.
		for (PolygonWriter writer : writers) {
			writer.cleanTile(reason);
		}
		super.forward(reason);
	}

	/** A border from node to node, with the category on each side. */
	private static final class Arc {
		int[] xs;
		int[] ys;
		int left;
		int right;
		int firstDir;
		int lastDir;
		/** Twice the area under the arc (shoelace sum), for the orientation of the rings. */
		long twiceArea;
		Polyline line;
	}

	/**
	 * Synchronized because grid, width and height are fields of the instance; finally clears grid
	 * even when vectorizing fails.
	 */
	private synchronized void vectorize(ByteGrid source, WorldRect area, String tileName) {
		grid = source;
		width = source.width;
		height = source.height;
		try {
			vectorize(area, tileName);
		} finally {
			grid = null;
		}
	}

	private void vectorize(WorldRect area, String tileName) {
		// An empty grid writes nothing, not even an empty session.
		if (width == 0 || height == 0) {
			return;
		}

		// Trace the borders: from every node along every border not yet walked, then the closed
		// borders that meet no node.
		boolean[] walked = new boolean[(height + 1) * width + height * (width + 1)];
		ArrayList<Arc> arcs = new ArrayList<Arc>();
		for (int y = 0; y <= height; y++) {
			for (int x = 0; x <= width; x++) {
				if (isNode(x, y)) {
					for (int d = 0; d < 4; d++) {
						if (isBorder(x, y, d) && !walked[edgeId(x, y, d)]) {
							arcs.add(trace(x, y, d, walked));
						}
					}
				}
			}
		}
		for (int y = 0; y <= height; y++) {
			for (int x = 0; x <= width; x++) {
				// Only east and north are tried: the lowest, leftmost corner of any closed border
				// leaves it going east or north.
				for (int d = 0; d < 2; d++) {
					if (isBorder(x, y, d) && !walked[edgeId(x, y, d)]) {
						arcs.add(trace(x, y, d, walked));
					}
				}
			}
		}

		// World coordinates of the cell corners; the last ones are the tile's own edges.
		double[] cornerX = new double[width + 1];
		double[] cornerY = new double[height + 1];
		for (int i = 0; i < width; i++) {
			// For a width of 4, minX of 100 and area.width of 8 this gives 100, 102, 104, 106; the
			// last corner is taken from getMaxX so that neighbouring tiles meet exactly.
			cornerX[i] = area.minX + i * area.width / width;
		}
		cornerX[width] = area.getMaxX();
		for (int j = 0; j < height; j++) {
			cornerY[j] = area.minY + j * area.height / height;
		}
		cornerY[height] = area.getMaxY();

		LineString[] lines = new LineString[arcs.size()];
		for (int i = 0; i < lines.length; i++) {
			Arc arc = arcs.get(i);
			double[][] traced = new double[2][arc.xs.length];
			Coordinate[] coordinates = new Coordinate[arc.xs.length];
			for (int j = 0; j < arc.xs.length; j++) {
				traced[0][j] = cornerX[arc.xs[j]];
				traced[1][j] = cornerY[arc.ys[j]];
				coordinates[j] = new Coordinate(traced[0][j], traced[1][j]);
			}
			arc.line = new Polyline(traced, arc.left, arc.right);
			lines[i] = factory.createLineString(coordinates);
		}
		// Rings are built from the simplified borders, so simplifying comes first.
		simplify(lines, arcs);

		// Rings: each side of an arc belongs to the category on that side; a ring goes on at each
		// node with the side that keeps its category on the left, turning left first.
		int sides = 2 * arcs.size();
		HashMap<Long, Integer> sideByStart = new HashMap<Long, Integer>();
		for (int s = 0; s < sides; s++) {
			// The key is the start corner and first direction; each edge is walked once in each
			// direction, so no two sides share one.
			sideByStart.put(startKey(arcs, s), s);
		}
		int[] component = labelComponents();
		boolean[] used = new boolean[sides];
		ArrayList<ArrayList<double[][]>> areas = new ArrayList<ArrayList<double[][]>>();
		ArrayList<String> labels = new ArrayList<String>();
		HashMap<Integer, Integer> areaOfComponent = new HashMap<Integer, Integer>();
		ArrayList<double[][]> holes = new ArrayList<double[][]>();
		ArrayList<Integer> holeComponents = new ArrayList<Integer>();
		for (int s0 = 0; s0 < sides; s0++) {
			int category = sideCategory(arcs, s0);
			// A side with the outside of the tile on its left makes no ring.
			if (used[s0] || category == OUTSIDE) {
				continue;
			}
			TIntArrayList ring = new TIntArrayList();
			int s = s0;
			do {
				used[s] = true;
				ring.add(s);
				s = nextSide(arcs, s, sideByStart);
			} while (s != s0 && s >= 0);
			// A negative side means no way on was found.
			if (s < 0) {
				log.error("Vectorizer " + label + ": open border in tile " + tileName);
				continue;
			}

			for (TIntArrayList loop : splitLoops(arcs, ring)) {
				long twiceArea = 0;
				for (int i = 0; i < loop.size(); i++) {
					Arc arc = arcs.get(loop.get(i) / 2);
					// Walking a side backward negates its shoelace sum.
					twiceArea += (loop.get(i) % 2 == 0) ? arc.twiceArea : -arc.twiceArea;
				}
				// The cell left of a shell is in its own area; the cell left of a hole is in the
				// area around it, which is how holes are matched to shells.
				int componentId = component[leftCell(arcs, loop.get(0))];
				double[][] coordinates = ringCoordinates(arcs, loop);
				// Rings simplified to fewer than four points or to no area are dropped.
				if (!isPolygonRing(coordinates)) {
					continue;
				}
				// Counter-clockwise with the area on the left: a shell, else a hole.
				if (twiceArea > 0) {
					ArrayList<double[][]> rings = new ArrayList<double[][]>();
					rings.add(coordinates);
					// Holes go to the first shell found for the component.
					if (!areaOfComponent.containsKey(componentId)) {
						areaOfComponent.put(componentId, areas.size());
					}
					areas.add(rings);
					// The label is the category's string in the grid's table.
					labels.add(grid.defaults.strings[category]);
				} else {
					holes.add(coordinates);
					holeComponents.add(componentId);
				}
			}
		}
		for (int i = 0; i < holes.size(); i++) {
			Integer shell = areaOfComponent.get(holeComponents.get(i));
			// The shell of the area is gone when it was simplified away, and its holes with it.
			if (shell != null) {
				areas.get(shell).add(holes.get(i));
			}
		}

		ArrayList<ArrayList<double[]>> polygonXs = new ArrayList<ArrayList<double[]>>();
		ArrayList<ArrayList<double[]>> polygonYs = new ArrayList<ArrayList<double[]>>();
		for (ArrayList<double[][]> rings : areas) {
			ArrayList<double[]> xs = new ArrayList<double[]>();
			ArrayList<double[]> ys = new ArrayList<double[]>();
			for (double[][] ring : rings) {
				xs.add(ring[0]);
				ys.add(ring[1]);
			}
			polygonXs.add(xs);
			polygonYs.add(ys);
		}
		write(polygonXs, polygonYs, labels, tileName);

		if (attached) {
			ArrayList<Polyline> borders = new ArrayList<Polyline>(arcs.size());
			for (Arc arc : arcs) {
				borders.add(arc.line);
			}
			// Replaced for each tile, not added to.
			polylines = borders;
		}
	}

	/** Stores the polygons, each as its rings (shell first), in one session of each writer. */
	private void write(ArrayList<ArrayList<double[]>> xs, ArrayList<ArrayList<double[]>> ys, ArrayList<String> labels, String tileName) {
		for (PolygonWriter writer : writers) {
			PolygonWriter.CacheSession session = writer.openSession(tileName);
			for (int i = 0; i < xs.size(); i++) {
				session.store(xs.get(i), ys.get(i), labels.get(i), tileName);
			}
			session.finish();
		}
	}

	/**
	 * Simplifies all borders together so that none comes to cross another; the ends of each border
	 * stay where they are.
	 */
	private void simplify(LineString[] lines, ArrayList<Arc> arcs) {
		Geometry simplified = TopologyPreservingSimplifier.simplify(factory.createMultiLineString(lines), resolution);
		// Borders are matched to the simplified lines by position, so the counts must agree.
		if (simplified.getNumGeometries() != lines.length) {
			log.error("Vectorizer " + label + ": simplification lost borders, keeping the traced ones");
			return;
		}
		for (int i = 0; i < lines.length; i++) {
			Coordinate[] coordinates = simplified.getGeometryN(i).getCoordinates();
			double[][] xy = new double[2][coordinates.length];
			for (int j = 0; j < coordinates.length; j++) {
				xy[0][j] = coordinates[j].x;
				xy[1][j] = coordinates[j].y;
			}
			arcs.get(i).line.simplified = xy;
		}
	}

	/**
	 * Splits a ring where it comes back to a node it passed before (an area touching itself at a
	 * corner), into loops that each pass a node once.
	 */
	private static ArrayList<TIntArrayList> splitLoops(ArrayList<Arc> arcs, TIntArrayList ring) {
		// Example: sides with starts P, Q, P, R give loops [s1, s2] and [s3, s4].
		ArrayList<TIntArrayList> loops = new ArrayList<TIntArrayList>();
		TIntArrayList stack = new TIntArrayList();
		HashMap<Long, Integer> position = new HashMap<Long, Integer>();
		for (int i = 0; i < ring.size(); i++) {
			int s = ring.get(i);
			long start = startVertex(arcs, s);
			Integer p = position.get(start);
			if (p != null) {
				TIntArrayList loop = new TIntArrayList();
				for (int j = p; j < stack.size(); j++) {
					loop.add(stack.get(j));
					position.remove(startVertex(arcs, stack.get(j)));
				}
				stack.remove(p, stack.size() - p);
				loops.add(loop);
			}
			position.put(start, stack.size());
			stack.add(s);
		}
		// What is left on the stack is the last loop.
		loops.add(stack);
		return loops;
	}

	private static long startVertex(ArrayList<Arc> arcs, int s) {
		Arc arc = arcs.get(s / 2);
		int i = (s % 2 == 0) ? 0 : arc.xs.length - 1;
		// y in the high half, x in the low half; corners are never negative, so x never spills
		// into y.
		return ((long) arc.ys[i] << 32) | arc.xs[i];
	}

	/** The cell on the left of the first step of a side, as an index of the grid. */
	private int leftCell(ArrayList<Arc> arcs, int s) {
		Arc arc = arcs.get(s / 2);
		if (s % 2 == 0) {
			return cellIndex(arc.xs[0], arc.ys[0], arc.firstDir);
		}
		// A backward side starts at the arc's last corner, in the reverse of its last direction.
		return cellIndex(arc.xs[arc.xs.length - 1], arc.ys[arc.ys.length - 1], (arc.lastDir + 2) % 4);
	}

	/** The points of a ring from the simplified sides, closed. */
	private static double[][] ringCoordinates(ArrayList<Arc> arcs, TIntArrayList ring) {
		// One for the first side's first point, then length - 1 for each side; sides of 3 and 4
		// points give 1 + 2 + 3 = 6, the last point closing the ring.
		int count = 1;
		for (int i = 0; i < ring.size(); i++) {
			count += arcs.get(ring.get(i) / 2).line.simplified[0].length - 1;
		}
		double[][] result = new double[2][count];
		int n = 0;
		for (int i = 0; i < ring.size(); i++) {
			int s = ring.get(i);
			double[][] xy = arcs.get(s / 2).line.simplified;
			int length = xy[0].length;
			// Each side starts where the one before it ended, so its first point is left out.
			for (int j = (i == 0 ? 0 : 1); j < length; j++) {
				int k = (s % 2 == 0) ? j : length - 1 - j;
				result[0][n] = xy[0][k];
				result[1][n] = xy[1][k];
				n++;
			}
		}
		return result;
	}

	/** A ring that still encloses an area: four points or more and an area that is not zero. */
	private static boolean isPolygonRing(double[][] ring) {
		double[] x = ring[0];
		double[] y = ring[1];
		// A closed triangle already has four points.
		if (x.length < 4) {
			return false;
		}
		double sum = 0;
		for (int i = 0; i + 1 < x.length; i++) {
			sum += x[i] * y[i + 1] - x[i + 1] * y[i];
		}
		// Exact zero test on the doubles.
		return sum != 0;
	}

	/** Walks a border from a corner in a direction until it reaches a node or comes back. */
	private Arc trace(int x0, int y0, int d0, boolean[] walked) {
		Arc arc = new Arc();
		arc.left = leftOf(x0, y0, d0);
		arc.right = rightOf(x0, y0, d0);
		arc.firstDir = d0;
		TIntArrayList xs = new TIntArrayList();
		TIntArrayList ys = new TIntArrayList();
		xs.add(x0);
		ys.add(y0);
		int x = x0;
		int y = y0;
		int d = d0;
		long twiceArea = 0;
		while (true) {
			walked[edgeId(x, y, d)] = true;
			int nx = x + DX[d];
			int ny = y + DY[d];
			// Shoelace term of one unit step, in long so that large grids do not overflow.
			twiceArea += (long) x * ny - (long) nx * y;
			x = nx;
			y = ny;
			xs.add(x);
			ys.add(y);
			// Stops at a node, or back at the start for a closed border that meets no node.
			if ((x == x0 && y == y0) || isNode(x, y)) {
				break;
			}
			// Not a node: exactly one other border leaves this corner.
			int back = (d + 2) % 4;
			// A corner that is not a node has at most two borders, so the first one that does not
			// lead back is the way on.
			for (int nd = 0; nd < 4; nd++) {
				if (nd != back && isBorder(x, y, nd)) {
					d = nd;
					break;
				}
			}
		}
		arc.lastDir = d;
		arc.xs = xs.toArray();
		arc.ys = ys.toArray();
		arc.twiceArea = twiceArea;
		return arc;
	}

	/** The side that goes on from the end of side s with its category on the left, or -1. */
	private int nextSide(ArrayList<Arc> arcs, int s, HashMap<Long, Integer> sideByStart) {
		Arc arc = arcs.get(s / 2);
		int x, y, in, category;
		if (s % 2 == 0) {
			x = arc.xs[arc.xs.length - 1];
			y = arc.ys[arc.ys.length - 1];
			in = arc.lastDir;
			category = arc.left;
		} else {
			x = arc.xs[0];
			y = arc.ys[0];
			in = (arc.firstDir + 2) % 4;
			category = arc.right;
		}
		// Left, straight on, right
		for (int turn : new int[] { 1, 0, 3 }) {
			int d = (in + turn) % 4;
			if (isBorder(x, y, d) && leftOf(x, y, d) == category) {
				Integer next = sideByStart.get(key(x, y, d));
				return next == null ? -1 : next;
			}
		}
		return -1;
	}

	private Long startKey(ArrayList<Arc> arcs, int s) {
		Arc arc = arcs.get(s / 2);
		if (s % 2 == 0) {
			return key(arc.xs[0], arc.ys[0], arc.firstDir);
		}
		return key(arc.xs[arc.xs.length - 1], arc.ys[arc.ys.length - 1], (arc.lastDir + 2) % 4);
	}

	private static int sideCategory(ArrayList<Arc> arcs, int s) {
		Arc arc = arcs.get(s / 2);
		return s % 2 == 0 ? arc.left : arc.right;
	}

	private long key(int x, int y, int d) {
		// Corner index times four plus direction; for a width of 2, corner (1, 1) going south (3)
		// gives (1 * 3 + 1) * 4 + 3 = 19.
		return (((long) y * (width + 1) + x) << 2) | d;
	}

	/** Numbers the areas of cells of one category that hang together by their sides. */
	private int[] labelComponents() {
		int[] component = new int[width * height];
		Arrays.fill(component, -1);
		int[] queue = new int[width * height];
		int count = 0;
		for (int start = 0; start < component.length; start++) {
			if (component[start] >= 0) {
				continue;
			}
			// Raw bytes are compared; equal bytes are equal masked too.
			int value = grid.get(start % width, start / width);
			int head = 0;
			int tail = 0;
			queue[tail++] = start;
			component[start] = count;
			while (head < tail) {
				int c = queue[head++];
				int cx = c % width;
				int cy = c / width;
				for (int d = 0; d < 4; d++) {
					int nx = cx + DX[d];
					int ny = cy + DY[d];
					if (nx >= 0 && ny >= 0 && nx < width && ny < height && component[ny * width + nx] < 0
							&& grid.get(nx, ny) == value) {
						component[ny * width + nx] = count;
						queue[tail++] = ny * width + nx;
					}
				}
			}
			count++;
		}
		return component;
	}

	private int category(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			// Integer.MIN_VALUE never equals a masked byte (0 to 255), so the tile's edges are
			// always borders.
			return OUTSIDE;
		}
		return grid.get(x, y) & 0xff;
	}

	private int leftOf(int x, int y, int d) {
		return category(x + LEFT_DX[d], y + LEFT_DY[d]);
	}

	private int rightOf(int x, int y, int d) {
		return category(x + RIGHT_DX[d], y + RIGHT_DY[d]);
	}

	/** The cell left of the step, as an index of the grid. */
	private int cellIndex(int x, int y, int d) {
		// Uses the left offsets, so the side's category must not be outside the tile.
		return (y + LEFT_DY[d]) * width + x + LEFT_DX[d];
	}

	private boolean isBorder(int x, int y, int d) {
		return leftOf(x, y, d) != rightOf(x, y, d);
	}

	/**
	 * A corner where borders meet or part (three or four borders), or a corner of the tile; the
	 * borders between them are simplified separately.
	 */
	private boolean isNode(int x, int y) {
		// The tile's own corners are always nodes, so that borders are cut there.
		if ((x == 0 || x == width) && (y == 0 || y == height)) {
			return true;
		}
		int degree = 0;
		for (int d = 0; d < 4; d++) {
			if (isBorder(x, y, d)) {
				degree++;
			}
		}
		// Two borders carry a border through the corner; none means no border.
		return degree > 2;
	}

	/** The number of the edge from a corner in a direction, the same in both directions. */
	private int edgeId(int x, int y, int d) {
		// Edges going east come first, width of them in each of height + 1 rows, then edges going
		// north, width + 1 in each of height rows; a 2 by 2 grid has 12. East from (1, 2) and west
		// from (2, 2) are both 5; north from (1, 0) and south from (1, 1) are both 7.
		switch (d) {
		case 0:
			return y * width + x;
		case 2:
			return y * width + x - 1;
		case 1:
			return (height + 1) * width + y * (width + 1) + x;
		default:
			return (height + 1) * width + (y - 1) * (width + 1) + x;
		}
	}
}
