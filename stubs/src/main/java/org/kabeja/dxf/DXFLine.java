/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFLine (kabeja is not served by Maven Central): the LINE entity, from
 * groups 10/20 to groups 11/21.
 */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFLine extends DXFEntity
{
	private final Point start = new Point();
	private final Point end = new Point();

	public DXFLine()
	{
		super("LINE");
	}

	public Point getStartPoint()
	{
		return start;
	}

	public Point getEndPoint()
	{
		return end;
	}

	@Override
	public void setGroup(final int code, final String value)
	{
		switch(code) {
		case 10:
			start.setX(number(value));
			break;
		case 20:
			start.setY(number(value));
			break;
		case 11:
			end.setX(number(value));
			break;
		case 21:
			end.setY(number(value));
			break;
		default:
			super.setGroup(code, value);
		}
	}
}
