/*
 * Stand-in for kabeja's org.kabeja.dxf.helpers.MLineConverter (kabeja is not served by Maven Central): turns a
 * multiline into one polyline per line of its bundle. Each line passes every vertex at the offset its first
 * parameter gives there, measured along the vertex's miter direction.
 */
package org.kabeja.dxf.helpers;

import java.util.List;

import org.kabeja.dxf.DXFMLine;
import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFVertex;

public final class MLineConverter
{
	private MLineConverter()
	{
	}

	public static DXFPolyline[] toDXFPolyline(final DXFMLine mline)
	{
		int lines = mline.getLineCount();
		for(DXFMLine.Segment s : mline.getSegments()) lines = Math.max(lines, s.parameters.size());
		final DXFPolyline[] result = new DXFPolyline[lines];
		for(int k = 0; k < lines; k++) {
			final DXFPolyline p = new DXFPolyline();
			for(DXFMLine.Segment s : mline.getSegments()) {
				double offset = 0.0;
				if(k < s.parameters.size()) {
					final List<Double> params = s.parameters.get(k);
					if(!params.isEmpty()) offset = params.get(0);
				}
				p.addVertex(new DXFVertex(s.vertex.getX() + s.miter.getX() * offset, s.vertex.getY() + s.miter.getY() * offset));
			}
			p.setClosed(mline.isClosed());
			result[k] = p;
		}
		return result;
	}
}
