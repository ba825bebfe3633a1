/*
 * Stand-in for kabeja's org.kabeja.dxf.helpers.DXFSplineConverter (kabeja is not served by Maven Central): turns
 * a spline into a polyline. A spline with control points is evaluated as a (rational) B-spline with de Boor's
 * algorithm, a number of points for every knot span; a spline given only by fit points becomes the polyline
 * through them.
 */
package org.kabeja.dxf.helpers;

import java.util.List;

import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFSpline;
import org.kabeja.dxf.DXFVertex;

public final class DXFSplineConverter
{
	/** Points computed on every non-empty knot span. */
	private static final int STEPS_PER_SPAN = 10;

	private DXFSplineConverter()
	{
	}

	public static DXFPolyline toDXFPolyline(final DXFSpline spline)
	{
		final DXFPolyline p = new DXFPolyline();
		final List<Point> ctrl = spline.getControlPoints();
		if(ctrl.isEmpty()) {
			for(Point f : spline.getFitPoints()) p.addVertex(new DXFVertex(f.getX(), f.getY()));
			return p;
		}
		final int n = ctrl.size();
		final int degree = Math.max(1, Math.min(spline.getDegree(), n - 1));
		final double[] knots = knots(spline.getKnots(), n, degree);
		final double[] w = new double[n];
		for(int i = 0; i < n; i++) {
			w[i] = spline.getWeights().size() == n ? spline.getWeights().get(i) : 1.0;
		}
		if(n == 1) {
			p.addVertex(new DXFVertex(ctrl.get(0).getX(), ctrl.get(0).getY()));
			return p;
		}
		for(int span = degree; span < n; span++) {
			final double t0 = knots[span];
			final double t1 = knots[span + 1];
			if(t1 <= t0) continue;
			final int first = p.getVertexCount() == 0 ? 0 : 1;
			for(int s = first; s <= STEPS_PER_SPAN; s++) {
				final double t = t0 + (t1 - t0) * s / STEPS_PER_SPAN;
				p.addVertex(deBoor(span, t, degree, knots, ctrl, w));
			}
		}
		return p;
	}

	/** The stored knots if they fit the control points, else a clamped uniform knot vector. */
	private static double[] knots(final List<Double> stored, final int n, final int degree)
	{
		final double[] k = new double[n + degree + 1];
		if(stored.size() == k.length) {
			for(int i = 0; i < k.length; i++) k[i] = stored.get(i);
			return k;
		}
		for(int i = 0; i < k.length; i++) {
			if(i <= degree) k[i] = 0.0;
			else if(i >= n) k[i] = n - degree;
			else k[i] = i - degree;
		}
		return k;
	}

	private static DXFVertex deBoor(final int span, final double t, final int degree, final double[] knots,
			final List<Point> ctrl, final double[] w) {
		final double[] x = new double[degree + 1];
		final double[] y = new double[degree + 1];
		final double[] h = new double[degree + 1];
		for(int j = 0; j <= degree; j++) {
			final int i = span - degree + j;
			h[j] = w[i];
			x[j] = ctrl.get(i).getX() * w[i];
			y[j] = ctrl.get(i).getY() * w[i];
		}
		for(int r = 1; r <= degree; r++) {
			for(int j = degree; j >= r; j--) {
				final int i = span - degree + j;
				final double d = knots[i + degree - r + 1] - knots[i];
				final double a = d == 0.0 ? 0.0 : (t - knots[i]) / d;
				x[j] = (1.0 - a) * x[j - 1] + a * x[j];
				y[j] = (1.0 - a) * y[j - 1] + a * y[j];
				h[j] = (1.0 - a) * h[j - 1] + a * h[j];
			}
		}
		return new DXFVertex(x[degree] / h[degree], y[degree] / h[degree]);
	}
}
