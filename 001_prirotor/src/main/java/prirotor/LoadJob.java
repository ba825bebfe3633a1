package prirotor;

/**
 * A request for the data of a region down to a level. The loader keeps the region and the level
 * of the request here, counts the clusters still to come in <code>pending</code> and calls
 * {@link #callback()} each time that count drops.
 */
public class LoadJob
{
	/** The level the data is requested for. */
	public int level;

	/** Lower corner of the requested region, in dataset units. */
	public int[] minPoint;

	/** Upper corner of the requested region, in dataset units. */
	public int[] maxPoint;

	/** Number of clusters of this job that are not loaded yet. */
	public short pending;

	/**
	 * Called by the loader when more of the job's data has arrived. Does nothing here; subclasses
	 * repaint or wake a waiting thread.
	 */
	public void callback()
	{
	}

	public final int getLevel()
	{
		return level;
	}

	/**
	 * Returns the job's own array, so changes to it change the request.
	 */
	public final int[] getMinPoint()
	{
		return minPoint;
	}

	public final int[] getMaxPoint()
	{
		return maxPoint;
	}
}
