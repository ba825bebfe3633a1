/*
 * Stand-in for kabeja's org.kabeja.dxf.DXFEntity (kabeja is not served by Maven Central): one entity of a DXF
 * drawing with the groups every entity has (handle 5, layer 8, visibility 60). Entity types this replacement does
 * not read further (ELLIPSE, HATCH, DIMENSION, ...) stay plain DXFEntity objects that only know their type.
 */
package org.kabeja.dxf;

public class DXFEntity
{
	private final String type;
	private String id = "";
	private String layerName = "0";
	private boolean visible = true;

	public DXFEntity(final String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	/** The entity's handle (group 5). */
	public String getID()
	{
		return id;
	}

	public String getLayerName()
	{
		return layerName;
	}

	/** False when group 60 marks the entity invisible (the spelling is the one the callers use). */
	public boolean isVisibile()
	{
		return visible;
	}

	/**
	 * Takes one group code and value of this entity from the DXF reader. Subclasses read their own groups and
	 * hand the rest on.
	 */
	public void setGroup(final int code, final String value)
	{
		switch(code) {
		case 5:
			id = value.trim();
			break;
		case 8:
			layerName = value.trim();
			break;
		case 60:
			visible = Integer.parseInt(value.trim()) == 0;
			break;
		default:
			break;
		}
	}

	static double number(final String value)
	{
		return Double.parseDouble(value.trim());
	}

	static int integer(final String value)
	{
		return Integer.parseInt(value.trim());
	}
}
