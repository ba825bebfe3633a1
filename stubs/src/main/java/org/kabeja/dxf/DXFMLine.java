/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFMLine (kabeja is not served by Maven Central): the MLINE entity, a
 * bundle of parallel lines. It is stored as vertices (11/21), each with the direction of the segment that starts
 * there (12/22), the miter direction (13/23) and, for every line of the bundle, a parameter list (74 = count,
 * then 41s) whose first value is the line's offset from the vertex along the miter. Flag 2 of group 71 closes it.
 * MLineConverter turns it into one polyline per line of the bundle.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.List;

import org.kabeja.dxf.helpers.Point;

public class DXFMLine extends DXFEntity
{
	/** One vertex of the multiline with its directions and the parameters of every line at it. */
	public static final class Segment
	{
		public final Point vertex;
		public final Point direction = new Point();
		public final Point miter = new Point();
		/** For each line of the bundle, its parameters at this vertex. */
		public final List<List<Double>> parameters = new ArrayList<>();

		Segment(final Point vertex)
		{
			this.vertex = vertex;
		}
	}

	private final List<Segment> segments = new ArrayList<>();
	private int flags;
	private int lineCount;

	public DXFMLine()
	{
		super("MLINE");
	}

	public List<Segment> getSegments()
	{
		return segments;
	}

	/** Number of lines in the bundle (group 73, the style's element count). */
	public int getLineCount()
	{
		return lineCount;
	}

	public boolean isClosed()
	{
		return (flags & 2) != 0;
	}

	@Override
	public void setGroup(final int code, final String value)
	{
		final Segment last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
		switch(code) {
		case 71:
			flags = integer(value);
			break;
		case 73:
			lineCount = integer(value);
			break;
		case 11:
			segments.add(new Segment(new Point(number(value), 0.0)));
			break;
		case 21:
			if(last != null) last.vertex.setY(number(value));
			break;
		case 12:
			if(last != null) last.direction.setX(number(value));
			break;
		case 22:
			if(last != null) last.direction.setY(number(value));
			break;
		case 13:
			if(last != null) last.miter.setX(number(value));
			break;
		case 23:
			if(last != null) last.miter.setY(number(value));
			break;
		case 74:
			if(last != null) last.parameters.add(new ArrayList<Double>());
			break;
		case 41:
			if(last != null && !last.parameters.isEmpty()) {
				last.parameters.get(last.parameters.size() - 1).add(number(value));
			}
			break;
		default:
			super.setGroup(code, value);
		}
	}
}
