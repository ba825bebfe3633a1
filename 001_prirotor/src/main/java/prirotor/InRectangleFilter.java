package prirotor;

/**
 * Passes the objects whose bounding box meets a rectangle, borders included. With the limit set,
 * only the first such object is passed.
 */
public final class InRectangleFilter extends Filter
{
	private final int[] min;
	private final int[] max;
	private final boolean limit;
	private final int[] objectMin = new int[2];
	private final int[] objectMax = new int[2];
	private boolean found = false;

	public InRectangleFilter(GeoIterator source, int minx, int miny, int maxx, int maxy, boolean limit)
	{
		super(source);
		this.min = new int[] {minx, miny};
		this.max = new int[] {maxx, maxy};
		this.limit = limit;
	}

	@Override
	public final boolean next(GeoObject object) throws RaveException
	{
		// With the limit set, nothing more is passed after the first hit until reset or
		// reinitialize.
		if (limit && found)
			return false;
		while (getSource().next(object)) {
			object.getBounds(objectMin, objectMax);
			// This is an overlap test with borders included: a box ending at x 10 meets a
			// rectangle starting at x 10.
			if (objectMin[0] <= max[0] && objectMax[0] >= min[0] && objectMin[1] <= max[1] && objectMax[1] >= min[1]) {
				found = true;
				return true;
			}
		}
		return false;
	}

	@Override
	public final void reset()
	{
		super.reset();
		// Clearing found lets a limited filter pass one object again.
		found = false;
	}

	@Override
	public final void reinitialize() throws RaveException
	{
		super.reinitialize();
		found = false;
	}
}
