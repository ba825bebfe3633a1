package prirotor;

/**
 * An iterator that passes on the objects of a source iterator, or some of them. Filters are
 * chained: the source of a filter may be another filter.
 */
public abstract class Filter extends GeoIterator
{
	private GeoIterator source;

	protected Filter(GeoIterator source)
	{
		this.source = source;
	}

	public final GeoIterator getSource()
	{
		return source;
	}

	/** Sets the source; call {@link #reinitialize()} before use. */
	public void setSource(GeoIterator source)
	{
		this.source = source;
	}

	/**
	 * Prepares the filter for a new source; the filters down the chain are prepared first.
	 */
	public void reinitialize() throws RaveException
	{
		// The recursion prepares the deepest source first, so each filter sees a prepared source.
		if (source instanceof Filter)
			((Filter) source).reinitialize();
	}

	@Override
	public void reset()
	{
		// Only reset tolerates a missing source; the other delegates need it set.
		if (source != null)
			source.reset();
	}

	@Override
	public GeoObject createGeoObject()
	{
		// A filter keeps the class, dataset and level of its source, so objects made here fit it.
		return source.createGeoObject();
	}

	@Override
	public ClassObject getClassObject()
	{
		return source.getClassObject();
	}

	@Override
	public GeoDataset getDataset()
	{
		return source.getDataset();
	}

	@Override
	public int getLevel()
	{
		return source.getLevel();
	}

	@Override
	public boolean isLevelCompletelyLoaded()
	{
		return source.isLevelCompletelyLoaded();
	}

	@Override
	public boolean isFinal(int level)
	{
		return source.isFinal(level);
	}
}
