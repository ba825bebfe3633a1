/*
 * Adds connector information to objects read from a cluster level. On construction and on
 * reinitialize, the source is read as a ClusterLevelIterator, each of its clusters becomes a shape
 * in the connection table, and edges are built between them. The class base type and whether the
 * level is fully loaded are recorded at that time. next passes source objects through or,
 * depending on the base type, keeps only objects for which the table finds a path, and attaches a
 * connector set when more than one path or node comes back. getObject applies the same base-type
 * rules to a single object looked up by id, but throws where next would skip.
 */
package prirotor;

import prirotor.misc.ObjectArray;
import prirotor.server.impl.DatasetCluster;
import prirotor.server.impl.ClusterLevelIterator;
import prirotor.server.impl.ClassCluster;
import prirotor.server.impl.CompressedGeometry;
import prirotor.server.impl.ConnectionBuffer;
import prirotor.server.impl.DataTable;
import prirotor.server.impl.MeshBuilder;
import prirotor.server.impl.ObjectArrayRef;
import prirotor.server.impl.ObjectConnectorSet;

/** This class operates on a cluster pyramid, and adds connector information.
 */
public final class Connector extends Filter {
	/**
	 * One shape per source cluster, filled by rebuild; getObject searches its shapes to find the
	 * tile for an id.
	 */
	public final MeshBuilder connectionTable = new MeshBuilder();
	/**
	 * Scratch buffer passed to every path search in next; it is cleared by rebuild and reset.
	 */
	private final ConnectionBuffer tempBuffer = new ConnectionBuffer();
	public final ConnectionBuffer visited = new ConnectionBuffer();
	/**
	 * Selects the branch in next and getObject; only the values 1 to 6 are handled.
	 */
	private int baseType;
	/**
	 * Recorded once per rebuild; while false, next passes objects through unchanged and getObject
	 * throws.
	 */
	private boolean levelComplete;
	
	public Connector(GeoIterator i) {
		super(i);
		// The table is built here so that it is ready before the first call to next.
		rebuild();
	}
	
	
	@Override
	public final void reinitialize() throws RaveException {
		super.reinitialize();
		// Rebuilt after the superclass reinitializes, so that the table reflects the current
		// source.
		rebuild();
	}
	
	private void rebuild() {
		ClusterLevelIterator ci;
		// A non-null source that is not a ClusterLevelIterator fails the cast; a null source
		// leaves the table and flags unchanged.
		if ((ci = (ClusterLevelIterator) getSource()) == null)
			return;
		
		tempBuffer.clear();
		visited.clear();
		// clear and initialize the grid
		final ObjectArray clusters = ci.clusters;
		// The three arrays are truncated before shapes are added again, so shapes from an earlier
		// build do not stay in the table.
		connectionTable.shapes.setSize(0, true);
		connectionTable.edges.setSize(0, true);
		connectionTable.conflicts.setSize(0, true);
		connectionTable.attributeId = getClassObject().getId();
		final int[] minBounds = ci.minBounds;
		final int[] maxBounds = ci.maxBounds;
		// Only the first two coordinates of the bounds are copied into the table's scale.
		connectionTable.scaleMin[0] = minBounds[0];
		connectionTable.scaleMin[1] = minBounds[1];
		connectionTable.scaleMax[0] = maxBounds[0];
		connectionTable.scaleMax[1] = maxBounds[1];
		for (int i = 0; i < clusters.size(); i++)
			connectionTable.addShape((ClassCluster) clusters.get(i));
		// Edges are built only after every cluster has been added as a shape.
		connectionTable.buildEdges();
		baseType = getClassObject().getBaseType();
		levelComplete = getSource().isLevelCompletelyLoaded();
	}
	

	@Override
	public final boolean next(final GeoObject object) throws RaveException {
		if (!levelComplete) {
			return getSource().next(object);
		}
		
		switch (baseType) {
		case 1:
		case 4:
			return getSource().next(object);
		
		case 2: {
			// If there's only one item in each list then don't add subobjects:
			final ObjectArray paths = new ObjectArray();
			// Objects with no path are skipped and the next one is read; false means the source is
			// exhausted.
			while (getSource().next(object)) {
				if (connectionTable.findPath(toEntity(object), DatasetCluster.keyValue(object.getId()), paths, tempBuffer)) {
					// A single path gives no connector set, but the object is still returned.
					if (paths.size() > 1)
						object.setConnectorSet(new ObjectConnectorSet(this, toEntity(object), object.getRow(), paths));
					return true;
				}
			}
			return false;
		}
		case 3: {
			final ObjectArray paths = new ObjectArray();
			final ObjectArray vertexArray = new ObjectArray();
			while (getSource().next(object)) {
				if (connectionTable.findPaths(toEntity(object), DatasetCluster.keyValue(object.getId()), paths, vertexArray, tempBuffer)) {
					if (vertexArray.size() > 1)
						object.setConnectorSet(new ObjectConnectorSet(this, toEntity(object), object.getRow(), paths));
					return true;
				}
			}
			return false;
		}
		case 5: {
			final ObjectArray paths = new ObjectArray();
			while (getSource().next(object)) {
				// The int of the first subobject is used as the node id, and zero means the object
				// is skipped.
				final DataObject subobject = object.getSubobject(0);
				// If there's only one item in each list then don't add subobjects:
				final int nodeId;
				if ((nodeId = subobject.getInt()) != 0) {
					if (connectionTable.findPath(toEntity(object), nodeId, paths, tempBuffer)) {
						if (paths.size() > 1) {
							object.setConnectorSet(new ObjectConnectorSet(this, toEntity(object), object.getRow(), paths));
						}
						return true;
					}
				}
			}
			return false;
		}
		case 6: {
			boolean breakFlag = false;
			final ObjectArray paths = new ObjectArray();
			final ObjectArray nodes = new ObjectArray();
			while (getSource().next(object)) {
				final DataObject subobject = object.getSubobject(0);
				// An empty subobject array is skipped; otherwise element 0 holds the node id.
				if (subobject.getArraySize() != 0) {
					// If there's only one item in each list then don't add subobjects:
					final int nodeId;
					if ((nodeId = subobject.getArrayValue(0).getInt()) != 0) {
						// Cleared before each search, so each result holds only the current
						// object's paths and nodes.
						paths.clear();
						nodes.clear();
						if (connectionTable.findPaths(toEntity(object), nodeId, paths, nodes, tempBuffer)) {
							if (nodes.size() > 1)
								object.setConnectorSet(new ObjectArrayRef(this, toEntity(object), object.getRow(), paths, nodes));
							breakFlag = true;
							break;
						}
					}
				}
			}
			return breakFlag;
		}
		// Any other base type throws an Error here, while getObject throws a RaveException
		// instead.
		default: throw new Error("Unsupported baseType in Connector");
		}
	}
	
	
	private static final ClassCluster toEntity(final GeoObject object) {
		return ((ClassCluster) object.cluster);
	}
	
	/** Creates an object for an object ID. */
	public final GeoObject getObject(final long id) throws RaveException {
		// This local buffer hides the field, so lookups by id leave the scratch state used by next
		// untouched.
		final ConnectionBuffer tempBuffer = new ConnectionBuffer();
		
		final short attributeId = getClassObject().getId();
		final int tileRow = DatasetCluster.keyOffset(id);
		final int tileColumn = DatasetCluster.keyIndex(id);
		DatasetCluster cluster = null;
		// Linear scan over the table's shapes, comparing each shape's key with the tile key built
		// from column, row and 0.
		for (int i = 0; i < connectionTable.shapes.size(); i++) {
			final DatasetCluster mesh = (DatasetCluster) connectionTable.shapes.get(i);
			if (mesh.getKey() == DatasetCluster.makeKey(tileColumn, tileRow, 0)) {
				cluster = mesh;
				break;
			}
		}
		if (cluster == null)
			throw new RaveException("Internal, tile not found in connector.");
		
		final DataTable table;
		table = cluster.findRow(attributeId);
		final GeoObject object = new CompressedGeometry();
		final DataObject data = DataObject.create(table, cluster, DatasetCluster.keyValue(id));
		object.initialize(data);
		
		// The object is built before this check, so an incomplete level still needs the tile to
		// exist.
		if (!levelComplete)
			throw new RaveException("Level is incomplete (Connector)");
		switch (baseType) {
		case 1:
		case 4:
			return object;
		
		case 2: {
			// If there's only one item in each list then don't add subobjects:
			final ObjectArray paths = new ObjectArray();
			if (connectionTable.findPath(toEntity(object), DatasetCluster.keyValue(object.getId()), paths, tempBuffer)) {
				if (paths.size() > 1)
					object.setConnectorSet(new ObjectConnectorSet(this, toEntity(object), object.getRow(), paths));
			} else
				throw new RaveException("Object not found (Connector)");
			// Unlike next, a missing path is an error here, because the caller asked for this id.
			break;
		}
		case 3: {
			final ObjectArray paths = new ObjectArray();
			final ObjectArray vertexArray = new ObjectArray();
			if (connectionTable.findPaths(toEntity(object), DatasetCluster.keyValue(object.getId()), paths, vertexArray, tempBuffer)) {
				if (vertexArray.size() > 1)
					object.setConnectorSet(new ObjectConnectorSet(this, toEntity(object), object.getRow(), paths));
				return object;
			} else
				throw new RaveException("Object not found (Connector)");
		}
		case 5: {
			final ObjectArray paths = new ObjectArray();
			final DataObject subobject = object.getSubobject(0);
			// If there's only one item in each list then don't add subobjects:
			final int nodeId = subobject.getInt();
			if (connectionTable.findPath(toEntity(object), nodeId, paths, tempBuffer)) {
				if (paths.size() > 1) {
					object.setConnectorSet(new ObjectConnectorSet(this, toEntity(object), object.getRow(), paths));
				}
			} else
				throw new RaveException("Object not found (Connector)");
			break;
		}
		case 6: {
			final ObjectArray paths = new ObjectArray();
			final ObjectArray nodes = new ObjectArray();
			final DataObject subobject = object.getSubobject(0);
			// If there's only one item in each list then don't add subobjects:
			final int nodeId = subobject.getArrayValue(0).getInt();
			paths.clear();
			nodes.clear();
			if (connectionTable.findPaths(toEntity(object), nodeId, paths, nodes, tempBuffer)) {
				if (nodes.size() > 1)
					object.setConnectorSet(new ObjectArrayRef(this, toEntity(object), object.getRow(), paths, nodes));
			} else
				throw new RaveException("Object not found (Connector)");
			break;
		}
		default: throw new RaveException("Unsupported baseType in Connector");
		}
		return object;
	}
	
	
	@Override
	public final void reset() {
		super.reset();
		// Only the scratch buffers are cleared; the connection table stays built until
		// reinitialize.
		tempBuffer.clear();
		visited.clear();
	}
	
}
