package prirotor;

/**
 * Goes through the objects of one class of a dataset, such as those of a region at a level.
 */
public abstract class GeoIterator
{
	/** Binds target to the next object; false when there are no more. */
	public abstract boolean next(GeoObject target) throws RaveException;

	/** A new object that {@link #next} can bind. */
	public abstract GeoObject createGeoObject();

	public abstract ClassObject getClassObject();

	public abstract GeoDataset getDataset();

	/** The level of the objects. */
	public abstract int getLevel();

	/** Starts again with the first object. */
	public abstract void reset();

	/** True when all data of the region and level was loaded when the iterator was made. */
	public abstract boolean isLevelCompletelyLoaded();

	/**
	 * True when the iterator holds all objects it will ever hold for the level asked for, so no
	 * newer iterator needs to be fetched.
	 */
	public boolean isFinal(int level)
	{
		// By default this ignores the level asked for; subclasses that know better override it.
		return isLevelCompletelyLoaded();
	}
}
