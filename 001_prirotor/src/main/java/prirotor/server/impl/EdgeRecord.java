package prirotor.server.impl;

/**
 * A stretch of a cluster's border that a ring of the cluster runs along, from startPoint to endPoint. The flags
 * tell whether each end point belongs to the stretch (true at a corner of the cluster box). shape and edgeIndex
 * name the ring, side the line attribute it was found for. ServerUtil.addEdgeSegments makes them and
 * ServerUtil.collectOverlaps matches the rings of neighbouring clusters that share such a stretch.
 */
public final class EdgeRecord {
  /**
   * The point arrays are kept as given, not copied, so whoever changes them changes the record.
   */
  public final int[] startPoint;
  public final boolean startFlag;
  public final int[] endPoint;
  public final boolean endFlag;
  public final ClassCluster shape;
  public final int edgeIndex;
  public final short side;

  /**
   * Nothing is checked; the end points are used as given by ServerUtil.addEdgeSegments.
   */
  public EdgeRecord(int[] startPoint, boolean startFlag, int[] endPoint, boolean endFlag, ClassCluster shape, int edgeIndex, short side) {
    this.startPoint = startPoint;
    this.startFlag = startFlag;
    this.endPoint = endPoint;
    this.endFlag = endFlag;
    this.shape = shape;
    this.edgeIndex = edgeIndex;
    this.side = side;
  }
}
