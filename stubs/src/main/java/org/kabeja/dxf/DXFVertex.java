/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFVertex (kabeja is not served by Maven Central): a vertex of a POLYLINE
 * (VERTEX entity) or LWPOLYLINE, with its location (10/20) and the bulge (42) of the segment that starts at it.
 */
package org.kabeja.dxf;

public class DXFVertex extends DXFPoint
{
	private double bulge;

	public DXFVertex()
	{
		super("VERTEX");
	}

	public DXFVertex(final double x, final double y)
	{
		this();
		setX(x);
		setY(y);
	}

	/** Tangent of a quarter of the arc's angle from this vertex to the next; 0 for a straight segment. */
	public double getBulge()
	{
		return bulge;
	}

	public void setBulge(final double bulge)
	{
		this.bulge = bulge;
	}

	@Override
	public void setGroup(final int code, final String value)
	{
		if(code == 42) bulge = number(value);
		else super.setGroup(code, value);
	}
}
