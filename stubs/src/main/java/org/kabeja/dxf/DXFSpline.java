/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFSpline (kabeja is not served by Maven Central): the SPLINE entity as
 * stored: degree (71), knots (40), control points (10/20) with optional weights (41), fit points (11/21) and the
 * flags (70). DXFSplineConverter turns it into a polyline.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.List;

import org.kabeja.dxf.helpers.Point;

public class DXFSpline extends DXFEntity
{
	private int degree = 3;
	private int flags;
	private final List<Double> knots = new ArrayList<>();
	private final List<Double> weights = new ArrayList<>();
	private final List<Point> controlPoints = new ArrayList<>();
	private final List<Point> fitPoints = new ArrayList<>();

	public DXFSpline()
	{
		super("SPLINE");
	}

	public int getDegree()
	{
		return degree;
	}

	public boolean isClosed()
	{
		return (flags & 1) != 0;
	}

	public List<Double> getKnots()
	{
		return knots;
	}

	/** The weights of the control points; empty when the spline is not rational. */
	public List<Double> getWeights()
	{
		return weights;
	}

	public List<Point> getControlPoints()
	{
		return controlPoints;
	}

	public List<Point> getFitPoints()
	{
		return fitPoints;
	}

	@Override
	public void setGroup(final int code, final String value)
	{
		switch(code) {
		case 70:
			flags = integer(value);
			break;
		case 71:
			degree = integer(value);
			break;
		case 40:
			knots.add(number(value));
			break;
		case 41:
			weights.add(number(value));
			break;
		case 10:
			controlPoints.add(new Point(number(value), 0.0));
			break;
		case 20:
			if(!controlPoints.isEmpty()) controlPoints.get(controlPoints.size() - 1).setY(number(value));
			break;
		case 11:
			fitPoints.add(new Point(number(value), 0.0));
			break;
		case 21:
			if(!fitPoints.isEmpty()) fitPoints.get(fitPoints.size() - 1).setY(number(value));
			break;
		default:
			super.setGroup(code, value);
		}
	}
}
