package prirotor.server.impl;

import prirotor.DataObject;
import prirotor.misc.ObjectArray;
import prirotor.misc.PointFunctions;

/**
 * Builder class for creating a network mesh
 */
public final class MeshBuilder {
  /**
   * The smallest extent of the mesh area
   */
  final int[] minCorner = new int[2];
  
  /**
   * The largest extent of the mesh area
   */
  final int[] maxCorner = new int[2];
  
  /**
   * The range used when scaling the coordinates
   */
  public final int[] scaleMin = new int[2];
  public final int[] scaleMax = new int[2];
  
  /**
   * The shapes added to the mesh
   */
  public final ObjectArray shapes = new ObjectArray(0);
  
  /**
   * The edges of the mesh
   */
  public final ObjectArray edges = new ObjectArray(0);
  
  /**
   * The conflicting edge records
   */
  public final ObjectArray conflicts = new ObjectArray(0);
  
  /**
   * ID of the attribute to search through, 0 searches all attribute tables
   */
  public short attributeId;
  
  /**
   * The smallest extent over all shapes
   */
  private int minSpacing;
  
  /**
   * Add the shape to the mesh structure
   * @param shape
   */
  public final void addShape(ClassCluster shape) {
    // Corners are read from each shape as it is added, so the extent always covers every added
    // shape.
    this.shapes.add(shape);
    
    // Update the mesh boundaries
    if (this.shapes.size() == 1) {
      // The first shape initialises the corners; without this step the zero-filled arrays would
      // pull the extent toward the origin.
      this.minCorner[0] = shape.getMinCorner()[0];
      this.minCorner[1] = shape.getMinCorner()[1];
      this.maxCorner[0] = shape.getMaxCorner()[0];
      this.maxCorner[1] = shape.getMaxCorner()[1];
    }
    else {
      this.minCorner[0] = Math.min(this.minCorner[0], shape.getMinCorner()[0]);
      this.minCorner[1] = Math.min(this.minCorner[1], shape.getMinCorner()[1]);
      this.maxCorner[0] = Math.max(this.maxCorner[0], shape.getMaxCorner()[0]);
      this.maxCorner[1] = Math.max(this.maxCorner[1], shape.getMaxCorner()[1]);
    }
  }
  
  /**
   * Load the edges in the mesh structure
   */
  public final void buildEdges() {
    // With no shapes there are no edges to build, and minSpacing stays unset.
    if (this.shapes.size() == 0)
      return;
    
    // Find the smallest extent of the shapes
    ClassCluster shape = (ClassCluster) this.shapes.get(0);
    // minSpacing is the smallest width or height among all shapes. Shapes of 10x4 and 6x8 give 4.
    this.minSpacing = Math.min(shape.getMaxCorner()[0] - shape.getMinCorner()[0], shape.getMaxCorner()[1] - shape.getMinCorner()[1]);
    for (int i = 1; i < this.shapes.size(); i++){
      shape = (ClassCluster) this.shapes.get(i);
      this.minSpacing = Math.min(this.minSpacing, shape.getMaxCorner()[0] - shape.getMinCorner()[0]);
      this.minSpacing = Math.min(this.minSpacing, shape.getMaxCorner()[1] - shape.getMinCorner()[1]);
    }
    
    // Add all edges from all shapes
    for (int i = 0; i < this.shapes.size(); i++) {
      shape = (ClassCluster) this.shapes.get(i);
      // All edges must exist before any shape is linked, because linking refers to edges by index.
      ServerUtil.buildEdges(this.edges, shape);
    }
    
    // Link each of the shapes to each shape
    for (int ishape = 0; ishape < this.shapes.size(); ishape++) {
      shape = (ClassCluster) this.shapes.get(ishape);
      
      // A shape with no link table passes null link arrays.
      int[] leftPrev = null;
      int[] rightPrev = null;
      if (shape.linkTable != null) {
        leftPrev = (int[]) shape.linkTable.columns[0];
        rightPrev = (int[]) shape.linkTable.columns[1];
      }
      
      // A nonzero attributeId restricts edges to that one table; zero scans every attribute table
      // whose class is of type 10.
      if (this.attributeId != 0) {
        DataTable lines = shape.getAttributeTable(this.attributeId);
        if (lines != null && lines.classObject.isA((short) 10))
          this.addShapeEdges(shape, lines, leftPrev, rightPrev);
      }
      else
        for (int i = 0; i < shape.attributeTables.length; i++) {
          DataTable lines = shape.attributeTables[i];
          if (lines.classObject.isA((short) 10))
            this.addShapeEdges(shape, lines, leftPrev, rightPrev);
        }
    }
    
    // Correct the edges order
    for (int i = 0; i < this.edges.size(); i++) {
      MeshEdge edge = (MeshEdge) this.edges.get(i);
      if (edge.startShape == null || edge.endShape == null)
        continue; // This is a dead-end edge
      if (edge.nextIndex < 0)
        continue; // This is the end of a line
      if (edge.startSide == edge.endSide)
        continue; // We touch the same side twice
      
      // Find the next edge in the list
      boolean found = false;
      int next = -1;
      MeshEdge tmp;
      for (next = edge.nextIndex; next >= 0; next = tmp.nextIndex) {
        tmp = (MeshEdge) this.edges.get(next);
        if (tmp.startSide != tmp.endSide &&
            (edge.startSide == tmp.endSide ||
             tmp.startSide == edge.endSide)) {
          found = true;
          break;
        }
      }
      
      if (found) {
        // Swap the end of this edge and the next one
        MeshEdge nextEdge = (MeshEdge) this.edges.get(next);
        int swp = edge.startSlot;
        edge.startSlot = nextEdge.startSlot;
        nextEdge.startSlot = swp;
        swp = edge.endSlot;
        edge.endSlot = nextEdge.endSlot;
        nextEdge.endSlot = swp;
        short swps = edge.endSide;
        edge.endSide = nextEdge.endSide;
        nextEdge.endSide = swps;
        
        // Decrementing i makes the loop revisit this edge, which repeats until its sides match or
        // no partner remains.
        if (edge.startSide != edge.endSide)
          i--;
      }
    }
    
    // Detach edges that are linked on one side only
    for (int i = 0; i < this.edges.size(); i++) {
      MeshEdge edge = (MeshEdge) this.edges.get(i);
      // We need two shapes, exactly one weight, and edges that do not belong to a mesh
      if (edge.startShape != null && edge.endShape != null
          && (edge.startWeight != 0 || edge.endWeight != 0)
          && (edge.startWeight == 0 || edge.endWeight == 0)
          && !ServerUtil.connectsTo(edge.startIndex, edge.startShape)
          && !ServerUtil.connectsTo(edge.endIndex, edge.endShape)) {
        if (edge.startWeight != 0)
          this.detachEdge(edge.startShape, edge.startWeight);
        else
          this.detachEdge(edge.endShape, edge.endWeight);
      }
      
      // Same check on the slots
      if (edge.startShape != null && edge.endShape != null
          && (edge.startSlot != 0 || edge.endSlot != 0)
          && (edge.startSlot == 0 || edge.endSlot == 0)
          && !ServerUtil.connectsTo(edge.startIndex, edge.startShape)
          && !ServerUtil.connectsTo(edge.endIndex, edge.endShape)) {
        if (edge.startSlot != 0)
          this.detachEdge(edge.startShape, edge.startSlot);
        else
          this.detachEdge(edge.endShape, edge.endSlot);
      }
    }
  }
  
  /**
   * Detach all edges that the shape is anchored in
   * @param shape
   * @param edgeIndex
   */
  private void detachEdge(ClassCluster shape, int edgeIndex) {
    // Detach the edge from its neighbors
    for (int i = 0; i < this.edges.size(); i++) {
      MeshEdge edge = (MeshEdge) this.edges.get(i);
      if (edge.startShape == shape) {
        // An edge that starts at this shape
        if (edge.startWeight == edgeIndex) {
          edge.startWeight = 0;
          if (edge.endShape != null && edge.endWeight != 0)
            detachEdge(edge.endShape, edge.endWeight);
          edge.startLink = 0;
          edge.endLink = 0;
        }
        else if (edge.startSlot == edgeIndex) {
          edge.startSlot = 0;
          if (edge.endShape != null && edge.endSlot != 0)
            detachEdge(edge.endShape, edge.endSlot);
          edge.startLink = 0;
          edge.endLink = 0;
        }
      }
      else if (edge.endShape == shape) {
        // An edge that ends in this shape
        if (edge.endSlot == edgeIndex) {
          edge.endSlot = 0;
          if (edge.startShape != null && edge.startSlot != 0)
            detachEdge(edge.startShape, edge.startSlot);
          edge.startLink = 0;
          edge.endLink = 0;
        }
        else if (edge.endWeight == edgeIndex) {
          edge.endWeight = 0;
          if (edge.startShape != null && edge.startWeight != 0)
            detachEdge(edge.startShape, edge.startWeight);
          edge.startLink = 0;
          edge.endLink = 0;
        }
      }
    }
    
    // Also delete this edge from conflicts
    for (int i = 0; i < this.conflicts.size(); i++) {
      EdgeRecord conflict = (EdgeRecord) this.conflicts.get(i);
      if (conflict.edgeIndex == edgeIndex && conflict.shape == shape) {
        // The index steps back after a removal so that the entry shifted into place is not
        // skipped.
        this.conflicts.remove(i);
        i--;
      }
    }
    
  }
  
  /**
   * Load one shape into the tile in the mesh
   * @param shape
   * @param lines
   * @param leftPrev
   * @param rightPrev
   */
  private void addShapeEdges(ClassCluster shape, DataTable lines, int[] leftPrev,
      int[] rightPrev) {
    // Shapes without a polygon table add no edges.
    DataTable gon = shape.ringTable;
    if (gon == null)
      return;
    
    int lineCount = lines.sizes[0];
    short lineAttr = lines.classObject.getId();
    
    for (int line = 0; line < lineCount; line++) {
      // Get the end points of each line
      DataObject endPoints = DataObject.createForFirstLevelAttribute(lines, (short) 0, shape, line + 1);
      int pointCount = endPoints.getArraySize();
      boolean[] leftAttrs = (boolean[]) gon.columns[2];
      for (int point = 0; point < pointCount; point++) {
        int pointIndex = endPoints.getArrayValue(point).getInt();
        // The first end point carries the line attribute id, and later points carry its negative
        // to mark the other end.
        short currentAttr = (point == 0 ? lineAttr : (short)-lineAttr);
        // Load one polygon of a given FID
        int gonCount;
        DataObject polygon = DataObject.createForFirstLevelAttribute(gon, (short) 0, shape, pointIndex);
        // A point with no polygons still gets edge segments, with zero link indices.
        if ((gonCount = polygon.getArraySize()) == 0) {
          ServerUtil.addEdgeRecords(this.shapes, this.conflicts, this.minSpacing, 0, 0, shape, pointIndex, currentAttr);
          continue;
        }
        int[] gonIndices = (int[]) polygon.getArrayData();
        int gonFirst = polygon.getArrayStart();

        // Start from the end of the last segment
        int currentIndex = (leftAttrs[gonFirst + gonCount - 1] ? leftPrev[gonIndices[gonFirst + gonCount - 1] - 1] : rightPrev[gonIndices[gonFirst + gonCount - 1] - 1]);

        for (int iSegment = 0; iSegment < gonCount; iSegment++) {
          ServerUtil.linkRing(this.edges, pointIndex, shape, leftPrev[gonIndices[gonFirst + iSegment] - 1], !leftAttrs[gonFirst + iSegment], currentAttr);
          ServerUtil.linkRing(this.edges, pointIndex, shape, rightPrev[gonIndices[gonFirst + iSegment] - 1], leftAttrs[gonFirst + iSegment], currentAttr);

          // The leftAttrs flag picks which link array gives the far end of the segment and which
          // gives the next start.
          int nextIndex = (leftAttrs[gonFirst + iSegment] ? rightPrev[gonIndices[gonFirst + iSegment] - 1] : leftPrev[gonIndices[gonFirst + iSegment] - 1]);
          ServerUtil.addEdgeRecords(this.shapes, this.conflicts, this.minSpacing, currentIndex, nextIndex,
              shape, pointIndex, currentAttr);
          
          // step forward one segment
          currentIndex = (leftAttrs[gonFirst + iSegment] ? leftPrev[gonIndices[gonFirst + iSegment] - 1] : rightPrev[gonIndices[gonFirst + iSegment] - 1]);
        }
      }
    }
  }
  
  /**
   * Compute the edge direction-cost
   * @param iEdge
   * @return
   */
  private int edgeCost(int iEdge) {
    ClassCluster shape;
    int iShape;
    MeshEdge edge = (MeshEdge) this.edges.get(iEdge);
    if (edge.startShape == null) {
      shape = edge.endShape;
      iShape = edge.endIndex;
    }
    else {
      shape = edge.startShape;
      iShape = edge.startIndex;
    }
    
    // Columns 1 and 2 of the node table hold the x and y of the edge's point. The point is taken
    // from the end shape when the edge has no start shape.
    int x0 = shape.table.getValue(iShape, (short) 1);
    int y0 = shape.table.getValue(iShape, (short) 2);
    
    int[] x = new int[] {x0};
    int[] y = new int[] {y0};
    Boundary.scaleForward(x, y, this.minCorner, this.maxCorner, this.scaleMin, this.scaleMax);
    
    return ServerUtil.getEdgeDirection(x[0], y[0], this.minCorner, this.maxCorner);
  }
  
  /**
   * Finds the path through the given point
   * @param shape The shape at which to start the search
   * @param iShape The point to start
   * @param path The path that will be created by this method to represent the path
   * @param state The state of the segment searching
   */
  public final boolean findPath(ClassCluster shape, int iShape, ObjectArray path, ConnectionBuffer state) {
    // Prepare the main shape
    DataTable p = shape.linkTable;
    if (p == null)
      return false;
    
    // Prepare the state of the search
    if (state.visited.length != this.edges.size())
      state.visited = new byte[this.edges.size()];
    
    int[] left = (int[]) p.columns[0];
    int[] right = (int[]) p.columns[1];
    
    // Add the FID to the list of segments
    final Boundary.BoundarySegment bsegment = new Boundary.BoundarySegment(shape, iShape, false);
    path.add(bsegment);
    // The right trace appends to the path and the left trace prepends, so the path ends up ordered
    // around the starting segment.
    this.tracePath(iShape, right[iShape - 1], true, shape, path, state);
    this.tracePath(iShape, left[iShape - 1], false, shape, path, state);
    
    // The left and right traces can clear the path when they revisit the start.
    if (path.size() > 0)
      return true;
    return false;
  }
  
  /**
   * Trace the path in one direction
   * @param iFirstPoint
   * @param iNextPoint
   * @param left
   * @param shape
   * @param path
   * @param state
   */
  private void tracePath(int iFirstPoint, int iNextPoint, boolean left, ClassCluster shape, ObjectArray path, ConnectionBuffer state) {
    boolean first = true;
    ClassCluster currentShape = shape;
    DataTable currentP = currentShape.linkTable;
    
    while (true) {
      // Reached the end of the list. No closed polygon found
      int iNextEdge = currentShape.links.get(iNextPoint - 1);
      if (iNextEdge < 0)
        return;
      
      MeshEdge edge = (MeshEdge) this.edges.get(iNextEdge);
      
      // Seen this segment before?
      if (state.visited[iNextEdge] != 0) {
        // Revisiting an edge while the path holds only the seed and touches the start point means
        // no real path was formed, so the path is cleared.
        if (path.size() == 1 && (edge.endLink == iFirstPoint || edge.startLink == iFirstPoint))
          path.clear();
        return;
      }
      state.visited[iNextEdge] = 1;
      
      // Get the link to the next edge
      int link;
      int iNext;
      if (edge.startShape == currentShape) {
        currentShape = edge.endShape;
        link = edge.endLink;
        if (link == 0 || currentShape == null)
          return; // This edge does not link any further
        iNext = edge.endIndex;
      }
      else {
        currentShape = edge.startShape;
        link = edge.startLink;
        if (link == 0 || currentShape == null)
          return; // This edge does not link any further
        iNext = edge.startIndex;
      }
      
      // The closing check is skipped on the first step, or the starting link would end the trace
      // at once.
      if (!first && currentShape == shape && link == iFirstPoint) {
        // Found a closed ring
        return;
      }
      first = false;
      
      currentP = currentShape.linkTable;
      int[] currentLeft = (int[]) currentP.columns[0];
      int[] currentRight = (int[]) currentP.columns[1];
      
      // Whichever side of the link points back to where we came from, the opposite side becomes
      // the next point.
      if (currentLeft[link - 1] == iNext) {
        // Add the left link
        iNextPoint = currentRight[link - 1];
        if (left)
          path.add(new Boundary.BoundarySegment(currentShape, link, false));
        else
          path.add(0, new Boundary.BoundarySegment(currentShape, link, true));
      }
      else {
        // Add the right link
        iNextPoint = currentLeft[link - 1];
        if (left)
          path.add(new Boundary.BoundarySegment(currentShape, link, true));
        else
          path.add(0, new Boundary.BoundarySegment(currentShape, link, false));
      }
    }
  }
  
  /**
   * Returns all possible paths that can be created starting with the given edge.
   * Note that this method is not guaranteed to create a single ring each time
   * @param shape
   * @param iShape
   * @param segment The current path to extend that will be created by this method to represent the path
   * @param paths The list of all possible paths that can be output by this method
   * @param state The state of the segment searching
   */
  public final boolean findPaths(ClassCluster shape, int iShape, ObjectArray segment, ObjectArray paths, ConnectionBuffer state) {
    ObjectArray cand = new ObjectArray();
    if (state.visited.length != this.edges.size())
      state.visited = new byte[this.edges.size()];
    if (!ServerUtil.traceRing(this.shapes, this.edges, this.conflicts, this.minSpacing, shape, iShape, cand, paths, state))
      return false;
    
    // With at most one candidate or one path, the arcs are collected over the full range up to
    // Integer.MAX_VALUE.
    if (cand.size() <= 1 || paths.size() <= 1) {
      if (cand.size() == 1)
        ServerUtil.collectRingArcs(segment, ((Candidate)cand.get(0)).shape, ((Candidate)cand.get(0)).pointIndex, 0, Integer.MAX_VALUE);
      else
        ServerUtil.collectRingArcs(segment, shape, iShape, 0, Integer.MAX_VALUE);
      return true;
    }
    
    // Check if all candidates start from the same point
    int i;
    for (i = 1; i < cand.size(); i++) {
      Candidate c = (Candidate) cand.get(i);
      
      if (c.shape != ((Candidate) cand.get(0)).shape || c.pointIndex != ((Candidate) cand.get(0)).pointIndex)
        break; // Start at different points
    }
    if (i >= cand.size()) {
      // All candidates start from the same point, so just output those in any order
      for (i = 0; i < cand.size(); i++) {
        Candidate c = (Candidate) cand.get(i);
        ServerUtil.collectRingArcs(segment, c.shape, c.pointIndex, c.rangeStart, c.rangeEnd);
      }
      return true;
    }
    
    // Mark the candidates that continue another candidate
    for (i = 0; i < cand.size(); i++) {
      Candidate c = ((Candidate)cand.get(i));
      c.hasPredecessor = false;
      for (int j = 0; j < cand.size(); j++) {
        Candidate c2 = ((Candidate)cand.get(j));
        // A candidate whose first edge is another candidate's last edge is marked, so the jump
        // search below never starts there.
        if (c.firstEdge == c2.lastEdge) {
          c.hasPredecessor = true;
          break;
        }
      }
    }
    
    // Each pass of the inner loop removes one candidate, so the loop ends once cand is empty or a
    // ring closes.
    while (true) {
      // Always start with the first candidate
      int iCandidate = 0;
      int iFirstCand = ((Candidate)cand.get(0)).firstEdge;

      while (true) {
        Candidate candidate = (Candidate)cand.get(iCandidate);
        ServerUtil.collectRingArcs(segment, candidate.shape, candidate.pointIndex, candidate.rangeStart, candidate.rangeEnd);
        
        int iLine = candidate.lastEdge;
        int iLastEdge = candidate.firstEdge;
        ClassCluster lastShape = candidate.shape;
        int lastShapeIndex = candidate.pointIndex;
        
        // A candidate is only used once
        cand.remove(iCandidate);
        
        if (cand.size() == 0) {
          // Close the ring from the last edge to the first one if needed
          if (iFirstCand != iLine && edgeCost(iLine) == Integer.MAX_VALUE) {
            MeshEdge firstEdge = (MeshEdge) this.edges.get(iFirstCand);
            MeshEdge lastEdge = (MeshEdge) this.edges.get(iLine);
            int[] firstLinks = ServerUtil.readEdgeNodes(firstEdge);
            int[] lastLinks = ServerUtil.readEdgeNodes(lastEdge);
            boolean lastPoint = PointFunctions.equals(firstLinks, lastLinks);
            if (!lastPoint) {
              // New line from last to first
              boolean[] closed = new boolean[1];
              closed[0] = false;
              ServerUtil.tryCloseRing(this.edges, 2, iLine, segment, closed);
            }
          }
          return true;
        }
        
        // iNextInList is the fallback candidate
        int iNextInList = iCandidate % cand.size();
        iCandidate = -1;

        for (i = 0; i < cand.size(); i++)
          if (((Candidate)cand.get(i)).firstEdge == iLine) {
            iCandidate = i;
            break;
          }
        
        if (iCandidate != -1)
          continue; // Found the next link in the list

        // Did not find the next link in the cand array. Try
        // to find a closing edge first and then a good candidate
        int eid1 = this.edgeCost(iLine);
        if (eid1 == Integer.MAX_VALUE) {
          boolean[] closed = new boolean[1];
          closed[0] = false;
          if (!ServerUtil.tryCloseRing(this.edges, 2, iLine, segment, closed)) {
            if (closed[0])
              return true;
            // Continue with a candidate that starts at the same point
            for (i = 0; i < cand.size()
                && (((Candidate) cand.get((i + iNextInList) % cand.size())).shape != lastShape
                || ((Candidate) cand.get((i + iNextInList) % cand.size())).pointIndex != lastShapeIndex); i++) {}
            // If no candidate starts at the same point, the search has run through them all and i
            // equals cand.size(), so the modulo returns to iNextInList.
            iCandidate = (i + iNextInList) % cand.size();
            continue;
          }
          if (segment.size() == 0)
            break;
          // Now we recompute the second direction
          Boundary.BoundarySegment bs = (Boundary.BoundarySegment) segment.getLast();
          iLine = bs.reversed ? ServerUtil.getLeftLink(bs.cluster, bs.index) : ServerUtil.getRightLink(bs.cluster, bs.index);
          iLastEdge = !bs.reversed ? ServerUtil.getLeftLink(bs.cluster, bs.index) : ServerUtil.getRightLink(bs.cluster, bs.index);
          eid1 = this.edgeCost(iLine);
        }
        
        int bestAngleCand = -1, bestCand = -1;
        int bestAngleEdge = -1, bestEdge = -1;
        int bestDiff = Integer.MAX_VALUE, bestAngle = Integer.MAX_VALUE;

        for (int i2 = 0; i2 < cand.size(); i2++) {
          final Candidate can = (Candidate) cand.get(i2);
          if (can.hasPredecessor)
            continue; // This candidate continues another one. Don't jump to it from here.
          int eid0 = this.edgeCost(can.firstEdge);
          if (eid0 == Integer.MAX_VALUE)
            continue; // We can never get onto this edge from here
          
          // Remember the candidate with the smallest direction
          if (eid0 <= bestAngle) {
            if (eid0 < bestAngle) {
              bestAngleCand = i2;
              bestAngle = eid0;
              bestAngleEdge = can.firstEdge;
            }
            else if (ServerUtil.findEdgeIndex(this.edges, can.firstEdge, can.shape) < ServerUtil.findEdgeIndex(this.edges, bestAngleEdge, can.shape)) {
              bestAngleCand = i2;
              bestAngle = eid0;
              bestAngleEdge = can.firstEdge;
            }
          }

          if (eid0 == eid1) {
            if (lastShape != can.shape) {
              // Skip candidates whose end lies between the directions of the last line
              int dist1 = this.edgeCost(can.lastEdge);
              int dist2 = this.edgeCost(iLastEdge);
              // This test handles both wrap-around orders of the direction range between the last
              // line's two edges.
              if (dist1 != dist2 && ((eid1 > dist2) ? (dist1 > dist2 && dist1 < eid1) : !(dist1 >= eid1 && dist1 <= dist2)))
                continue;
              bestCand = i2;
              bestDiff = 0;
              break;
            }
            // Prefer the earliest following occurrence on this shape
            if (ServerUtil.findEdgeIndex(this.edges, can.firstEdge, can.shape) >= ServerUtil.findEdgeIndex(this.edges, iLine, can.shape)
                && (bestDiff > 0 || ServerUtil.findEdgeIndex(this.edges, can.firstEdge, can.shape) < ServerUtil.findEdgeIndex(this.edges, bestEdge, can.shape))) {
              bestCand = i2;
              bestDiff = 0;
              bestEdge = can.firstEdge;
            }
          }
          else if (eid0 >= eid1 && eid0 - eid1 <= bestDiff) {
            // Prefer the smallest direction change
            if (eid0 - eid1 < bestDiff) {
              bestCand = i2;
              bestDiff = eid0 - eid1;
              bestEdge = can.firstEdge;
            }
            else if (ServerUtil.findEdgeIndex(this.edges, can.firstEdge, can.shape) < ServerUtil.findEdgeIndex(this.edges, bestEdge, can.shape)) {
              bestCand = i2;
              bestEdge = can.firstEdge;
            }
          }
        }
        
        // Without a candidate at an equal or greater direction, the one with the smallest
        // direction is used; without either, the list order decides.
        iCandidate = bestDiff == Integer.MAX_VALUE ? bestAngleCand : bestCand;
        if (iCandidate == -1)
          iCandidate = iNextInList;
      }
    }
  }
}
