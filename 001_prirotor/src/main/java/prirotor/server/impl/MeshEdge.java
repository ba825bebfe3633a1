package prirotor.server.impl;

/**
 * Represents the edge in the system
 */
public final class MeshEdge implements Cloneable {
  /**
   * The shape and index of the shape that starts this edge
   * This is only null for "dead end" edges
   */
  public ClassCluster startShape = null;
  public int startIndex = 0;
  
  /**
   * The shape and index of the shape that ends this edge
   * This is only null for "dead end" edges
   */
  public ClassCluster endShape = null;
  public int endIndex = 0;
  
  /**
   * The links of this edge at the start and end shape. A zero link does not
   * continue the edge
   */
  public int startLink = 0;
  public int endLink = 0;
  
  /**
   * The weight of this edge at the start shape
   */
  public int startWeight = 0;
  
  /**
   * The slot of this edge at the start shape
   */
  public int startSlot = 0;
  
  /**
   * The slot of this edge at the end shape
   */
  public int endSlot = 0;
  
  /**
   * The weight of this edge at the end shape
   */
  public int endWeight = 0;
  
  /**
   * The side of the start shape to this edge
   */
  public short startSide = 0;
  
  /**
   * The side of the end shape to this edge
   */
  public short endSide = 0;
  
  /**
   * The index of the next edge, -1 if there is none
   */
  public int nextIndex = -1;
  
  /**
   * A flag on the edge
   */
  public boolean flipped = false;
  
  /**
   * Return a clone of this object
   */
  @Override
  public final Object clone() throws CloneNotSupportedException {
    // Copies field by field instead of calling super.clone. The two shapes are shared with the
    // copy, not cloned. The other fields are primitives, so changing them on the copy leaves this
    // edge as it is. A field added to the class must be copied here too.
    MeshEdge e = new MeshEdge();
    
    e.startShape = this.startShape;
    e.endShape = this.endShape;
    e.startIndex = this.startIndex;
    e.endIndex = this.endIndex;
    e.startLink = this.startLink;
    e.endLink = this.endLink;
    e.startWeight = this.startWeight;
    e.startSlot = this.startSlot;
    e.endSlot = this.endSlot;
    e.endWeight = this.endWeight;
    e.startSide = this.startSide;
    e.endSide = this.endSide;
    e.nextIndex = this.nextIndex;
    e.flipped = this.flipped;
    
    return e;
  }
}
