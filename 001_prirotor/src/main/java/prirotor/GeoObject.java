package prirotor;

import prirotor.server.impl.ObjectConnectorSet;
import prirotor.server.impl.DataTable;

/**
 * An object of a dataset with a geometry: a row of a class table in a cluster. Iterators bind one
 * GeoObject to row after row.
 */
public abstract class GeoObject extends DataObject
{
	/** The geometry as one line (a single point for points). */
	public abstract void lineGeometry(PointArray line) throws RaveGeometryException;

	/** A representative point of the geometry. */
	public abstract void pointGeometry(int[] position) throws RaveGeometryException;

	/**
	 * The geometry as parts, such as the rings of a polygon: the points of all parts go to points,
	 * and the end index of each part in points goes to parts.
	 */
	public abstract void complexGeometry(PointArray points, IntArray parts) throws RaveGeometryException;

	/** The bounding box of the geometry. */
	public abstract void getBounds(int[] min, int[] max);

	/** True when the whole geometry of the object is loaded. */
	public boolean isComplete()
	{
		// Subclasses that load geometry in parts override this.
		return true;
	}

	/** Binds target to the coarser version of the object, if the dataset holds one. */
	public boolean getLowerResVersion(GeoObject target)
	{
		// By default there is no coarser version, and target is left unchanged.
		return false;
	}

	/** An iterator over the finer versions of the object, or null when there are none. */
	public GeoIterator getHigherResVersions() throws RaveException
	{
		return null;
	}

	/** The id of the object: cluster address and row, see DatasetCluster.makeKey. */
	public final long getId()
	{
		// Keys count from 1 while the index counts from 0, so entry 0 has key 1.
		return cluster.getKeyAt(index + 1);
	}

	/** The table the object is a row of. */
	public final DataTable getRow()
	{
		return table;
	}

	/** Attribute aid of the object. */
	public final DataObject getAttribute(short aid)
	{
		return getSubobject(aid);
	}

	/** Adds connection information. */
	public final void setConnectorSet(ObjectConnectorSet connectors)
	{
		// Subobjects copy the connectors when they are made, so ones taken earlier keep the old
		// set.
		this.connectors = connectors;
	}
}
