package prirotor;

import prirotor.misc.PointFunctions;

/**
 * Passes the objects that lie within a radius of a point: points and lines that come that close,
 * and polygons that contain the point or whose border comes that close.
 */
public final class Picker extends Filter
{
	private final int[] point;
	private final int radius;
	private final PointArray line = new PointArray();
	private final IntArray parts = new IntArray();
	private final int[] min = new int[2];
	private final int[] max = new int[2];

	public Picker(GeoIterator source, int[] point, int radius)
	{
		super(source);
		this.point = point;
		this.radius = radius;
	}

	@Override
	public final boolean next(GeoObject object) throws RaveException
	{
		while (getSource().next(object)) {
			object.getBounds(min, max);
			// The box grown by the radius is a quick reject before the costlier geometry tests.
			if (min[0] > point[0] + radius || max[0] < point[0] - radius || min[1] > point[1] + radius
					|| max[1] < point[1] - radius)
				continue;
			if (hits(object))
				return true;
		}
		return false;
	}

	private boolean hits(GeoObject object)
	{
		int type = object.getClassObject().getBaseType();
		if (type == ClassObject.GEO_POLYGON_TYPE || type == ClassObject.GEO_SIMPLE_POLYGON_TYPE) {
			object.complexGeometry(line, parts);
			int start = 0;
			for (int i = 0; i < parts.size(); i++) {
				// Parts hold end indices, so each ring runs from the previous end; parts {5, 9}
				// means points 0 to 5, then 5 to 9.
				if (PointFunctions.ringContains(line, start, parts.get(i), point))
					return true;
				start = parts.get(i);
			}
		}
		// A polygon that does not contain the point may still be hit near its border.
		object.lineGeometry(line);
		int[] closest = new int[2];
		// Only the sign of the result matters; the closest point and the other outputs are thrown
		// away.
		return PointFunctions.closestPointOnLine(line, point, radius, closest, new int[1], new boolean[1]) >= 0;
	}
}
