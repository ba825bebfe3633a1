/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFInsert (kabeja is not served by Maven Central): the INSERT entity,
 * which places the block named by group 2 at 10/20, scaled by 41/42 (default 1) and rotated by 50 degrees.
 */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFInsert extends DXFEntity
{
	private final Point point = new Point();
	private String blockID = "";
	private double scaleX = 1.0;
	private double scaleY = 1.0;
	private double rotate;

	public DXFInsert()
	{
		super("INSERT");
	}

	public String getBlockID()
	{
		return blockID;
	}

	public Point getPoint()
	{
		return point;
	}

	public double getScaleX()
	{
		return scaleX;
	}

	public double getScaleY()
	{
		return scaleY;
	}

	public double getRotate()
	{
		return rotate;
	}

	@Override
	public void setGroup(final int code, final String value)
	{
		switch(code) {
		case 2:
			blockID = value.trim();
			break;
		case 10:
			point.setX(number(value));
			break;
		case 20:
			point.setY(number(value));
			break;
		case 41:
			scaleX = number(value);
			break;
		case 42:
			scaleY = number(value);
			break;
		case 50:
			rotate = number(value);
			break;
		default:
			super.setGroup(code, value);
		}
	}
}
