package prirotor.server.impl;

import java.util.ArrayList;

import prirotor.DataObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.misc.ObjectArray;

/**
 * Boundaries of objects that run through several clusters. The Connector finds them as lists of
 * BoundarySegments (the links of the clusters' link tables, in the order they are walked) and keeps them in the
 * object's connector set; the methods here turn such a list into coordinates.
 */
public final class Boundary {

  /**
   * Holds only static methods and nested types, so it is never instantiated.
   */
  private Boundary() {
  }

  /** A link of a cluster's link table, walked forwards or reversed. */
  public static final class BoundarySegment {
    public final ClassCluster cluster;
    public final int index;
    public final boolean reversed;

    public BoundarySegment(ClassCluster cluster, int index, boolean reversed) {
      this.cluster = cluster;
      this.index = index;
      this.reversed = reversed;
    }
  }

  /** A ring of a cluster that the boundary tracing has reached. */
  public static final class BoundaryNode {
    public final ClassCluster cluster;
    public final int index;

    public BoundaryNode(ClassCluster cluster, int index) {
      this.cluster = cluster;
      this.index = index;
    }

    public final boolean sameAs(BoundaryNode other) {
      // Clusters are compared by identity, not by content.
      return cluster == other.cluster && index == other.index;
    }
  }

  /**
   * Maps points from the box scaleMin..scaleMax onto the box minCorner..maxCorner, in place, so that a point on
   * the border of the first box lands on the border of the second.
   */
  public static void scaleForward(int[] x, int[] y, int[] minCorner, int[] maxCorner, int[] scaleMin, int[] scaleMax) {
    for (int i = 0; i < x.length; i++) {
      x[i] = scale(x[i], scaleMin[0], scaleMax[0], minCorner[0], maxCorner[0]);
      y[i] = scale(y[i], scaleMin[1], scaleMax[1], minCorner[1], maxCorner[1]);
    }
  }

  private static int scale(int v, int from0, int from1, int to0, int to1) {
    // A source box of zero width on this axis would divide by zero, so the value is left as it is.
    if (from1 == from0)
      return v;
    // Long arithmetic keeps the product from overflowing. The ends map exactly: v equal to from0
    // gives to0, and from1 gives to1. E.g. 5 in 0..10 onto 0..100 gives 50.
    return (int) (to0 + ((long) v - from0) * ((long) to1 - to0) / ((long) from1 - from0));
  }

  /** The line through the links of the geometry's connector set. */
  static void appendCurveBoundary(CompressedGeometry geometry, PointArray line) {
    final ObjectArray segments = geometry.connectors.objects;
    // Cleared first, so the result holds only this boundary.
    line.resize(0);
    // The first link finds the line empty and so is never joined; every later link drops a start
    // point that repeats the previous end.
    for (int i = 0; i < segments.size(); i++)
      appendSegment((BoundarySegment) segments.get(i), line, true);
  }

  /** The ring through the links of the geometry's connector set. */
  static void appendRingBoundary(CompressedGeometry geometry, PointArray line) {
    // The closing point comes from the links themselves; nothing is added here to close the ring.
    appendCurveBoundary(geometry, line);
  }

  /**
   * The rings of a complex whose boundary the connector set holds. A ring ends where the boundary comes back to
   * the ring's first point; breakPoints gets the end index (exclusive) of each ring in separators.
   */
  static void appendComplex(CompressedGeometry geometry, ObjectConnectorSet set, PointArray separators, IntArray breakPoints) {
    final ObjectArray segments = set.objects;
    final ArrayList<Integer> ends = new ArrayList<>();
    separators.resize(0);
    int ringStart = 0;
    int ringSegments = 0;
    for (int i = 0; i < segments.size(); i++) {
      // The first link of a ring is never joined to the previous ring's end, even when the two
      // points coincide.
      appendSegment((BoundarySegment) segments.get(i), separators, ringSegments > 0);
      ringSegments++;
      final int last = separators.size() - 1;
      // last > ringStart keeps a ring's first point alone from closing it.
      if (last > ringStart && separators.getX(last) == separators.getX(ringStart) && separators.getY(last) == separators.getY(ringStart)) {
        ends.add(separators.size());
        ringStart = separators.size();
        ringSegments = 0;
      }
    }
    // Points after the last closed ring form a final ring, and an empty set still gets one end of
    // 0.
    if (ringSegments > 0 || ends.isEmpty())
      ends.add(separators.size());
    breakPoints.resize(ends.size());
    for (int i = 0; i < ends.size(); i++)
      breakPoints.set(i, ends.get(i));
  }

  /**
   * Appends the points of a link. With mayJoin, a start point that repeats the point before it is left out.
   */
  private static void appendSegment(BoundarySegment segment, PointArray out, boolean mayJoin) {
    final DataObject curve = DataObject.createFromLinkTable(segment.cluster, segment.index);
    // A reversed link starts at the id in field 1; ids count from 1, hence the - 1 in the table
    // lookups.
    final int startId = curve.getInt((short) (segment.reversed ? 1 : 0));
    final int x = segment.cluster.table.intAt(1, startId - 1);
    final int y = segment.cluster.table.intAt(2, startId - 1);
    final int n = out.size();
    final boolean joined = mayJoin && n > 0 && out.getX(n - 1) == x && out.getY(n - 1) == y;
    CompressedGeometry.appendCurve(out, segment.cluster, curve, segment.reversed, joined);
  }
}
