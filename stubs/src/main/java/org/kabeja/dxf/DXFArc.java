/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFArc (kabeja is not served by Maven Central): the ARC entity, a part of
 * a circle (10/20, 40) running counter-clockwise from the start angle 50 to the end angle 51, in degrees. The
 * counter-clockwise flag is not read from the file: the project sets it on arcs it builds from polyline bulges.
 */
package org.kabeja.dxf;

public class DXFArc extends DXFCircle
{
	private double startAngle;
	private double endAngle;
	private boolean counterClockwise;

	public DXFArc()
	{
		super("ARC");
	}

	public double getStartAngle()
	{
		return startAngle;
	}

	public void setStartAngle(final double startAngle)
	{
		this.startAngle = startAngle;
	}

	public double getEndAngle()
	{
		return endAngle;
	}

	public void setEndAngle(final double endAngle)
	{
		this.endAngle = endAngle;
	}

	/** The angle swept from the start angle to the end angle, in degrees (0 up to 360). */
	public double getTotalAngle()
	{
		if(endAngle < startAngle) return 360.0 + endAngle - startAngle;
		return endAngle - startAngle;
	}

	public boolean isCounterClockwise()
	{
		return counterClockwise;
	}

	public void setCounterClockwise(final boolean counterClockwise)
	{
		this.counterClockwise = counterClockwise;
	}

	@Override
	public void setGroup(final int code, final String value)
	{
		switch(code) {
		case 50:
			startAngle = number(value);
			break;
		case 51:
			endAngle = number(value);
			break;
		default:
			super.setGroup(code, value);
		}
	}
}
