package prirotor.misc;

import prirotor.PointArray;

/**
 * Geometry helpers on integer points, point lists and rectangles.
 */
public final class PointFunctions
{
	private PointFunctions()
	{
	}

	/** The sum of two points. */
	public static int[] add(int[] a, int[] b)
	{
		// The result has a's length; b must be at least as long.
		int[] r = new int[a.length];
		for (int i = 0; i < r.length; i++)
			r[i] = a[i] + b[i];
		return r;
	}

	/** The point divided by a number. */
	public static int[] div(int[] a, int d)
	{
		int[] r = new int[a.length];
		for (int i = 0; i < r.length; i++)
			r[i] = a[i] / d;
		return r;
	}

	/** True when both points have the same coordinates. */
	public static boolean equals(int[] a, int[] b)
	{
		return java.util.Arrays.equals(a, b);
	}

	/** True when the rectangles (x0, y0)-(x1, y1) and (a0, b0)-(a1, b1) meet, borders included. */
	public static boolean overlap(int x0, int y0, int x1, int y1, int a0, int b0, int a1, int b1)
	{
		return Math.min(x0, x1) <= Math.max(a0, a1) && Math.max(x0, x1) >= Math.min(a0, a1)
				&& Math.min(y0, y1) <= Math.max(b0, b1) && Math.max(y0, y1) >= Math.min(b0, b1);
	}

	/**
	 * Finds the point of a line closest to p, if one lies within radius.
	 *
	 * @param line the points of the line (a single point is allowed)
	 * @param p the point
	 * @param radius the largest distance that counts
	 * @param closest receives the closest point
	 * @param position receives where the closest point lies along the line, as a fraction of its
	 *        length times 10000 (0 at the start, 10000 at the end)
	 * @param onSegment receives true when the closest point lies inside a segment, false when it is
	 *        one of the line's points
	 * @return the squared distance, or -1 when no point of the line lies within radius
	 */
	public static int closestPointOnLine(PointArray line, int[] p, int radius, int[] closest, int[] position,
			boolean[] onSegment)
	{
		int n = line.size();
		if (n == 0)
			return -1;
		double best = Double.MAX_VALUE;
		double bestAlong = 0;
		double total = 0;
		double px = p[0], py = p[1];
		for (int i = 0; i < n; i++) {
			double x0 = line.getX(i), y0 = line.getY(i);
			// The last point is paired with itself as a zero-length segment, which is what lets a
			// single-point line be measured.
			double x1 = i + 1 < n ? line.getX(i + 1) : x0, y1 = i + 1 < n ? line.getY(i + 1) : y0;
			double dx = x1 - x0, dy = y1 - y0;
			double len2 = dx * dx + dy * dy;
			// t is the projection of p onto the segment, clamped so the closest point stays
			// between its ends.
			double t = len2 == 0 ? 0 : ((px - x0) * dx + (py - y0) * dy) / len2;
			if (t < 0)
				t = 0;
			else if (t > 1)
				t = 1;
			double cx = x0 + t * dx, cy = y0 + t * dy;
			double d = (cx - px) * (cx - px) + (cy - py) * (cy - py);
			double len = Math.sqrt(len2);
			// Strictly smaller, so on a tie the earlier segment wins; a shared point is then
			// reported with t = 1 and onSegment false.
			if (d < best) {
				best = d;
				// Length walked along the line up to the closest point. With segments of length 3
				// and 4, the end of the first gives position 10000 * 3 / 7 = 4286.
				bestAlong = total + t * len;
				closest[0] = (int) Math.round(cx);
				closest[1] = (int) Math.round(cy);
				onSegment[0] = t > 0 && t < 1;
			}
			total += len;
			if (i + 1 >= n)
				break;
		}
		// The squared radius is computed in double so a large radius does not overflow int.
		// closest and onSegment may already be written when -1 is returned; position only on a
		// hit.
		if (best > (double) radius * radius)
			return -1;
		position[0] = total == 0 ? 0 : (int) Math.round(10000 * bestAlong / total);
		return best >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.round(best);
	}

	/** The smallest and largest of the coordinates: {min, max}. */
	private static int[] range(int[] coords)
	{
		// With no coordinates the range is {MAX_VALUE, MIN_VALUE}, which no segment meets.
		int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
		for (int i = 0; i < coords.length; i++) {
			min = Math.min(min, coords[i]);
			max = Math.max(max, coords[i]);
		}
		return new int[] {min, max};
	}

	/**
	 * True when a segment meets the rectangle [x0, x1] x [y0, y1].
	 */
	private static boolean segmentMeetsRectangle(double ax, double ay, double bx, double by, int x0, int x1, int y0,
			int y1)
	{
		// Clip the segment to the rectangle (Liang-Barsky)
		double t0 = 0, t1 = 1;
		double dx = bx - ax, dy = by - ay;
		// One entry per border: left, right, bottom, top. A segment parallel to a border (p 0) and
		// outside it (q below 0) misses; otherwise entering raises t0, leaving lowers t1, and the
		// segment misses once t0 passes t1.
		double[] p = {-dx, dx, -dy, dy};
		double[] q = {ax - x0, x1 - ax, ay - y0, y1 - ay};
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0)
					return false;
			} else {
				double r = q[i] / p[i];
				if (p[i] < 0) {
					if (r > t1)
						return false;
					if (r > t0)
						t0 = r;
				} else {
					if (r < t0)
						return false;
					if (r < t1)
						t1 = r;
				}
			}
		}
		return true;
	}

	/**
	 * True when a line meets the rectangle spanned by the given x and y coordinates.
	 */
	public static boolean lineOverlapsRectangle(PointArray line, int[] xCoords, int[] yCoords)
	{
		int[] xr = range(xCoords), yr = range(yCoords);
		int n = line.size();
		// A single point is tested as a zero-length segment; an empty line falls through the loop
		// to false.
		if (n == 1)
			return segmentMeetsRectangle(line.getX(0), line.getY(0), line.getX(0), line.getY(0), xr[0], xr[1], yr[0], yr[1]);
		for (int i = 0; i + 1 < n; i++) {
			if (segmentMeetsRectangle(line.getX(i), line.getY(i), line.getX(i + 1), line.getY(i + 1), xr[0], xr[1],
					yr[0], yr[1]))
				return true;
		}
		return false;
	}

	/**
	 * True when a closed ring, its inside included, meets the rectangle spanned by the given x and
	 * y coordinates.
	 */
	public static boolean ringOverlapsRectangle(PointArray ring, int[] xCoords, int[] yCoords)
	{
		if (lineOverlapsRectangle(ring, xCoords, yCoords))
			return true;
		int[] xr = range(xCoords), yr = range(yCoords);
		// The rectangle may lie entirely inside the ring
		return ringContains(ring, 0, ring.size(), new int[] {xr[0], yr[0]});
	}

	/** True when the point lies inside the ring made of points start to end - 1 (even-odd rule). */
	public static boolean ringContains(PointArray ring, int start, int end, int[] p)
	{
		boolean inside = false;
		// j trails i and starts at end - 1, so the closing edge from the last point back to start
		// is included. The division is safe: the test before it needs yi and yj on different sides
		// of p, so they differ.
		for (int i = start, j = end - 1; i < end; j = i++) {
			double xi = ring.getX(i), yi = ring.getY(i), xj = ring.getX(j), yj = ring.getY(j);
			if ((yi > p[1]) != (yj > p[1]) && p[0] < (xj - xi) * (p[1] - yi) / (yj - yi) + xi)
				inside = !inside;
		}
		return inside;
	}

	/**
	 * True when two labels overlap. Each is the segment from (x0, y0) to (x1, y1) widened by its
	 * extrusion on both sides; a label on layer 1 (along a line) is lengthened by the extrusion at
	 * both ends as well.
	 */
	public static boolean extendedSegmentsOverlap(int x0, int y0, int x1, int y1, int extrude1, byte layer1, int a0,
			int b0, int a1, int b1, int extrude2, byte layer2)
	{
		double[][] r1 = corners(x0, y0, x1, y1, extrude1, layer1 == 1 ? extrude1 : 0);
		double[][] r2 = corners(a0, b0, a1, b1, extrude2, layer2 == 1 ? extrude2 : 0);
		// Separating axis test: each rectangle has only two edge directions, so checking both ways
		// covers all four axes.
		return !separated(r1, r2) && !separated(r2, r1);
	}

	/** The corners of a segment widened by w on both sides and lengthened by e at both ends. */
	private static double[][] corners(int x0, int y0, int x1, int y1, int w, int e)
	{
		double dx = x1 - x0, dy = y1 - y0;
		double len = Math.sqrt(dx * dx + dy * dy);
		// A zero-length segment takes the x direction, so a point label becomes a box 2 * w high
		// and 2 * e long.
		if (len == 0) {
			dx = 1;
			dy = 0;
		} else {
			dx /= len;
			dy /= len;
		}
		double nx = -dy * w, ny = dx * w;
		double ex = dx * e, ey = dy * e;
		return new double[][] {{x0 - ex + nx, y0 - ey + ny}, {x1 + ex + nx, y1 + ey + ny}, {x1 + ex - nx, y1 + ey - ny},
				{x0 - ex - nx, y0 - ey - ny}};
	}

	/** True when an edge direction of a separates the two rectangles. */
	private static boolean separated(double[][] a, double[][] b)
	{
		for (int i = 0; i < 2; i++) {
			double ax = a[i + 1][0] - a[i][0], ay = a[i + 1][1] - a[i][1];
			double nx = -ay, ny = ax;
			// A zero-length edge, as from a point label with no lengthening, gives no axis to
			// test.
			if (nx == 0 && ny == 0)
				continue;
			double minA = Double.MAX_VALUE, maxA = -Double.MAX_VALUE, minB = Double.MAX_VALUE, maxB = -Double.MAX_VALUE;
			for (int k = 0; k < 4; k++) {
				double pa = a[k][0] * nx + a[k][1] * ny;
				double pb = b[k][0] * nx + b[k][1] * ny;
				minA = Math.min(minA, pa);
				maxA = Math.max(maxA, pa);
				minB = Math.min(minB, pb);
				maxB = Math.max(maxB, pb);
			}
			if (maxA < minB || maxB < minA)
				return true;
		}
		return false;
	}
}
