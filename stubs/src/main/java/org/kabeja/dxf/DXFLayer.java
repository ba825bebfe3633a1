/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFLayer (kabeja is not served by Maven Central): a layer of the drawing
 * with the entities of the ENTITIES section that lie on it, grouped by entity type in the order first met.
 */
package org.kabeja.dxf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DXFLayer
{
	private final String name;
	private final Map<String, List<DXFEntity>> entitiesByType = new LinkedHashMap<>();

	public DXFLayer(final String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void addDXFEntity(final DXFEntity entity)
	{
		entitiesByType.computeIfAbsent(entity.getType(), t -> new ArrayList<>()).add(entity);
	}

	/** The entity types found on this layer. */
	public Iterator<String> getDXFEntityTypeIterator()
	{
		return entitiesByType.keySet().iterator();
	}

	/** The entities of one type on this layer; empty if there are none. */
	public List<DXFEntity> getDXFEntities(final String type)
	{
		final List<DXFEntity> list = entitiesByType.get(type);
		return list == null ? Collections.<DXFEntity>emptyList() : list;
	}
}
