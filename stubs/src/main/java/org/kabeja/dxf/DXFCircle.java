/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFCircle (kabeja is not served by Maven Central): the CIRCLE entity,
 * centre 10/20 and radius 40.
 */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFCircle extends DXFEntity
{
	private Point center = new Point();
	private double radius;

	public DXFCircle()
	{
		this("CIRCLE");
	}

	DXFCircle(final String type)
	{
		super(type);
	}

	public Point getCenterPoint()
	{
		return center;
	}

	public void setCenterPoint(final Point center)
	{
		this.center = center;
	}

	public double getRadius()
	{
		return radius;
	}

	public void setRadius(final double radius)
	{
		this.radius = radius;
	}

	/** The point on the circle at the given angle in degrees, counted counter-clockwise from the x axis. */
	public Point getPointAt(final double angle)
	{
		final double a = Math.toRadians(angle);
		return new Point(center.getX() + radius * Math.cos(a), center.getY() + radius * Math.sin(a));
	}

	@Override
	public void setGroup(final int code, final String value)
	{
		switch(code) {
		case 10:
			center.setX(number(value));
			break;
		case 20:
			center.setY(number(value));
			break;
		case 40:
			radius = number(value);
			break;
		default:
			super.setGroup(code, value);
		}
	}
}
