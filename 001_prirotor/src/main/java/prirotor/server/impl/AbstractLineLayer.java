/*
 * Holds the styling shared by line layers: a default width and colour, optional per-object values
 * from attribute tables bound to a dataset attribute, antialiasing and the shortcuts used during
 * interaction. The constructor and setProperties both go through applyNode, which sets defaults
 * and binds attributes; the constructor then adds keyed width and colour entries from sub-nodes.
 * prepare records whether drawing is interactive, useAntialiasing combines that with the
 * configured flags, and create picks the concrete layer from the node name and width settings.
 */
package prirotor.server.impl;

import java.awt.Color;

import prirotor.GeoObject;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public abstract class AbstractLineLayer extends AbstractGeoLayer
{
	private static final ColorSpec defaultColor = new ColorSpec("", Color.red);
	final AttributeTable colorStyle;
	final AttributeTable widthStyle;
	/**
	 * Antialiasing is used only when the configuration named it explicitly, and antialiasingSet
	 * records that.
	 */
	private boolean antialiasingSet;
	private boolean antialiasing;
	/**
	 * Fixed-point factor in 1/256 steps: 256 leaves widths unchanged, so width 2 draws as 2 * 256
	 * >> 8 = 2.
	 */
	int scale;
	boolean interactive;
	private boolean noAntialias;
	boolean thinLines;
	
	AbstractLineLayer(ConfigNode rootNode, MapResources resources) throws Exception
	{
		super(rootNode, resources);
		colorStyle = new AttributeTable(defaultColor);
		widthStyle = new AttributeTable(1);
		antialiasingSet = false;
		antialiasing = false;
		scale = 256;
		interactive = false;
		noAntialias = false;
		thinLines = false;
		applyNode(rootNode, resources);
		// Keyed entries are read only when an attribute is named, after applyNode has set the
		// defaults and bound the table; a width entry without a value stores -1.
		if (rootNode.hasValue("widthAttribute"))
		{
			ConfigNode nodes[] = rootNode.getSubNodes("width");
			if (nodes != null)
			{
				for (int i = 0; i < nodes.length; i++)
				{
					String key = nodes[i].getValue("key");
					int value = nodes[i].getValue("value", -1);
					widthStyle.setValueByKey(key, new Integer(value));
				}
				
			}
		}
		if (rootNode.hasValue("colorAttribute"))
		{
			ConfigNode nodes[] = rootNode.getSubNodes("color");
			if (nodes != null)
			{
				for (int i = 0; i < nodes.length; i++)
				{
					String key = nodes[i].getValue("key");
					ColorSpec value = ViewUtils.getColorSpec(nodes[i], "value", resources, defaultColor);
					colorStyle.setValueByKey(key, value);
				}
				
			}
		}
	}
	
	private void applyNode(ConfigNode node, MapResources resources) throws ConfigException
	{
		if (node.hasValue("width")) widthStyle.defaultValue = new Integer(node.getValue("width", 1));
		if (node.hasValue("color"))
			colorStyle.defaultValue = ViewUtils.getColorSpec(node, "color", resources, (ColorSpec) colorStyle.defaultValue);
		if (node.hasValue("antialiasing"))
		{
			antialiasingSet = true;
			antialiasing = node.getValue("antialiasing", antialiasing);
		}
		if (node.hasValue("widthAttribute"))
		{
			widthStyle.bindAttribute(dataset.classObjectByName(className), node.getValue("widthAttribute"));
		}
		if (node.hasValue("colorAttribute"))
		{
			colorStyle.bindAttribute(dataset.classObjectByName(className), node.getValue("colorAttribute"));
		}
		String s;
		// Any value other than the three recognised ones, including the default NONE, leaves both
		// flags as they are.
		if ((s = node.getValue("optimizationDuringInteraction", "NONE")).equals("NO_ANTIALIAS"))
		{
			thinLines = false;
			noAntialias = true;
		} else if (s.equals("THIN_LINES"))
		{
			thinLines = true;
			noAntialias = false;
		} else if (s.equals("NO_ANTIALIAS_AND_THIN_LINES"))
		{
			thinLines = true;
			noAntialias = true;
		}
	}
	
	@Override
	public String getProperty(String key)
	{
		if ("width".equals(key)) return widthStyle.defaultValue + "";
		if ("color".equals(key)) return colorStyle.defaultValue.toString();
		if ("antialiasing".equals(key)) return antialiasing + "";
		if ("widthAttribute".equals(key)) return widthStyle.attributeName;
		if ("colorAttribute".equals(key)) return colorStyle.attributeName;
		if ("optimizationDuringInteraction".equals(key))
		{
			// Rebuilds the mode name from the two flags, the inverse of the mapping in applyNode.
			if (thinLines && noAntialias) return "NO_ANTIALIAS_AND_THIN_LINES";
			else if (thinLines) return "THIN_LINES";
			else if (noAntialias) return "NO_ANTIALIAS";
			else return "NONE";
		} else return super.getProperty(key);
	}
	
	@Override
	protected void setProperties(ConfigNode rootNode) throws ConfigException
	{
		// The line settings are applied before the base layer's, and resources are passed as null
		// here.
		applyNode(rootNode, null);
		super.setProperties(rootNode);
	}
	
	public static AbstractLineLayer create(ConfigNode rootNode, MapResources resources) throws Exception
	{
		if (rootNode.getName().equals("LineLayer"))
		{
			// A LineLayer node becomes a DashedLineLayer unless platform support is missing and
			// the lines need a width other than 1 or a width attribute; a node of any other name
			// becomes a LineLayer created with false.
			if (!PlatformSpecifics.isAvailable()
					&& (rootNode.getValue("width", 1) != 1 || rootNode.hasValue("widthAttribute")))
				return new LineLayer(rootNode, resources, true);
			else return new DashedLineLayer(rootNode, resources);
		} else return new LineLayer(rootNode, resources, false);
	}
	
	@Override
	public void prepare(boolean clear, boolean interactive, MapComponent comp) throws Exception
	{
		super.prepare(clear, interactive, comp);
		// A clearing pass counts as interactive too.
		this.interactive = interactive || clear;
	}
	
	protected final boolean useAntialiasing()
	{
		// Precedence makes this (!antialiasingSet || (interactive && noAntialias)) ? false :
		// antialiasing; e.g. antialiasing set to true with NO_ANTIALIAS gives false while
		// interactive and true otherwise.
		return !antialiasingSet || interactive && noAntialias ? false : antialiasing;
	}
	
	final Color getColor(GeoObject go)
	{
		return ((ColorSpec) colorStyle.getValueForObject(go)).color;
	}
	
	final Color getDefaultColor()
	{
		return ((ColorSpec) colorStyle.defaultValue).color;
	}
	
	final int getWidth2(GeoObject go)
	{
		// Returns the unscaled per-object width, so any scaling is up to the caller.
		return ((Integer) widthStyle.getValueForObject(go)).intValue();
	}
	
	final int getDefaultWidth()
	{
		return ((Integer) widthStyle.defaultValue).intValue();
	}
}
