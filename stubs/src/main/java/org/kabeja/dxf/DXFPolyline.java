/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFPolyline (kabeja is not served by Maven Central): the POLYLINE entity,
 * whose vertices follow it as VERTEX entities up to SEQEND. Flag 1 of group 70 closes it.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.List;

public class DXFPolyline extends DXFEntity
{
	private final List<DXFVertex> vertices = new ArrayList<>();
	private int flags;

	public DXFPolyline()
	{
		this("POLYLINE");
	}

	DXFPolyline(final String type)
	{
		super(type);
	}

	public int getVertexCount()
	{
		return vertices.size();
	}

	public DXFVertex getVertex(final int i)
	{
		return vertices.get(i);
	}

	public void addVertex(final DXFVertex v)
	{
		vertices.add(v);
	}

	public boolean isClosed()
	{
		return (flags & 1) != 0;
	}

	public void setClosed(final boolean closed)
	{
		flags = closed ? flags | 1 : flags & ~1;
	}

	@Override
	public void setGroup(final int code, final String value)
	{
		if(code == 70) flags = integer(value);
		else super.setGroup(code, value);
	}
}
