package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.RaveGeometryException;
import prirotor.misc.ObjectArray;
import prirotor.misc.PointFunctions;

/**
 * Geometry object whose data is stored in the tables of a cluster.
 * The layout of the data depends on the base type of the class object.
 */
public final class CompressedGeometry extends GeoObject {

	/** implements the overriden method */
	@Override
	public final void pointGeometry(int[] position) throws RaveGeometryException {

		DataObject subobject;

		// Every branch either fills position and returns early, or leaves subobject pointing at an
		// object whose subobject 1 holds the coordinates read after the switch.
		switch (getClassObject().getBaseType()) {
		case 1:
			subobject = this;
			break;
		case 2:
			subobject = getReference((short) 0, new CompressedGeometry());
			break;
		case 3: {
			subobject = getSubobject(0);
			// With no entries there is no point to reach, so the midpoint of the header box stands
			// in, e.g. bounds 0 and 10 give 5.
			if (subobject.getArraySize() == 0) {
				// Arbitrarily take the centre of the box
				int [] mid = PointFunctions
						.div(PointFunctions.add(getHeader().getLowerBounds(),
								getHeader().getUpperBounds()), 2);
				for (int i = 0; i < mid.length; i++) {
					position[i] = mid[i];
				}
				return;
			}
			subobject = subobject.getArrayValue(0).resolve(new CompressedGeometry())
					.getReference((short) 0, new CompressedGeometry());
			break;
		}
		case 4: {
			int id = getInt();
			// An id of 0 is treated as no point; position is left untouched rather than filled.
			if (id == 0)
				return;
			for (short i = 0; i < getHeader().getDimension(); i++) {
				// Point ids are 1-based while table rows are 0-based, and column 0 is skipped, so
				// dimension i is read from column i+1.
				position[i] = ((int[]) getGeoTable().table.columns[i + 1])[id - 1];
			}
			return;
		}
		case 5: {
			DataObject reference = getReference((short) 0, new CompressedGeometry());
			if (reference != null) {
				subobject = reference.getReference((short) 0, new CompressedGeometry());
				break;
			}
			// A missing reference is reported by filling every coordinate with Integer.MIN_VALUE.
			for (int i = 0; i < getHeader().getDimension(); i++) {
				position[i] = Integer.MIN_VALUE;
			}
			return;
		}
		case 6: {
			DataObject ringList = getSubobject(0);
			CompressedGeometry holder = new CompressedGeometry();
			if (ringList.getArraySize() > 0) {
				DataObject firstPart = ringList.getArrayValue(0).resolve(holder);
				DataObject rings = firstPart.getSubobject(0);
				if (rings.getArraySize() == 0) {
					// Arbitrarily take the centre of the box
					int [] mid = PointFunctions
							.div(PointFunctions.add(getHeader().getLowerBounds(),
									getHeader().getUpperBounds()), 2);
					for (int i = 0; i < mid.length; i++) {
						position[i] = mid[i];
					}
					return;
				}
				// The same holder is reused for each resolve step; only the final reference is
				// kept.
				subobject = rings.getArrayValue(0).resolve(holder).getReference((short) 0, holder);
				break;
			}
			// An empty ring list is reported by filling every coordinate with Integer.MIN_VALUE.
			for (int i = 0; i < getHeader().getDimension(); i++) {
				position[i] = Integer.MIN_VALUE;
			}
			return;
		}
		default:
			throw new RaveGeometryException();
		}

		// Here, we have a point info object
		DataObject pointInfo = subobject.getSubobject(1);
		// Reads exactly getDimension() coordinates, so position must hold at least that many
		// entries.
		for (short i = 0; i < getHeader().getDimension(); i++) {
			int coord = pointInfo.getInt(i);
			position[i] = coord;
		}
    }

    /** fetch as a more specific type */
    private ClassCluster getGeoTable() {
        return (ClassCluster) cluster;
    }

    /** fetch as a more specific type */
    private GeoCluster getHeader() {
        return (GeoCluster) cluster;
    }

	/** get a line representation of this */
	@Override
	public final void lineGeometry(PointArray line)
			throws RaveGeometryException {
		line.setDimension(getHeader().getDimension());

		// If there is a connection set present, use that one.
		if (connectors != null) {
			if (getClassObject().getBaseType() == 3 || getClassObject().getBaseType() == 6)
				Boundary.appendRingBoundary( this, line);
			else
				Boundary.appendCurveBoundary( this, line);
			return;
		}

		switch (getClassObject().getBaseType()) {
		case 1: {
			line.resize(1);
			int[] value = new int[line.getDimension()];
			DataObject pointInfo = getSubobject(1);
			for (short i = 0; i < value.length; i++) {
				value[i] = pointInfo.getInt(i);
			}
			line.set(0, value);
		}
			break;

		case 2:
			line.resize(0);
			appendCurve(line, this.getGeoTable(), this, false, false);
			break;

		case 3:
			line.resize(0);
			appendPart(line, this, this.getGeoTable());
			break;

		case 4:
			// Type 4 keeps only a point id, so the line consists of that single point.
			line.resize(1);
			// A somewhat arbitrary definition, given that we can't know the correct position here
			int [] position = new int[line.getDimension()];
			pointGeometry(position);
			line.set(0, position);
			break;

		case 5: {
			line.resize(0);
			DataObject pointList = getReference((short) 0, new CompressedGeometry());
			if (pointList != null) {
				boolean reversed = this.getBoolean((short) 1);
				appendCurve(line, this.getGeoTable(), pointList, reversed, false);
				break;
			}
			// If there is no list of points, just leave the geometry empty.
		}
			// A missing point list leaves the line empty after the resize to 0.
			break;

		case 6: {
			line.resize(0);
			DataObject ringList = getSubobject(0);
			if (ringList.getArraySize() > 0) {
				DataObject firstRing = ringList.getArrayValue(0).resolve(new CompressedGeometry());
				appendPart(line, firstRing, this.getGeoTable());
				break;
			}
		}
			break;

		default:
			throw new RaveGeometryException();
		}
    }

    /**
     * Helper function. Append an endpoint of a box to the output array
     * @param box corner to use
     * @param min input lower bound
     * @param max input upper bound
     * @param out points array to which the constructed point is added
     */
    static private void appendVertex(int box, int[] min, int[] max, PointArray out) {
        out.addPoint();
        // Corners run 0 (max x, min y), 1 (max x, max y), 2 (min x, max y), 3 (min x, min y); only
        // x and y are set.
        if (box<2) {
            out.setX(out.size()-1, max[0]);
        } else {
            out.setX(out.size()-1, min[0]);
        }
        if (box>0 && box<3) {
            out.setY(out.size()-1, max[1]);
        } else {
            out.setY(out.size()-1, min[1]);
        }
    }

    /**
     * Helper function. Appends the corners of the cluster box that lie
     * between two boundary points, going around the outside of the box.
     * @param out the array to which the points are added
     * @param table the cluster whose box is used
     * @param start id of the point where the route starts
     * @param end id of the point where the route ends
     */
    static private void appendSegment(PointArray out, ClassCluster table, int start, int end) {
        // Ids of 0 or boundary positions of Integer.MAX_VALUE mean a point is off the box
        // boundary, and nothing is added.
        if (start==0 || end==0) return;
        int distance1 = table.boundaryPosition(start);
        int distance2 = table.boundaryPosition(end);
        if (distance1==Integer.MAX_VALUE || distance2==Integer.MAX_VALUE) {
            return;
        }
        int [] b = table.cornerPositions;
        int prevCorner=0, nextCorner=0;
        int n = b.length;
        // cornerPositions is expected to rise along the boundary; prevCorner becomes the first
        // corner after start.
        for (int i=1; i<n; i++) {
            if (distance1<b[i]) {
                prevCorner = i;
                // Both points lie on the same edge, with end after start, so no corner lies
                // between them.
                if (i>0 && distance2>=distance1 && distance2<b[i] && distance2>b[i-1]) {
                    return;
                }
                break;
            }
        }
        for (int i=1; i<n; i++) {
            if (distance2<b[i]) {
                nextCorner=i;
                break;
            }
        }
        if (prevCorner==nextCorner) {
            if (distance2>=distance1) {
                return;
            } else {
                // End lies before start on the same edge, so the route goes fully around the box,
                // wrapping past index n.
                nextCorner+=n;
            }
        }
        // prevCorner and nextCorner are now two different corners, where the next corner 
        // is always later than the previous.
        PointArray corners = table.corners;
        int count=0;
        int corner;
        // The modulo walk wraps at n, and count caps the output at n corners.
        while (count<n && (corner = (prevCorner+count)%n)!=nextCorner) {
            out.add(corners.getX(corner), corners.getY(corner));
            count++;
        }
    }
    
    /**
     * Helper function. Appends the curves of the given part to the output
     * array. Gaps between consecutive curves are closed along the outside
     * of the cluster box. A part without curves is represented by the
     * corners of the box.
     * @param out the array to which the points are added
     * @param pointList DataObject with the list of curves of the part
     * @param table the cluster from which the pointList is derived
     */
    static private void appendPart(PointArray out, DataObject pointList, ClassCluster table) {

        // Reads array 0 of pointList, using pointList itself as the holder object.
        DataObject points = pointList.getArrayObject(0, pointList);

        int count = points.getArraySize();
        // does it contain a complete ring?
        if (count==0) {
            // One point for each corner
            appendVertex(0,table.getLowerBounds(), table.getUpperBounds(), out);
            appendVertex(1,table.getLowerBounds(), table.getUpperBounds(), out);
            appendVertex(2,table.getLowerBounds(), table.getUpperBounds(), out);
            appendVertex(3,table.getLowerBounds(), table.getUpperBounds(), out);
        } else {
        	
            int [] pts     = (int[]) points.getArrayData();
            int startRow = points.getArrayStart();
            boolean [] reversals  = (boolean []) points.getArrayData((short)1);
            
            int prevEnd=0;
            int firstStart=0;
            
            DataObject item = new DataObject();
            for (int i=0; i<count; i++) {
            	item.bind(table.linkTable, table,  (pts[startRow + i]-1));
            	int startId = item.getInt((short)0);
            	int endId = item.getInt((short)1);
            	// A reversed curve swaps its endpoint ids so that the gap checks follow the
            	// direction of travel.
            	if (reversals[startRow + i]) {
            		int x = startId;
            		startId = endId;
            		endId = x;
            	}
                boolean connected = true;
                // If a curve does not start where the last one ended, box corners are added to
                // bridge the gap; the first curve has prevEnd 0 and gets no bridge.
                if (startId!=prevEnd) {
                    connected = false;
                    if (prevEnd!=0) {
                        appendSegment(out, table, prevEnd, startId);
                    }
                }
                appendCurve(out, table, item, reversals[startRow + i], connected);
                prevEnd = endId;
                if (i==0) {
                    firstStart = startId;
                }
            }
            // Closes the ring by bridging from the last end back to the first start.
            if (firstStart!= prevEnd) {
                appendSegment(out, table, prevEnd, firstStart);
            }
        }
    }

    /**
     * Helper function. Append all points that form the given curve to the given array.
     * @param target The array to which the points are added.
     * @param cluster Cluster from which the given curve is derived.
     * @param curve DataObject with a structure specified by the first geometry part structure.
     * @param reverse If true, the points are added in reverse order.
     * @param includeLast If true, the curve continues from the previous curve and the shared point is added only once.
     */
    static void appendCurve(PointArray target, ClassCluster cluster, DataObject curve, boolean reverse, boolean includeLast) {
        appendCurveInternal(target, cluster, curve, reverse, includeLast);
    }

    /** Copy the coordinates in a block row to an array */
    static private void fillFromTable(int row, ClassCluster section, int [] target) {
        for (short i=0; i<target.length; i++) {
            target[i] = ((int[]) section.table.columns[i+1])[row-1];
        }
    }
    
    /** Append coordinates of a curve to an output array */
    private static void appendCurveInternal(PointArray out, ClassCluster cluster, DataObject curve, boolean reverse, boolean lastInParent) {
        // Append all positions to the point array
        int id0 = curve.getInt((short)0);
        int id1 = curve.getInt((short)1);
        int subCount = curve.getArrayLength(2);
        int index=out.size();
        // Counts the intermediate points plus both end nodes, or one end node when joining the
        // previous curve.
        int count = subCount + (lastInParent ? 1 : 2);

        // Grow the storage with some headroom before setting the new size
        int newSize = index + count;
        // Grows to 1.5 times plus 3; e.g. newSize 10 gives capacity 18. The check below handles
        // int overflow on very large sizes.
        int capacity = newSize * 3 / 2 + 3;
        if (capacity < newSize) {
            capacity = newSize;
        }
        if (newSize * out.stride > out.data.length) {
            out.resize(capacity);
        }
        // Sets the size directly, so every slot from index up to newSize must be written below.
        out.pointCount = newSize;

        // Append the end node and the intermediate points
        int [] coords = new int[cluster.getDimension()];
        // In case of closed curves, don't include the end point twice
        boolean closed = lastInParent && !reverse;
        if (!closed) {
            fillFromTable(id0,cluster, coords);
            out.set(index++,coords);
            }
        // This block of data contains an interleaved array to access the shorts
        DataObject interleavedSubArrays =curve;
        
        int dim = cluster.getDimension();
        int subStart = curve.getArrayOffset(2);
        
        int [] raw;
        int bitsPerPoint = cluster.coordinateShift;
        int base[] = cluster.coordinateOffsets;
        for (short j=0; j<dim; j++) {
        	int offset = base[j];
        	raw = (int[]) interleavedSubArrays.getArrayData((short)(j+2));
            for (int i=0; i<subCount; i++) {
                int packed = raw[subStart + i];
                // Each packed value is shifted right by coordinateShift and added to the offset
                // for its dimension.
                out.set(index+i, j, offset + (packed >> bitsPerPoint));
            }
        }
        
        // When joining with reversal, the last slot is left for the start node of id0, which ends
        // up last once the block is reversed.
        if (!lastInParent || !reverse) {
            fillFromTable(id1, cluster, coords);
            out.set(out.size()-1, coords);
        }
        // Reverse, if requested to do so.
        if (reverse) {
            // Reverses only the points just appended, swapping whole strides of coordinates.
            int start = out.size()-count;
            for (int i=0; i<count/2; i++) {
                int index1 = (i+start)*out.stride;
                int index2 = (start+count-1-i)*out.stride;
                for (int d=0; d<out.stride; d++) {
                    int tmp = out.data[index1];
                    out.data[index1] = out.data[index2];
                    out.data[index2] = tmp;
                    index1++;
                    index2++;
                }
            }
        }
    }


    /** 
     * Create geometry complex from a given object.
     * @param separators Target for the points of all parts.
	 * @param breakPoints Target for the end index of each part in the point array.
	 */
	@Override
	public final void complexGeometry(PointArray separators, IntArray breakPoints) throws RaveGeometryException {
		separators.setDimension(getGeoTable().getDimension());
		if (getClassObject().getBaseType() == 6) {
			if (connectors != null) {
				// Flag bit 2 on the connector set selects the boundary builder for the complex.
				if ((connectors.kind & 2) > 0) {
					Boundary.appendComplex( this, connectors, separators, breakPoints);
					return;
				}
			}
			separators.resize(0);
			DataObject ringList = getSubobject(0);
			int count = ringList.getArraySize();
			breakPoints.resize(count);
			CompressedGeometry firstElement = new CompressedGeometry();
			for (int i = 0; i < count; i++) {
				DataObject item = ringList.getElement(i, firstElement).resolve(firstElement);
				// Any invalid ring makes the whole result a single empty part.
				if (!item.isPresent()) {
					separators.resize(0);
					breakPoints.resize(1);
					breakPoints.set(0, 0);
					return;
				}
				appendPart(separators, item, getGeoTable());
				// Each break point is the running point count after that part, i.e. its exclusive
				// end index.
				breakPoints.set(i, separators.size());
			}
		} else {
			lineGeometry(separators);
			breakPoints.resize(1);
			breakPoints.set(0, separators.size());
		}
	}

	/**
	 * implements the overriden method. Note that there is no attempt
	 * to find a better matching level here.
	 */
	@Override
	public final boolean getLowerResVersion( GeoObject target ) {
        ClassCluster table = getGeoTable();
        short id = getClassObject().getId();
        // index+1 is the 1-based entry in the level index; a stored level of 0 means there is no
        // lower-resolution version.
        int targetLevel = index+1;
        LevelIndex storedLevels = table.getLevelIndex(id);
        int storedLevel = 0;
        if (targetLevel!=0 && storedLevels.count!=0 && targetLevel-1<storedLevels.count) {
            storedLevel = storedLevels.getLevel(targetLevel-1);
        }
        if (storedLevel==0) {
        	return false;
        }
        target.bindRow(cluster.parent.findRow(getClassObject().getId()), (ClassCluster) cluster.parent, (short) 0, storedLevel - 1, (short) 0, null);
        return true;
	}

	/**
	 * implements the overriden method
	 */
	@Override
	public final GeoIterator getHigherResVersions() throws RaveException {
        int level = getHeader().level; 
		int upper = level-1;
		// Level 0 is the finest; there is nothing above it.
		if (upper<0) {
			return null;
		}

		// Search for next level.
		int [] mn = new int[getHeader().getDimension()];
		int [] mx = new int[mn.length];
        getBounds(mn, mx);
        
        GeoDataset dataset = cluster.dataset;
		GeoIterator it = dataset.getIterator(((ClassObject) dataset.classObjects.get(0)).getName(), mn,mx, upper);
		// The iterator may fall back to another level; in that case no higher-resolution versions
		// exist.
		if (it.getLevel()!=upper) {
			return null;
		}

		// Collect the matching entries of the child clusters
	    ObjectArray out = new ObjectArray();
		ClassCluster table = getGeoTable();
		short targetId = getClassObject().getId();
		int ownRow = index+1;
		for (short i=0; i<(short) table.children.length; i++) {
			ClassCluster child = (ClassCluster) table.children[i];
			if (child!=null) {
				LevelIndex subtable = child.getLevelIndex(targetId);
				int n = subtable.count;
				if (n>0) {
						for (int j=0; j<n; j++) {
							// Collects child entries that point back to this object's 1-based row,
							// and stores j+1 as the 1-based child row.
							if (subtable.getLevel(j)==ownRow) {
			                    JobLevelPair pair = new JobLevelPair(child, j+1);
			                    out.add(pair);
							}
						}
				}
			}
		}
		return new ArrayLevelIterator(out, getClassObject().getId(), getHeader().level, dataset);
	}

    /**
     * Get bounds of one of the geometry objects in this tree.
     * @param geo reference DataObject providing the box
     * @param min target for lower bound
     * @param max target for upper bound
     */
    private static void collectBounds(DataObject geo, int [] min, int [] max) {
        int [] data = (int[]) geo.getArrayData((short)0);
        int start = geo.getArrayOffset(0);
        int count = geo.getArrayLength(0);
        ClassCluster cls = (ClassCluster) geo.cluster;
        if (count>0) {
            // Starts from the first element's box, then widens it with the rest and with the
            // object's own extent; empty objects take the cluster box.
            cls.getElementBounds(data[start], min, max);
            for (int i=1; i<count; i++) {
                cls.addElementBounds(data[start+i], min, max);
            }
            cls.addObjectBounds(geo.index+1, min, max);
        } else {
            for (int i=0; i<min.length; i++) {
                min[i] = cls.getLowerBounds()[i];
                max[i] = cls.getUpperBounds()[i];
            }
        }
    }

    private static void copyBounds(DataObject geo, int [] min, int [] max) {
        ((ClassCluster) geo.cluster).readValues(geo, min);
        for (int i=0; i<max.length; i++) {
            max[i] = min[i];
        }
    }
    
    /**
     * implements the overriden method
     */
    @Override
    public final void getBounds(int[] min, int[] max) {
    	if (connectors != null )
    	{
    		ObjectArray segments = connectors.objects;
    		// With no segments the bounds come from the mesh corners of the connection table.
    		if (segments.size() == 0) {
    			MeshBuilder mesh = connectors.connector.connectionTable;
    			System.arraycopy(mesh.minCorner, 0, min, 0, min.length);
    			System.arraycopy(connectors.connector.connectionTable.maxCorner, 0, max, 0, max.length);
    			return;
    		}
    		Boundary.BoundarySegment firstSegment = (Boundary.BoundarySegment) segments.get(0);
    		// ensureBounds is called for each segment cluster before its element bounds are read.
    		firstSegment.cluster.ensureBounds();
        	firstSegment.cluster.getElementBounds(firstSegment.index, min, max);
        	for (int i = 1; i < segments.size(); i++) {
        		Boundary.BoundarySegment segment =  (Boundary.BoundarySegment) segments.get(i);
        		segment.cluster.ensureBounds();
        		segment.cluster.addElementBounds(segment.index, min, max);
        	}
        	return;
    	}
		getGeoTable().ensureBounds();
		switch (getClassObject().getBaseType()) {
		case 1:
			copyBounds(this, min, max);
			break;
		case 2:
			getGeoTable().getElementBounds(index+1, min, max);
			break;
		case 3:
			collectBounds(this, min, max);
			break;
		case 4:
			DataObject centralPoint = getReference((short) 0, new ObjectGeometry());
			copyBounds(centralPoint, min, max);
			break;
		case 5:
			DataObject pointList = getReference((short) 0, new ObjectGeometry());
			if (pointList == null) {
				for (int i=0; i<getHeader().getDimension(); i++) {
					// A missing point list is reported with MIN_VALUE for both min and max.
					min[i] = Integer.MIN_VALUE;
					max[i] = Integer.MIN_VALUE;
				}
			} else {
				getGeoTable().getElementBounds(pointList.index+1, min, max);
			}
			break;
		case 6:
			DataObject ringList = getArrayObject(0, new CompressedGeometry());
			if (ringList.getArraySize()>0) {
				DataObject firstRing = ringList.getElement(0, ringList).resolve(ringList);
				collectBounds(firstRing,min, max);
			} else {
				for (int i=0; i<getHeader().getDimension(); i++) {
					min[i] = Integer.MIN_VALUE;
					max[i] = Integer.MIN_VALUE;
				}
			}
			break;
		default:
			throw new RaveGeometryException();
		}
	}

    /**
     * Easy test for geometry completeness.
     */
    @Override
    public final boolean isComplete() {
    	if (connectors != null) {
    		ObjectArray segments = connectors.objects;
    		int n = segments.size();
    		if (n == 0) {
    			return false;
    		}
    		Boundary.BoundarySegment firstSegment =  (Boundary.BoundarySegment) segments.get(0);
    		DataObject composite = DataObject.createFromLinkTable(firstSegment.cluster, firstSegment.index);
    		// For a reversed segment the start is endpoint 1; the geometry is incomplete when
    		// either outer endpoint is flagged missing.
    		DataObject point = firstSegment.reversed? composite.getObject((short) 1): composite.getObject((short) 0);
    		if (point.getBoolean((short) 0)) // missing flag
    			return false;
    		Boundary.BoundarySegment lastSegment =  (Boundary.BoundarySegment) segments.get(segments.size() - 1);
    		composite = DataObject.createFromLinkTable(lastSegment.cluster, lastSegment.index);
    		point = lastSegment.reversed? composite.getObject((short) 0): composite.getObject((short) 1);
    		if (point.getBoolean((short) 0)) // missing flag
    			return false;
    		return true;
    	}

    	switch (getClassObject().getBaseType()) {
		case 1:
		case 4:
			return true;
		case 2:
			return isCompleteLeaf(this);
		case 3:
			return allComplete(this);
		case 5: {
			DataObject part =  getReference((short) 0, new CompressedGeometry());
			// A missing point list counts as complete, like an empty ring list.
			if (part == null)
				return true;
			return isCompleteLeaf(part);    		
		}
		case 6: {
			DataObject ringList = getSubobject(0);
			if (ringList.getArraySize()>0) {
				return allComplete(ringList.getElement(0, new CompressedGeometry()).resolve(new CompressedGeometry()));
			}
			// An empty ring list counts as complete.
			return true;
		}
		default:
			throw new RaveGeometryException();
		}
    }
    
    private static boolean allComplete(DataObject ringList) {
    	DataObject rings = ringList.getSubobject(0);
    	int n = rings.getArraySize();
    	CompressedGeometry firstRing = new CompressedGeometry();
    	for (int i = 0; i < n; i++) {
    		DataObject ring = rings.getElement(i, firstRing).resolve(firstRing);
    		if (!isCompleteLeaf(ring))
    			return false;
    	}
    	return true;
    }

    private static boolean isCompleteLeaf(DataObject element) {
    	// Starting point - not null
    	DataObject start = element.getObject((short) 0);
    	if (start.getBoolean((short) 0)) // missing flag
    		return false;
    	// Same at end
    	DataObject end = element.getObject((short) 1);
    	if (end.getBoolean((short) 0)) // missing flag
    		return false;
    	return true;
    }
}
