/*
 * Stand-in for kabeja's org.kabeja.dxf.helpers.Point (kabeja, the DXF library, is not served by Maven Central):
 * a point in the drawing plane, as the project's DXF code reads and builds it.
 */
package org.kabeja.dxf.helpers;

/**
 * Unlike kabeja's Point, this stub keeps no z coordinate.
 */
public class Point
{
	private double x;
	private double y;

	public Point()
	{
	}

	public Point(final double x, final double y)
	{
		this.x = x;
		this.y = y;
	}

	public double getX()
	{
		return x;
	}

	public void setX(final double x)
	{
		this.x = x;
	}

	public double getY()
	{
		return y;
	}

	public void setY(final double y)
	{
		this.y = y;
	}
}
