package prirotor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Passes each object of the source once, and only when it occurs between minRefs and maxRefs
 * times in the source; behind a RefToFilter this counts how many objects refer to each object.
 * The source is read in full on the first call of next.
 */
public final class UniqueFilter extends Filter
{
	private final int minRefs;
	private final int maxRefs;

	private GeoObject[] objects;
	private int position;

	public UniqueFilter(GeoIterator source, int minRefs, int maxRefs)
	{
		super(source);
		this.minRefs = minRefs;
		this.maxRefs = maxRefs;
	}

	private void collect() throws RaveException
	{
		// LinkedHashMap keeps the source order of each object's first occurrence.
		Map<Long, GeoObject> first = new LinkedHashMap<Long, GeoObject>();
		Map<Long, Integer> counts = new LinkedHashMap<Long, Integer>();
		GeoObject o = getSource().createGeoObject();
		while (getSource().next(o)) {
			Long id = Long.valueOf(o.getId());
			Integer n = counts.get(id);
			counts.put(id, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
			if (n == null) {
				first.put(id, o);
				// The source fills the object it is given, so a new one is needed only after one
				// is kept; duplicates reuse the same object.
				o = getSource().createGeoObject();
			}
		}
		int k = 0;
		// Sized for every distinct object, then cut down to the k that pass.
		GeoObject[] passed = new GeoObject[first.size()];
		for (Map.Entry<Long, GeoObject> e : first.entrySet()) {
			int n = counts.get(e.getKey()).intValue();
			if (n >= minRefs && n <= maxRefs)
				passed[k++] = e.getValue();
		}
		objects = new GeoObject[k];
		System.arraycopy(passed, 0, objects, 0, k);
		position = 0;
	}

	@Override
	public final boolean next(GeoObject object) throws RaveException
	{
		if (objects == null)
			collect();
		if (position >= objects.length)
			return false;
		object.initialize(objects[position++]);
		return true;
	}

	@Override
	public final void reset()
	{
		super.reset();
		// Dropping the list makes the next call of next read the source again.
		objects = null;
	}

	@Override
	public final void reinitialize() throws RaveException
	{
		super.reinitialize();
		objects = null;
	}
}
