package prirotor.server.impl;

/**
 * A stretch of one ring of a cluster that continues a boundary across cluster borders: the arcs of ring
 * pointIndex from rangeStart up to rangeEnd, entered through edge firstEdge and left through edge lastEdge.
 * ServerUtil.traceRing collects them and MeshBuilder.findPaths joins them into rings.
 */
public final class Candidate implements Cloneable {
  public final ClassCluster shape;
  public final int pointIndex;
  /**
   * rangeEnd, firstEdge and lastEdge are left 0 by the constructor and filled in later.
   */
  public int rangeStart;
  public int rangeEnd;
  public int firstEdge;
  public int lastEdge;

  /** Set when another candidate ends at this one's first edge */
  public boolean hasPredecessor;

  public Candidate(ClassCluster shape, int pointIndex, int rangeStart) {
    this.shape = shape;
    this.pointIndex = pointIndex;
    this.rangeStart = rangeStart;
  }

  @Override
  public final Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new Error(e);
    }
  }
}
