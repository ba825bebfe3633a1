package prirotor.server.impl;

import prirotor.GeoObject;
import prirotor.PointArray;

/**
 * A label of the network labeler: a text along a chain of edges between sites, such as a street
 * name along the pieces of its street. The placer chooses the edge it starts on; it then spans
 * as many edges as its width needs, and is drawn along the straight line through them from
 * (x, y) at the angle given in tenths of a degree, counterclockwise.
 */
final class PathLabel implements Comparable {
    /** The text. */
    final String text;
    /** Width the text needs along the path, in pixels, the margin included once measured. */
    int width;
    final int height;
    /** Priority; the higher the more important. */
    short priority;
    /** Order among labels of the same priority; the higher first. */
    short subPriority;
    /** Class of the first edge; edges of another class cost more to run over. */
    private final int edgeClass;

    /** The sites along the path, one more than the edges. */
    LabelSite[] sites;
    /** Lengths of the edges in pixels. */
    int[] edgeLengths;
    /** The object each edge comes from. */
    GeoObject[] edgeObjects;
    /** The points of each edge, in pixels, in the direction of the path. */
    PointArray[] edgePoints;
    /** Class of each edge. */
    private int[] edgeClasses;
    /** What it costs to put text on each edge, set by measure. */
    private int[] edgeCosts;

    /** Left out of the placement. */
    boolean rejected = false;
    /** Rank among the placed labels, best first; -1 before ranking. */
    int index = -1;

    // the result of the placement
    int startEdge;
    int spanCount;
    int x;
    int y;
    short angle;

    /**
     * A label over a single edge from one site to another.
     *
     * @param edgeClass class of the edge
     */
    PathLabel(String text, int width, int height, short priority, short subPriority, int edgeClass,
            LabelSite from, LabelSite to, GeoObject object, PointArray points) {
        this.text = text;
        this.width = width;
        this.height = height;
        this.priority = priority;
        this.subPriority = subPriority;
        this.edgeClass = edgeClass;
        this.sites = new LabelSite[] { from, to };
        this.edgeObjects = new GeoObject[] { object };
        this.edgePoints = new PointArray[] { points };
        this.edgeClasses = new int[] { edgeClass };
        // Edge lengths are whole pixels; a single edge has two sites.
        this.edgeLengths = new int[] { length(points) };
    }

    private static int length(PointArray p) {
        double len = 0;
        for (int i = 1; i < p.size(); i++) {
            double dx = p.getX(i) - p.getX(i - 1);
            double dy = p.getY(i) - p.getY(i - 1);
            len += Math.sqrt(dx * dx + dy * dy);
        }
        return (int) Math.round(len);
    }

    /** The points reversed, for an edge that runs against the path. */
    private static PointArray reversed(PointArray p) {
        PointArray r = new PointArray(2, p.size());
        for (int i = 0, n = p.size(); i < n; i++) {
            r.setX(i, p.getX(n - 1 - i));
            r.setY(i, p.getY(n - 1 - i));
        }
        return r;
    }

    /**
     * Adds an edge at one end of the path, from that end to the site.
     *
     * @param site the new end of the path
     * @param front add before the first site instead of after the last
     * @param edgeClass class of the edge
     * @param priority priority of the edge's label; the label keeps the highest
     * @param subPriority sub priority of the edge's label; the label keeps the highest
     * @param object the object of the edge
     * @param points the edge points from the present end to the new site
     */
    final void addEdge(LabelSite site, boolean front, int edgeClass, short priority, short subPriority,
            GeoObject object, PointArray points) {
        // n edges lie between n + 1 sites, and every array is rebuilt one longer. Adding in front
        // copies everything one place up to free index 0.
        int n = edgeLengths.length;
        LabelSite[] s = new LabelSite[n + 2];
        int[] lengths = new int[n + 1];
        GeoObject[] objects = new GeoObject[n + 1];
        PointArray[] pts = new PointArray[n + 1];
        int[] classes = new int[n + 1];
        int off = front ? 1 : 0;
        System.arraycopy(sites, 0, s, off, n + 1);
        System.arraycopy(edgeLengths, 0, lengths, off, n);
        System.arraycopy(edgeObjects, 0, objects, off, n);
        System.arraycopy(edgePoints, 0, pts, off, n);
        System.arraycopy(edgeClasses, 0, classes, off, n);
        int at = front ? 0 : n;
        // The new site becomes the first (0) or the last (n + 1).
        s[front ? 0 : n + 1] = site;
        // the path runs from the first site to the last, so an edge in front is turned round
        pts[at] = front ? reversed(points) : points;
        // A length is the same in either direction, so it is taken from the points as given.
        lengths[at] = length(points);
        objects[at] = object;
        classes[at] = edgeClass;
        sites = s;
        edgeLengths = lengths;
        edgeObjects = objects;
        edgePoints = pts;
        edgeClasses = classes;
        // The joined label keeps the highest priority of its edges.
        this.priority = (short) Math.max(this.priority, priority);
        this.subPriority = (short) Math.max(this.subPriority, subPriority);
    }

    /** A site the path runs through more than once cannot start or end a label cleanly. */
    final boolean isBlocked(LabelSite site) {
        int count = 0;
        for (int i = 0; i < sites.length; i++) {
            if (sites[i] == site) count++;
        }
        // Sites are compared by identity.
        return count > 1;
    }

    final int pathLength() {
        int len = 0;
        for (int i = 0; i < edgeLengths.length; i++) len += edgeLengths[i];
        return len;
    }

    /** Clears the result of an earlier placement. */
    final void prepare() {
        startEdge = 0;
        spanCount = 0;
        x = 0;
        y = 0;
        angle = 0;
    }

    /**
     * Adds the margin to the width and works out the cost of every edge: the points that lie
     * where the map is taken, the bends, and a change of edge class.
     */
    final void measure(int margin, LabelMap map) {
        // Adds the margin on every call, so measure must run exactly once per label. placementCost
        // needs the edgeCosts it sets.
        width += margin;
        edgeCosts = new int[edgeLengths.length];
        for (int e = 0; e < edgeLengths.length; e++) {
            PointArray p = edgePoints[e];
            int cost = 0;
            for (int i = 0; i < p.size(); i++) {
                // 5 for every point on ground the map marks as taken.
                if (!map.isFree(p.getX(i), p.getY(i))) cost += 5;
            }
            for (int i = 1; i + 1 < p.size(); i++) {
                cost += bend(p.getX(i - 1), p.getY(i - 1), p.getX(i), p.getY(i), p.getX(i + 1), p.getY(i + 1));
            }
            // 10 for an edge of another class than the first.
            if (edgeClasses[e] != edgeClass) cost += 10;
            edgeCosts[e] = cost;
        }
    }

    /** Cost of the turn at the middle point, 0 for straight on and 20 for turning back. */
    private static int bend(int x0, int y0, int x1, int y1, int x2, int y2) {
        double a = Math.atan2(y1 - y0, x1 - x0);
        double b = Math.atan2(y2 - y1, x2 - x1);
        double d = Math.abs(b - a);
        // Takes the shorter way round: headings of 170° and -170° give 20°, not 340°.
        if (d > Math.PI) d = 2 * Math.PI - d;
        // Truncated: a right angle costs 10, a 45° turn 5.
        return (int) (d * 20 / Math.PI);
    }

    /** The last edge the label needs when it starts on the given edge; may lie past the path. */
    final int lastEdge(int start) {
        int len = 0;
        int e = start;
        while (e < edgeLengths.length) {
            len += edgeLengths[e];
            // With width 30 and edge lengths 20, 15, 40, a start at 0 ends on edge 1 (35 ≥ 30). If
            // the rest is too short, edgeLengths.length is returned, one past the last edge.
            if (len >= width) return e;
            e++;
        }
        return e;
    }

    /** The latest start from which the label still fits by the given last edge; 0 if none. */
    final int maxStart(int last) {
        int len = 0;
        // A last edge past the path is clamped to the final edge. With the lengths above, last 1
        // gives 0 and last 2 gives 2.
        for (int s = Math.min(last, edgeLengths.length - 1); s >= 0; s--) {
            len += edgeLengths[s];
            if (len >= width) return s;
        }
        return 0;
    }

    /** What the label costs on the given edges, with a penalty for every pixel it lacks. */
    final int placementCost(int start, int span) {
        int cost = 0;
        int len = 0;
        // A span past the path is cut at its end; the length it lacks is charged below at 1 per
        // pixel.
        int end = Math.min(start + span, edgeLengths.length);
        for (int e = start; e < end; e++) {
            cost += edgeCosts[e];
            len += edgeLengths[e];
            // a junction inside the label
            if (e > start) cost += 2;
        }
        if (len < width) cost += width - len;
        return cost;
    }

    /** The placement cost, plus what it costs to be away from the middle of the path. */
    final int adjustedCost(int start, int span) {
        int before = 0;
        for (int e = 0; e < start && e < edgeLengths.length; e++) before += edgeLengths[e];
        int middle = before + width / 2;
        // 1 per 20 pixels between the label's middle and the path's. On a 200-pixel path, width 30
        // starting at 0 puts the middle at 15 and adds 85 / 20 = 4.
        return placementCost(start, span) + Math.abs(pathLength() / 2 - middle) / 20;
    }

    /**
     * Finds, around the junction between an edge and the next, a point on each that are about
     * the label's length apart.
     *
     * @param edge the first edge
     * @param dist the squared length
     * @param result receives the point index on the first edge and on the next
     */
    final void findCrossingPoints(int edge, int dist, int[] result) {
        PointArray a = edgePoints[edge];
        PointArray b = edgePoints[edge + 1];
        int i = a.size() - 1;
        int j = 0;
        // edge + 1 must be an edge of the path. Stops once the squared distance reaches dist, or
        // when both points are at the far ends of their edges.
        while (squared(a, i, b, j) < dist && (i > 0 || j < b.size() - 1)) {
            // step on the side that is shorter so far
            if (i > 0 && (j >= b.size() - 1 || squared(a, i, a, a.size() - 1) <= squared(b, 0, b, j))) i--;
            else j++;
        }
        result[0] = i;
        result[1] = j;
    }

    /**
     * Finds two points of an edge about the label's length apart, spreading out from its middle.
     *
     * @param edge the edge
     * @param dist the squared length
     * @param result receives the two point indices
     */
    final void findEdgePoints(int edge, int dist, int[] result) {
        PointArray p = edgePoints[edge];
        int n = p.size();
        // Starts from the middle pair: 5 points give 2 and 3, and a single point gives 0 and 0.
        int i = (n - 1) / 2;
        int j = Math.min(i + 1, n - 1);
        while (squared(p, i, p, j) < dist && (i > 0 || j < n - 1)) {
            // Both sides step each round until each reaches its end.
            if (i > 0) i--;
            if (j < n - 1) j++;
        }
        result[0] = i;
        result[1] = j;
    }

    private static int squared(PointArray a, int i, PointArray b, int j) {
        int dx = a.getX(i) - b.getX(j);
        int dy = a.getY(i) - b.getY(j);
        return dx * dx + dy * dy;
    }

    /** Higher priority first, then higher sub priority, then the longer path. */
    @Override
    public final int compareTo(Object o) {
        PathLabel other = (PathLabel) o;
        // Highest first. The shorts are subtracted as ints, so the sign always comes out right.
        if (other.priority != priority) return other.priority - priority;
        if (other.subPriority != subPriority) return other.subPriority - subPriority;
        return other.pathLength() - pathLength();
    }
}
