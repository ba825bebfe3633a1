package prirotor.server.impl;

import gnu.trove.list.array.TByteArrayList;
import gnu.trove.list.array.TFloatArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.PriorityQueue;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The road graph of a route service, read whole from a text file with one segment a line:
 * <pre>id length speed class startNode endNode access lat,lon lat,lon ...</pre>
 * id a positive number (the arrays are as long as the largest id), length in metres, speed in
 * km/h, class 0 to 18, the nodes any numbers, access the transportations that may use the segment
 * from its start node to its end node (CAR, BIKE, PEDESTRIAN, TRUCK added up) plus sixteen times
 * those that may use it the other way, and two or more points from the start node to the end node.
 * Empty lines and lines beginning with # are skipped.
 */
public final class RouteGraph extends SegmentData {
    /** Access bits of the transportations. */
    public static final int CAR = 1, BIKE = 2, PEDESTRIAN = 4, TRUCK = 8;

    /** Dense node numbers of the segments' ends, -1 where no segment has the id. */
    private final int[] startNodes, endNodes;
    /**
     * Low four bits: transportations allowed forward; next four: backward. 65 is car forward,
     * pedestrians backward.
     */
    private final int[] access;
    /** The points of segment i are shape[shapeStart[i]] to shape[shapeEnd[i] - 1]. */
    private final int[] shapeStart, shapeEnd;
    private final long[] shape;
    /** The segments at node n are nodeSegments[nodeOffsets[n]] to nodeSegments[nodeOffsets[n + 1] - 1]. */
    private final int[] nodeOffsets, nodeSegments;

    private RouteGraph(float[] lengths, float[] speeds, byte[] classes, int[] startNodes, int[] endNodes, int[] access,
            int[] shapeStart, int[] shapeEnd, long[] shape, int nodeCount) {
        super(lengths, speeds, classes);
        this.startNodes = startNodes;
        this.endNodes = endNodes;
        this.access = access;
        this.shapeStart = shapeStart;
        this.shapeEnd = shapeEnd;
        this.shape = shape;
        // Counts each node's segments at index node + 1, so the prefix sums turn counts into start
        // offsets: segments 0→1 and 1→2 count [0, 1, 2, 1] and sum to [0, 1, 3, 4].
        nodeOffsets = new int[nodeCount + 1];
        for (int id = 1; id < startNodes.length; id++) {
            if (startNodes[id] >= 0) {
                nodeOffsets[startNodes[id] + 1]++;
                nodeOffsets[endNodes[id] + 1]++;
            }
        }
        for (int n = 0; n < nodeCount; n++) {
            nodeOffsets[n + 1] += nodeOffsets[n];
        }
        nodeSegments = new int[nodeOffsets[nodeCount]];
        // Cursors run on a copy so nodeOffsets keeps the start offsets. A segment whose ends are
        // one node is listed there twice.
        final int[] fill = nodeOffsets.clone();
        for (int id = 1; id < startNodes.length; id++) {
            if (startNodes[id] >= 0) {
                nodeSegments[fill[startNodes[id]]++] = id;
                nodeSegments[fill[endNodes[id]]++] = id;
            }
        }
    }

    /** Reads a graph file (see the class comment). */
    public static @NonNull RouteGraph load(@NonNull File file) throws IOException {
        final TIntArrayList ids = new TIntArrayList(), starts = new TIntArrayList(), ends = new TIntArrayList(),
                access = new TIntArrayList(), shapeEnds = new TIntArrayList();
        final TFloatArrayList lengths = new TFloatArrayList(), speeds = new TFloatArrayList();
        final TByteArrayList classes = new TByteArrayList();
        final TLongArrayList shape = new TLongArrayList();
        // File node numbers become 0, 1, 2... in order of first appearance.
        final TIntIntHashMap nodes = new TIntIntHashMap();
        int maxId = 0;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            int lineNo = 0;
            for (String line; (line = in.readLine()) != null; ) {
                lineNo++;
                line = line.trim();
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }
                final String[] f = line.split("\\s+");
                try {
                    // Seven values plus at least two points make nine fields at least.
                    if (f.length < 9) {
                        throw new IOException("a segment needs seven values and two points");
                    }
                    final int id = Integer.parseInt(f[0]);
                    final int roadClass = Integer.parseInt(f[3]);
                    if (id <= 0 || roadClass < 0 || roadClass >= RoadCostModel.classCosts.length) {
                        throw new IOException("a segment needs a positive id and a class 0 to " + (RoadCostModel.classCosts.length - 1));
                    }
                    ids.add(id);
                    maxId = Math.max(maxId, id);
                    lengths.add(Float.parseFloat(f[1]));
                    // Stored in m/s: 36 km/h becomes 10.
                    speeds.add(Float.parseFloat(f[2]) / 3.6F);
                    classes.add((byte) roadClass);
                    starts.add(node(nodes, Integer.parseInt(f[4])));
                    ends.add(node(nodes, Integer.parseInt(f[5])));
                    access.add(Integer.parseInt(f[6]));
                    for (int i = 7; i < f.length; i++) {
                        final int comma = f[i].indexOf(',');
                        // A point without a comma throws from substring and is reported with its
                        // line number like any other bad value.
                        shape.add(GeoUtils.pack(Double.parseDouble(f[i].substring(0, comma)), Double.parseDouble(f[i].substring(comma + 1))));
                    }
                    // The running end offset; points are stored in file order, so a segment's
                    // points follow the previous line's.
                    shapeEnds.add(shape.size());
                } catch (IOException | RuntimeException e) {
                    // Every fault is rethrown with file and line; only the message survives, not
                    // the cause.
                    throw new IOException(file + ", line " + lineNo + ": " + e.getMessage());
                }
            }
        }
        // Arrays are indexed by id, so one large id makes every array that long.
        final int size = maxId + 1;
        final float[] segLengths = new float[size], segSpeeds = new float[size];
        final byte[] segClasses = new byte[size];
        final int[] segStarts = new int[size], segEnds = new int[size], segAccess = new int[size],
                shapeStart = new int[size], shapeEnd = new int[size];
        Arrays.fill(segStarts, -1);
        for (int i = 0; i < ids.size(); i++) {
            final int id = ids.get(i);
            // Checked after reading, since ids may come in any order; node numbers are never
            // negative, so a set start marks a seen id.
            if (segStarts[id] >= 0) {
                throw new IOException(file + ": segment " + id + " is given twice");
            }
            segLengths[id] = lengths.get(i);
            segSpeeds[id] = speeds.get(i);
            segClasses[id] = classes.get(i);
            segStarts[id] = starts.get(i);
            segEnds[id] = ends.get(i);
            segAccess[id] = access.get(i);
            shapeStart[id] = i == 0 ? 0 : shapeEnds.get(i - 1);
            shapeEnd[id] = shapeEnds.get(i);
        }
        return new RouteGraph(segLengths, segSpeeds, segClasses, segStarts, segEnds, segAccess, shapeStart, shapeEnd,
                shape.toArray(), nodes.size());
    }

    private static int node(TIntIntHashMap nodes, int fileId) {
        if (!nodes.containsKey(fileId)) {
            nodes.put(fileId, nodes.size());
        }
        return nodes.get(fileId);
    }

    /** Whether a transportation with the access bits flags may travel the segment forward (start to end node) or backward. */
    public final boolean canLeave(int id, boolean forward, int flags) {
        // Backward access sits four bits up: with access 65, canLeave(id, false, PEDESTRIAN) takes
        // 65 >> 4 = 4 and yields true.
        return ((forward ? access[id] : access[id] >> 4) & flags) != 0;
    }

    /**
     * A search node that leaves a seed location on the segment forward or backward, with the cost
     * of the part of the segment from the location to the node reached.
     *
     * @param share where the location lies on the segment (Location.direction)
     */
    public final @NonNull SearchNode createNode(int id, boolean forward, float share, @NonNull CostModel costModel) {
        // The whole segment's cost, penalty included, scaled to the part still ahead: cost 20 at
        // share 0.25 is 15 forward and 5 backward.
        final float cost = costModel.computeCost(0, id, this, 0) + costModel.penalty;
        return new SearchNode(this, forward ? id : -id, cost * (forward ? 1 - share : share), null);
    }

    /** The length of the segment in whole metres, the steps in which RouteSearch.buildPoints measures it. */
    public final int segmentSteps(int id) {
        return (int) lengths[id];
    }

    /** The point halfway along the segment. */
    public final long segmentPoint(int id) {
        return pointAt(id, 0.5F);
    }

    public final long startCoord(int id) {
        return shape[shapeStart[id]];
    }

    public final long endCoord(int id) {
        return shape[shapeEnd[id] - 1];
    }

    public final int startNodeOf(int id) {
        return startNodes[id];
    }

    public final int endNodeOf(int id) {
        return endNodes[id];
    }

    /** Distances in metres from the segment's first point to each of its points. */
    private double[] distances(int id) {
        final double[] d = new double[shapeEnd[id] - shapeStart[id]];
        for (int i = 1; i < d.length; i++) {
            d[i] = d[i - 1] + GeoUtils.approxDistance(shape[shapeStart[id] + i - 1], shape[shapeStart[id] + i]);
        }
        return d;
    }

    /** The point at a share of the segment's length (0 at its start node, 1 at its end node). */
    public final long pointAt(int id, float share) {
        // Distances are recomputed on each call. A segment whose points all coincide gives its
        // first point.
        final double[] d = distances(id);
        final double at = share * d[d.length - 1];
        int i = 1;
        while (i < d.length - 1 && d[i] < at) {
            i++;
        }
        final double c = d[i] == d[i - 1] ? 0 : (at - d[i - 1]) / (d[i] - d[i - 1]);
        final long a = shape[shapeStart[id] + i - 1], b = shape[shapeStart[id] + i];
        return GeoUtils.pack(GeoUtils.latitude(a) + c * (GeoUtils.latitude(b) - GeoUtils.latitude(a)),
                GeoUtils.longitude(a) + c * (GeoUtils.longitude(b) - GeoUtils.longitude(a)));
    }

    /**
     * Adds the points of the part of the segment between two shares of its length, in the order
     * travelled from the share from to the share to; a point equal to the last one in the list is
     * left out.
     */
    public final void addPoints(@NonNull TLongArrayList list, int id, float from, float to) {
        add(list, pointAt(id, from));
        final double[] d = distances(id);
        final double low = Math.min(from, to) * d[d.length - 1], high = Math.max(from, to) * d[d.length - 1];
        // Only inner points strictly between the two shares are added, walked backwards when from
        // > to; the ends come from pointAt.
        for (int j = 1; j < d.length - 1; j++) {
            final int i = from < to ? j : d.length - 1 - j;
            if (d[i] > low && d[i] < high) {
                add(list, shape[shapeStart[id] + i]);
            }
        }
        add(list, pointAt(id, to));
    }

    private static void add(TLongArrayList list, long point) {
        // Keeps a node shared by consecutive segments from being listed twice when their points
        // are joined.
        if (list.isEmpty() || list.get(list.size() - 1) != point) {
            list.add(point);
        }
    }

    /**
     * The place nearest to a point on a segment that the transportation with the access bits flags
     * may use in one direction at least, or null when there is none.
     */
    public final @Nullable Location nearest(double lat, double lon, int flags) {
        // Longitudes are scaled by the cosine of the query latitude, so squared distances compare
        // in degrees of latitude near the point.
        final double scale = GeoUtils.cosDeg(lat);
        int bestId = 0, bestPiece = 0;
        double best = Double.MAX_VALUE, bestT = 0;
        for (int id = 1; id < startNodes.length; id++) {
            if (startNodes[id] < 0 || !(canLeave(id, true, flags) || canLeave(id, false, flags))) {
                continue;
            }
            for (int i = shapeStart[id]; i < shapeEnd[id] - 1; i++) {
                // in degrees of latitude, longitudes scaled to the same length
                final double ax = (GeoUtils.longitude(shape[i]) - lon) * scale, ay = GeoUtils.latitude(shape[i]) - lat;
                final double bx = (GeoUtils.longitude(shape[i + 1]) - lon) * scale, by = GeoUtils.latitude(shape[i + 1]) - lat;
                final double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
                // Projection onto the piece, clamped to its ends; a zero-length piece uses its
                // first point.
                final double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
                final double x = ax + t * dx, y = ay + t * dy;
                if (x * x + y * y < best) {
                    best = x * x + y * y;
                    bestId = id;
                    bestPiece = i - shapeStart[id];
                    bestT = t;
                }
            }
        }
        // Id 0 is never a segment, so it means no usable segment was found.
        if (bestId == 0) {
            return null;
        }
        final double[] d = distances(bestId);
        final double total = d[d.length - 1];
        // The planar t is mapped onto metre distances: pieces of 30 and 70 m, best on the second
        // at t 0.5, give (30 + 35) / 100 = 0.65.
        final float share = total == 0 ? 0 : (float) ((d[bestPiece] + bestT * (d[bestPiece + 1] - d[bestPiece])) / total);
        return new Location(bestId, share, pointAt(bestId, share), lat, lon);
    }

    /**
     * A step of a route search: a segment travelled to one of its nodes, with the cost of the way
     * there. Nodes are ordered by cost.
     */
    public static final class SearchNode implements Comparable<SearchNode> {
        /** The segment's id, negative when it is travelled from its end node to its start node. */
        public final int edgeId;
        /** Cost of the way from the seed to the node reached. */
        public final float cost;
        /** The step before this one, null for a seed. */
        public final @Nullable SearchNode previous;
        private final RouteGraph graph;

        SearchNode(RouteGraph graph, int edgeId, float cost, @Nullable SearchNode previous) {
            this.graph = graph;
            this.edgeId = edgeId;
            this.cost = cost;
            this.previous = previous;
        }

        /** The node reached. */
        public final int nodeId() {
            return edgeId > 0 ? graph.endNodes[edgeId] : graph.startNodes[-edgeId];
        }

        /**
         * Queues a step along every segment that may be left from the node reached and is not in
         * visited yet, and adds those segments to visited: a segment is travelled one way only,
         * the way it was reached first.
         */
        public final void expand(@NonNull PriorityQueue<SearchNode> queue, @NonNull CostModel costModel, int flags, @NonNull TIntHashSet visited) {
            final int node = nodeId();
            for (int i = graph.nodeOffsets[node]; i < graph.nodeOffsets[node + 1]; i++) {
                final int id = graph.nodeSegments[i];
                // Both tests hold for a segment whose ends are one node; visited then queues it
                // once.
                if (graph.startNodes[id] == node) {
                    follow(id, queue, costModel, flags, visited);
                }
                if (graph.endNodes[id] == node) {
                    follow(-id, queue, costModel, flags, visited);
                }
            }
        }

        private void follow(int edge, PriorityQueue<SearchNode> queue, CostModel costModel, int flags, TIntHashSet visited) {
            final int id = Math.abs(edge);
            // canLeave is checked before visited.add, so a segment refused this way stays open for
            // the other direction.
            if (graph.canLeave(id, edge > 0, flags) && visited.add(id)) {
                final float next = costModel.computeCost(cost, id, graph, 0);
                queue.add(new SearchNode(graph, edge, next + costModel.penalty, this));
            }
        }

        @Override
        public final int compareTo(@NonNull SearchNode o) {
            return Float.compare(cost, o.cost);
        }
    }
}
