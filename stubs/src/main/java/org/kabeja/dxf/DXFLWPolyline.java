/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFLWPolyline (kabeja is not served by Maven Central): the LWPOLYLINE
 * entity, which holds its vertices inline: each group 10 starts a vertex, 20 and 42 belong to the last one.
 */
package org.kabeja.dxf;

public class DXFLWPolyline extends DXFPolyline
{
	public DXFLWPolyline()
	{
		super("LWPOLYLINE");
	}

	@Override
	public void setGroup(final int code, final String value)
	{
		switch(code) {
		case 10:
			addVertex(new DXFVertex(number(value), 0.0));
			break;
		case 20:
			if(getVertexCount() > 0) getVertex(getVertexCount() - 1).setY(number(value));
			break;
		case 42:
			if(getVertexCount() > 0) getVertex(getVertexCount() - 1).setBulge(number(value));
			break;
		default:
			super.setGroup(code, value);
		}
	}
}
