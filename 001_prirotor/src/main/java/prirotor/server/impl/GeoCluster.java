package prirotor.server.impl;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoDataset;
import prirotor.LoadJob;
import prirotor.RaveException;
import prirotor.misc.ObjectArray;

public class GeoCluster extends DatasetCluster {


	/**
	 * Root level 
	 */
	public int level;
	
	/**
	 * Region covered
	 */
	protected int[] lowerBounds; 
	protected int[] upperBounds;
	
	/**
	 * Header table with the levels and bounds of the children.
	 */
	DataTable subtileTable;
	
	GeoCluster(GeoDataset dataset, GeoCluster parent, short index) {
		super(dataset, parent, index);
		level = dataset.maxLevel;
		lowerBounds = new int[dataset.getDimension()];
		upperBounds = new int[dataset.getDimension()];
	}
	
	public static GeoCluster createSimpleRoot(GeoDataset dataset) {
		return new GeoCluster(dataset, null, (short) 0);
	}
	
	/**
	 * Read the string part during header load.
	 * Find about level and bounds, 
	 */
	@Override
	void readStrings(int dataIndex) throws RaveException {		
		// Check whether it's necessary to read the header.
		DataTable d = rows[dataIndex];
		short classId = d.classObject.getId();
		// Skips all rows of a simple dataset except the info row at fileIndex. Non-simple datasets
		// only parse the row whose class is classIdOffset.
		if (classId != dataset.fileIndex || !dataset.isSimpleDataset()) {
			// read the full header row
			if (classId == dataset.classIdOffset) {
				ClassObject co = dataset.classObjectById(dataset.classIdOffset);
				level = readAttribute(d, co, "rootLevel").getShort();
				short dimension = readAttribute(d, co, "dimension").getShort();
				lowerBounds = new int[dimension];
				upperBounds = new int[dimension];
				DataObject numerators = readAttribute(d, co, "resolutionNumerator");
				DataObject denominators = readAttribute(d, co, "resolutionDenominator");
				int[] res = new int[dimension];
				int[] ratio = new int[dimension];
				for (short i = 0; i < dimension; i++) {
					res[i] = numerators.getArrayValue(i).getInt();
					ratio[i] = denominators.getArrayValue(i).getInt();
				}
				String srs = readAttribute(d, co, "longName").getString();
				int version = 0;
						
				short p = co.getAttributeId("classMaxLevels");
				// The properties and bounds attributes exist only when the class has enough
				// attributes after classMaxLevels, so older headers without them still load.
				if (co.nAttributes() > p + 3) {					
					// Read a residual properties table to find the format 
					// writer version.
					short propsId = co.getAttributeId("properties");
					DataObject props = DataObject.createForFirstLevelAttribute(d, propsId, this, 1);
					if (props.isPresent()) {
						int n = props.getArraySize();
						for (int i = 0; i < n; i++) {
							DataObject prop = props.getArrayValue(i);
							ClassObject pco = prop.getClassObject();
							String propertyName 
								= prop.getString(pco.getAttributeId("name"));
							if (propertyName.equals("date")) {
								String time = prop.getString(pco.getAttributeId("value"));
							} else if (propertyName.equals("_dsver_")) {
								String value = prop.getString(pco.getAttributeId("value"));
								version = Integer.parseInt(value);
							}
						}	
					}
					if (co.nAttributes() > propsId + 5) {
						DataObject bounds = readAttribute(d, co, "bounds");
						int[] ndata = (int[]) bounds.getArrayData();
						int nstart = bounds.getArrayStart();
						int size = bounds.getArraySize();
						GeoCluster root = (GeoCluster) dataset.rootCluster_;
						// Only the first two dimensions are filled. The array holds all lower
						// coordinates first, then all upper coordinates from size/2.
						root.lowerBounds[0] = ndata[nstart];
						root.lowerBounds[1] = ndata[nstart + 1];
						root.upperBounds[0] = ndata[nstart + size/2];
						root.upperBounds[1] = ndata[nstart + size/2 + 1];
					}
				}
				dataset.setParameters(dimension, level, res, ratio, srs, version);
							
				// Default every class to the dataset's maximum level
				for (int i = 0; i < dataset.classObjects.size(); i++) {
					ClassObject co2 = (ClassObject) dataset.classObjects.get(i);
					// Defaults every class to the dataset maximum level. The spatialClasses list
					// below then overrides the classes it names.
					co2.flags = (short) dataset.getMaxLevel();
				}
				DataObject spatialClasses 
				= DataObject.createForFirstLevelAttribute(d, p, this, 1);
				for (int i = 0; i < spatialClasses.getArraySize(); i++) {
					DataObject cd = spatialClasses.getArrayValue(i);
					ClassObject co2 = dataset.classObjectById(cd.getSubobject("classId").getShort());
					co2.flags = (short) cd.getSubobject("maxLevel").getByte();
				}
				
				// Now we don't need the data anymore.
				d.columns = null;
			}
		} else {
			// Info items of a simple dataset: bounds, then optional resolution and version
			int[] info = (int[]) d.columns[0];
			// Items 0 to 3 are bounds, ordered minx, maxx, miny, maxy. Items 5 to 8 add resolution
			// and item 9 adds version.
			if (d.sizes[0] < 5) {
				throw new RaveException("Data format error, missing dataset info items.");
			}
			GeoCluster root = (GeoCluster) dataset.rootCluster_;
			root.lowerBounds[0] = info[0];
			root.lowerBounds[1] = info[2];
			root.upperBounds[0] = info[1];
			root.upperBounds[1] = info[3];
			Integer.toString(info[4]);
			if (d.sizes[0] >= 9) {
				int[] res = new int[2];
				int[] ratio = new int[2];
				res[0] = info[5];
				res[1] = info[6];
				ratio[0] = info[7];
				ratio[1] = info[8];
				int version = 0;
				if (d.sizes[0] > 9) {
					version = info[9];
				}
				dataset.setParameters(2, 0, res, ratio, "", version);
			}
			d.columns = null;
		}
	}
	
	private DataObject readAttribute(DataTable d, ClassObject co, String name) {
		short id = co.getAttributeId(name);
		return DataObject.createForFirstLevelAttribute(d, id, this, 1);
	}
	
	@Override
 	void finishLoad() {
		// The levels and bounds of the children are in the SubtileInfo table
		ClassObject subtileInfo = dataset.findClassObject("SubtileInfo");
		subtileTable = subtileInfo == null ? null : findRow(subtileInfo.getId());
		if (dataset.isSimpleDataset() && level == 0) {
			// A simple dataset has no root level in its header. Any children give it level 99,
			// which is above any real level, so descent always proceeds.
			if (children.length > 0) level = 99; else level = 0;
		}
	}
	
 	/**
 	 * Reads the upper bounds of a child from the header.
 	 * @param info An array of size two.
 	 */
	protected final void readChildUpperBounds(int index, int[] info) {
		int h = subtileTable.getInt(index + 1, (short) 1);
		int maxx = subtileTable.getInt(h, (short) 2);
		int maxy = subtileTable.getInt(h, (short) 3);
		info[0] = maxx;
		info[1] = maxy;
	}
	
	/**
	 * Reads the lower bounds of a child from the header.
	 * @param info An array of size two.
	 */
	protected final void readChildLowerBounds(int index, int[] info) {
		int h = subtileTable.getInt(index + 1, (short) 1);
		// The child's bounds rows are paired: row h - 1 holds the lower corner and row h holds the
		// upper corner, in columns 2 and 3.
		int minx = subtileTable.getInt(h - 1, (short) 2);
		int miny = subtileTable.getInt(h - 1, (short) 3);
		info[0] = minx;
		info[1] = miny;
	}
	
	/**
	 * Read the level of given child from the header.
	 */
	private final int readChildLevel(int index) {
		return subtileTable.getByte(index + 1, (short) 4);
	}
	
	public final int getChildLevel(int index) {
		if (hasHeader())
			return subtileTable.getByte(index + 1, (short) 4);
		else
			return level - 1;
	}
	
	private boolean hasHeader() {
		return subtileTable != null && subtileTable.columnCount() > 4;
	}
	
	
	public final int getDimension() {
		return lowerBounds.length;
	}
	
	/**
	 * Finds the descendant with the given depth, loading children
	 * as needed and descending at most k levels.
	 */
	public final GeoCluster findById(int targetLevel, int k) {
		if (targetLevel == depth) return this;
		// k limits the recursion depth. Each step down loads children synchronously and may block.
		if (k == 0) return null;
		int n = children.length;
		for (short i = 0; i < n; i++)
			if (getAddress(i) == targetLevel)
				return getOrLoadChild(i);
		int current = getDepth();
		for (short i = 0; i < n; i++) {
			if (getAddress(i) == current) {
				GeoCluster child = getOrLoadChild(i);
				if (child == null) continue;
				GeoCluster result = child.findById(targetLevel, k - 1);
				if (result != null) return result;
			}
		}
		return null;
	}
	
	/**
	 * Finds the descendant with the given depth without waiting for
	 * children to load; missing children are requested and skipped.
	 * @param lower lower left corner of the requested region
	 */
	public final GeoCluster findInRegion(int level, int n, int[] lower) {
		if (level == depth) return this;
		int nchind = children.length;
		for (short i = 0; i < nchind; i++) {
			if (getAddress(i) == level)
				return tryGetChild(i);
		}
		if (n == 0) return null;
		int current = getDepth();
		// By recursion
		for (short i = 0; i < nchind; i++) {
			if (getAddress(i) == current) {
				// A null lower skips the region test and searches all children at the current
				// level.
				if (lower == null || intersects(lower, lower, i)) {
					GeoCluster child = tryGetChild(i);
					if (child != null) {
						GeoCluster result = child.findInRegion(level, n - 1, lower);
						if (result != null) return result;
					}
				}
			}
		}
		return null;
	}
	
	private boolean collectIntersecting(
			int minlevel, int[] lower, int[] upper, ObjectArray result) {
 		if (level <= minlevel) return true;
		boolean complete = true;
		boolean stripped =  ! hasHeader();
		for (short i = 0; i < children.length; i++) {
			// Only children that are not loaded, intersect the region and reach down to minlevel
			// are requested. Any request makes the result incomplete.
			if (children[i] == null && (stripped || readChildLevel(i) >= minlevel)) {
				if (intersects(lower, upper, i)) {
					ClusterLoadRequest r = new ClusterLoadRequest(this, 
							getAddress(i), getSize(i), i);
					result.add(r);
					complete = false;
				}							
			}
		}
		int hilevel;
		// Stripped clusters take their children as one level lower, so recursion needs one level
		// less of headroom.
		if (stripped) hilevel = level - 1; else hilevel = level;
		if (minlevel < hilevel) {
			for (int i = 0; i < children.length; i++) {
				// The header column 0 gives one past the slot in children where child i is stored,
				// so the child array slot can differ from the header row index i.
				short lastChild = (short) (subtileTable.getInt(i + 1, (short) 0) - 1);
				if (stripped || readChildLevel(i) >= minlevel) {
					if (children[lastChild] != null && intersects(lower, upper, i))
						complete = ((GeoCluster) children[lastChild]).collectIntersecting(
								minlevel, lower, upper, result) && complete;
				}
			}
		}
		return complete;
	}

	
	public final int[] getUpperBounds() {
		return upperBounds;
	}
	
	public final int[] getLowerBounds() {
		return lowerBounds;
	}

	
	private GeoCluster getOrLoadChild(short localIndex) {
		if (children[localIndex] == null) {
			short[] childs = new short[1];
			childs[0] = localIndex;
			int childLevel;
			if (hasHeader()) {
				childLevel = readChildLevel(localIndex);
			} else {
				childLevel = level - 1;
			}
			loadChildren(childs, childLevel, null);
		}
		// Wait until the loader has delivered the child, for at most 20 s
		for (int waited = 0; children[localIndex] == null; waited += 50) {
			if (waited > 20000)
				return null;
			try {
				Thread.sleep(50);
			} catch (Exception ex) {}
			// The loader is always polled while holding the dataset lock, as every other caller
			// here does, so children are attached under that lock.
			synchronized (dataset) {
				dataset.loader.poll(dataset);
			}
		}
			
		return (GeoCluster) children[localIndex];
	}
	
	private GeoCluster tryGetChild(short localIndex) {
		GeoCluster result = (GeoCluster) children[localIndex];
		if (result == null) {
			synchronized (dataset) {
				dataset.loader.poll(dataset);
			}
			result = (GeoCluster) children[localIndex];
			if (result == null) {
				int cl;
				if (hasHeader()) {
					cl = readChildLevel(localIndex);
				} else {
					cl = level - 1;
				}
				// A child is never requested at its parent's own level.
				if (cl == level)
					cl--;
				loadChildren(new short[] {localIndex}, cl, null);
				return null;
			}
		}
		return result;
	}
	
	public final GeoCluster resolveMajorId(int majorId) throws RaveException {
		GeoCluster node = this;
		while (majorId != 0) {
			// Decodes one child index per loop step in mixed radix, base children.length + 1,
			// least significant digit first. A digit of 0 is invalid, so child i is encoded as i +
			// 1. Example: with 3 children at every node, majorId 6 gives 6 % 4 - 1 = 1 (child 1),
			// then 6 / 4 = 1 gives 1 % 4 - 1 = 0 (child 0), then 0 ends the loop.
			int i = (short) ((majorId % (node.children.length + 1)) - 1);
			if (majorId < 0 || i < 0) throw new RaveException("Invalid major id.");
			GeoCluster next = node.getOrLoadChild((short) i);
			if (next == null) throw new RaveException("Cluster could not be loaded.");
			majorId /= node.children.length + 1;
			node = next;
		}
		return node;
	}
	
	public final GeoCluster resolveIdNoLoad(int majorId) throws RaveException {
		GeoCluster node = this;
		while (majorId != 0) {
			// Same decoding as resolveMajorId, but a child that is not yet loaded is requested and
			// makes the whole lookup return null instead of blocking.
			short i = (short) ((majorId % (node.children.length + 1)) - 1);
			if (majorId < 0 || i < 0) throw new RaveException("Invalid major id.");
			GeoCluster next = node.tryGetChild(i);
			if (next == null) return null;
			majorId /= node.children.length + 1;
			node = next;
		}
		return node;
	}
	
	/**
	 * Collects the loaded clusters of the region that hold data into out,
	 * grouped by level, and stores the loaded share in percent in progress[0].
	 */
	public void loadInRegion(ObjectArray out,
			int level, int[] lower, int[] upper, int minres, ClusterCache cache,
			int[] progress) {
		if (level <= this.level) {
			synchronized (dataset) {
				dataset.loader.poll(dataset);
				progress[0] = 100;
				int total = countInRegion(out, level, lower, upper, cache);				
				int nAlready = out.size();
				// The share of loaded clusters among all known ones, where total is an estimate of
				// those still missing. Example: 3 already collected and an estimate of 9 missing
				// gives 100 * 3 / 12 = 25.
				progress[0] = total == 0 ? 100 : (100 * nAlready / (total + nAlready));
			}
			if (out.size() > 1) {
				// Group the clusters by level, lowest first.
				int lmax = 0;
				int lmin = 31;
				int n = out.size();
				for (int i = 0; i < n; i++) {
					GeoCluster r = (GeoCluster) out.get(i);
					int lr = r.level;
					// Levels of 31 or more are left out of lmax, so a level-99 marker from
					// finishLoad does not stretch the grouping loop.
					if (lr < 31 && lr > lmax) lmax = lr;
					if (lr < lmin) lmin = lr;
				}
				if (lmax > lmin) {
					int i1 = 0;
					// A stable partition per level: the clusters of level l are swapped to the
					// front of the unsorted tail, and i1 marks where the next level starts.
					// Clusters at levels above lmax stay at the end.
					for (int l = lmin; l <= lmax; l++) {
						int i0 = i1;
						int n0 = out.size();
						for (int i = i0; i < n0; i++) {
							GeoCluster r = (GeoCluster) out.get(i);
							if (r.level == l) {
								Object temp = out.get(i0);
								out.set(i0, out.get(i));
								out.set(i, temp);
								i0++;
							}
						}
						i1 = i0;
					}
				}
			}
		}		
	}


	

  
  
  private int countInRegion(ObjectArray result, 
	  int reqlevel, int[] lower, int[] upper, ClusterCache cache) {
	  GeoCluster cluster = this;
	  int selflevel = cluster.level;
	  int count = 0;
	  /* Does this cluster hold data rows? */
	  boolean data = false;
	  for (int i = 0; i < cluster.rows.length; i++) {
		  if (cluster.rows[i].classObject.getId() >= dataset.classIdOffset + 1) {
			  data = true;
			  break;
		  }
	  }
	  if (data) {
		  result.add(cluster);
	  }
	  /* Descend into intersecting children down to the requested level. */ 
	  if (selflevel > reqlevel) {
		  int nchind = cluster.children.length;
		  for (int i = 0; i < nchind; i++) {
			  int lastChild = cluster.subtileTable.getInt(i + 1, (short) 0) - 1;
			  int childlevel = cluster.getChildLevel(i);
			  GeoCluster child = (GeoCluster) cluster.children[(short) lastChild];
			  if (childlevel >= reqlevel) {
				  if (intersects(lower, upper, i)) {
					  if (child != null) {
						  count += child.countInRegion(result,
								  reqlevel, lower, upper, cache);
					  } else {
						  // estimate of the clusters still to be loaded
						  count += (1 << ((selflevel - 1) - reqlevel));
					  }
				  }
			  }
		  }
	  }
	  cluster.cacheNode = cache.remove(cluster.cacheNode);
	  return count;
  }
  			
	/**
	 * Collects the unloaded children that intersect with the specified
	 * bounds down to the given level and requests their loading.
	 * Returns <val>true</val> if nothing was missing.
	 */
	public final boolean collectAndLoad(int level, int[] lower, int[] upper, LoadJob job) {
		ObjectArray result = new ObjectArray();
		synchronized (dataset) {
			dataset.loader.poll(dataset);
			boolean complete = collectIntersecting(level, lower, upper, result);
			dataset.loader.request(result, level, lower, upper, job);
			return complete;
		}
	}
	
	
	private void loadChildren(short[] childs, int level, LoadJob job) {
		ObjectArray lrequests = new ObjectArray();
		synchronized (dataset) {
			dataset.loader.poll(dataset);
			GeoCluster r = GeoCluster.this;
			for (int i = 0; i < childs.length; i++) {
				short c = childs[i];
				if (r.children[c] == null) {
					lrequests.add(new ClusterLoadRequest(GeoCluster.this, 
							getAddress(childs[i]), getSize(childs[i]), childs[i]));
				}
			}
			if (lrequests.size() > 0) {
				int[] dummy = new int[] {0,0};
				dataset.loader.request(lrequests, level, dummy, dummy, null);
			}
		}
	}
	
	
	/**
	 * Creates the child cluster with the given local index.
	 */
	@Override
	DatasetCluster newChild(short localIndex) {
		GeoCluster child = this instanceof ClassCluster ? new ClassCluster(dataset, (ClassCluster) this, localIndex)
				: new GeoCluster(dataset, this, localIndex);
		// Only a child at the parent's depth takes its offset and stride from the parent's child
		// bounds.
		child.depth = getAddress(localIndex);
		if (child.depth == depth) {
			int[] cstride = computeRange(localIndex);
			child.firstOffset = cstride[0];
			child.stride = cstride[1];
		}
		// Read the child's level
		if (hasHeader()) {
			child.level = readChildLevel(localIndex);
		} else {
			// Here the child keeps the parent's level, unlike getChildLevel, which uses level - 1.
			child.level = level;
		}
		readChildLowerBounds(localIndex, child.lowerBounds);
		readChildUpperBounds(localIndex, child.upperBounds);
		return child;
	}
	
    /**
     * @param lower1 Lower left coordinate. Must be allocated.
     * @param upper1 Upper right coordinate. Allocated
     * @param i a child's local index
     */
	protected final boolean intersects(int[] lower1, int[] upper1, int i) {
		int h = subtileTable.getInt(i + 1, (short) 1);
		int minx2 = subtileTable.getInt(h - 1, (short) 2);
		int miny2 = subtileTable.getInt(h - 1, (short) 3);
		int maxx2 = subtileTable.getInt(h, (short) 2);
		int maxy2 = subtileTable.getInt(h, (short) 3);

		// Uses half-open comparisons: the child's max must exceed the query's lower corner, while
		// its min may equal the query's upper corner.
		return (minx2 <= upper1[0] && maxx2 > lower1[0]
				&& miny2 <= upper1[1] && maxy2 > lower1[1]);
	}

}
