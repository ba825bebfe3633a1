/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFPoint (kabeja is not served by Maven Central): the POINT entity, whose
 * location is groups 10/20.
 */
package org.kabeja.dxf;

public class DXFPoint extends DXFEntity
{
	private double x;
	private double y;

	public DXFPoint()
	{
		this("POINT");
	}

	DXFPoint(final String type)
	{
		super(type);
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

	@Override
	public void setGroup(final int code, final String value)
	{
		switch(code) {
		case 10:
			x = number(value);
			break;
		case 20:
			y = number(value);
			break;
		default:
			super.setGroup(code, value);
		}
	}
}
