/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFDocument (kabeja is not served by Maven Central): what the DXF reader
 * (org.kabeja.parser.DXFParser) made of a drawing: its layers, holding the ENTITIES section, and its blocks.
 */
package org.kabeja.dxf;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DXFDocument
{
	private final Map<String, DXFLayer> layers = new LinkedHashMap<>();
	private final Map<String, DXFBlock> blocks = new LinkedHashMap<>();

	/** The layer of that name, made when first asked for. */
	public DXFLayer getDXFLayer(final String name)
	{
		return layers.computeIfAbsent(name, DXFLayer::new);
	}

	/** Puts an entity of the ENTITIES section on its layer. */
	public void addDXFEntity(final DXFEntity entity)
	{
		getDXFLayer(entity.getLayerName()).addDXFEntity(entity);
	}

	public void addDXFBlock(final DXFBlock block)
	{
		blocks.put(block.getName(), block);
	}

	public Iterator<DXFLayer> getDXFLayerIterator()
	{
		return layers.values().iterator();
	}

	public Iterator<DXFBlock> getDXFBlockIterator()
	{
		return blocks.values().iterator();
	}
}
