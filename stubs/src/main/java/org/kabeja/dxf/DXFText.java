/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFText (kabeja is not served by Maven Central): the TEXT entity, its
 * string (group 1) and insertion point (10/20).
 */
package org.kabeja.dxf;

import org.kabeja.dxf.helpers.Point;

public class DXFText extends DXFEntity
{
	private final Point insertPoint = new Point();
	protected String text = "";

	public DXFText()
	{
		this("TEXT");
	}

	DXFText(final String type)
	{
		super(type);
	}

	public String getText()
	{
		return text;
	}

	public Point getInsertPoint()
	{
		return insertPoint;
	}

	@Override
	public void setGroup(final int code, final String value)
	{
		switch(code) {
		case 1:
			text = value;
			break;
		case 10:
			insertPoint.setX(number(value));
			break;
		case 20:
			insertPoint.setY(number(value));
			break;
		default:
			super.setGroup(code, value);
		}
	}
}
