/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFBlock (kabeja is not served by Maven Central): a block of the BLOCKS
 * section, a named group of entities that INSERT entities place into the drawing.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DXFBlock
{
	private String name = "";
	private final List<DXFEntity> entities = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public void addDXFEntity(final DXFEntity entity)
	{
		entities.add(entity);
	}

	public Iterator<DXFEntity> getDXFEntitiesIterator()
	{
		return entities.iterator();
	}
}
