package prirotor;

/**
 * A list of points with integer coordinates, stored interleaved: coordinate d of point i is
 * <code>data[i * stride + d]</code>, where the stride is the dimension.
 */
public final class PointArray
{
	/** The coordinates, point after point. */
	public int[] data;

	/** Number of coordinates of a point. */
	public int stride;

	/** Number of points in use. */
	public int pointCount;

	/** An empty two-dimensional array. */
	public PointArray()
	{
		this(2, 0);
	}

	/**
	 * @param dimension number of coordinates of a point
	 * @param size number of points, all at the origin
	 */
	public PointArray(int dimension, int size)
	{
		stride = dimension;
		pointCount = size;
		// Room for at least four points, so the first appends need no new array; for example
		// dimension 2 and size 0 give 8 ints.
		data = new int[Math.max(size, 4) * dimension];
	}

	public final int size()
	{
		return pointCount;
	}

	public final int getDimension()
	{
		return stride;
	}

	/** Changes the dimension; the points are dropped. */
	public final void setDimension(int dimension)
	{
		if (dimension != stride) {
			stride = dimension;
			pointCount = 0;
			data = new int[4 * dimension];
		}
	}

	/** Sets the number of points, keeping the first ones; new points are at the origin. */
	public final void resize(int size)
	{
		// After a shrink, slots past pointCount still hold old coordinates, so points grown back
		// within the capacity are zeroed below.
		if (size * stride > data.length) {
			// Growing at least doubles the array, so n appends copy O(n) values in total; for
			// example 8 full ints and one more 2-D point give 16.
			int[] grown = new int[Math.max(size * stride, data.length * 2)];
			// Only the points in use are copied; the rest of the new array is zero, so new points
			// start at the origin.
			System.arraycopy(data, 0, grown, 0, pointCount * stride);
			data = grown;
		}
		else if (size > pointCount)
			java.util.Arrays.fill(data, pointCount * stride, size * stride, 0);
		pointCount = size;
	}

	public final int getX(int i)
	{
		return data[i * stride];
	}

	public final int getY(int i)
	{
		return data[i * stride + 1];
	}

	public final void setX(int i, int x)
	{
		data[i * stride] = x;
	}

	public final void setY(int i, int y)
	{
		data[i * stride + 1] = y;
	}

	/** Returns coordinate d of point i. */
	public final int get(int d, int i)
	{
		return data[i * stride + d];
	}

	/** Copies point i into target and returns target. */
	public final int[] get(int i, int[] target)
	{
		System.arraycopy(data, i * stride, target, 0, stride);
		return target;
	}

	/** Sets coordinate d of point i. */
	public final void set(int i, short d, int value)
	{
		data[i * stride + d] = value;
	}

	/** Sets point i from the coordinates in point. */
	public final void set(int i, int[] point)
	{
		System.arraycopy(point, 0, data, i * stride, stride);
	}

	/** Appends a point at the origin. */
	public final void addPoint()
	{
		resize(pointCount + 1);
	}

	/** Appends a point with the given x and y. */
	public final void add(int x, int y)
	{
		resize(pointCount + 1);
		// resize has already raised pointCount, so the new point is at pointCount - 1.
		setX(pointCount - 1, x);
		setY(pointCount - 1, y);
	}

	/** Appends a point. */
	public final void add(int[] point)
	{
		resize(pointCount + 1);
		set(pointCount - 1, point);
	}

	/**
	 * Computes the bounding box of the points into min and max. Both are left as they are when
	 * there are no points.
	 */
	public final void computeBounds(int[] min, int[] max)
	{
		if (pointCount == 0)
			return;
		// Dimensions past the length of min are skipped; max must be at least as long as min.
		for (int d = 0; d < stride && d < min.length; d++) {
			int lo = data[d];
			int hi = lo;
			for (int i = 1; i < pointCount; i++) {
				int v = data[i * stride + d];
				if (v < lo)
					lo = v;
				if (v > hi)
					hi = v;
			}
			min[d] = lo;
			max[d] = hi;
		}
	}
}
