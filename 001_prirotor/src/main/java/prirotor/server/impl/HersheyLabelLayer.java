/*
 * Places labels through the labeler in prepare and draws them with a stroke-based Hershey font
 * loaded from a resource. Configuration comes in two forms: a LabelLayer node derives the glyph
 * size from a regular font or from explicit hershey values, while any other node names the font
 * file and sizes directly. Loaded fonts are cached in the map resources by name, so layers can
 * share one font object, and each layer writes its own width and height into it before placing and
 * before drawing. drawIterator reads the labels built by prepare rather than the iterator it is
 * given, so prepare must run first.
 */
package prirotor.server.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.util.Vector;

import prirotor.GeoIterator;
import prirotor.RaveException;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class HersheyLabelLayer extends BaseLabelLayer
{
	private final float fontWidth, fontHeight;
	private final boolean rotated;
	private final String hersheyFontName;
	private final Float hersheyFontWidth;
	private final Float hersheyFontHeight;
	
	private final HersheyFont font;
	
	HersheyLabelLayer(ConfigNode rootNode, MapResources resources) throws Exception
	{
		super(rootNode, resources);
		rotated = rootNode.getValue("rotated", false);
		String name;
		if (rootNode.getName().equals("LabelLayer"))
		{
			Font f = ViewUtils.getFont(rootNode, "font", null);
			hersheyFontName = rootNode.getValue("hersheyFont", (String) null);
			// -1 marks a missing value and leaves the explicit size null.
			float n = rootNode.getValue("hersheyFontWidth", -1f);
			hersheyFontWidth = n != -1 ? new Float(n) : null;
			n = rootNode.getValue("hersheyHeight", -1f);
			hersheyFontHeight = n != -1 ? new Float(n) : null;
			// With no hersheyFont given, the bundled Futura-style font resource is used; it is named
			// as a class path resource so that it is not looked for beside the configuration file.
			name = hersheyFontName != null ? hersheyFontName : "resource:///prirotor/res/futural.jhf";
			// Sizes follow the regular font's point size, or the default font's when none is set;
			// size 12 gives width 0.36 and height 0.42.
			int h = (f != null ? f : Font.decode(null)).getSize();
			fontWidth = hersheyFontWidth != null ? hersheyFontWidth.floatValue() : 0.03f * h;
			fontHeight = hersheyFontHeight != null ? hersheyFontHeight.floatValue() : 0.035f * h;
		} else
		{
			name = rootNode.getValue("font");
			fontWidth = rootNode.getValue("fontWidth", 0.5f);
			fontHeight = rootNode.getValue("fontHeight", 0.5f);
			hersheyFontName = null;
			hersheyFontWidth = null;
			hersheyFontHeight = null;
		}
		font = loadFont(name, rootNode, resources);
	}
	
	// fonts are cached in the map resources, keyed by resource name
	private static HersheyFont loadFont(String res, ConfigNode node, MapResources resources) throws MalformedURLException
	{
		if (resources.fonts == null) resources.fonts  = new Vector();
		Vector v = resources.fonts;
		HersheyFont font;
		for (int i = 0; i < v.size(); i++)
		{
			// Linear search by the unresolved resource string; the first font stored under that
			// name is returned.
			if ((font = (HersheyFont) v.elementAt(i)).name.equals(res)) return (HersheyFont) v.elementAt(i);
		}
		// Relative names are resolved against the node's location before the font is opened.
		Url url = Url.parse(node.absolutePath(res));
		font = new HersheyFont(ViewUtils.toURL(url));
		font.name = res;
		v.addElement(font);
		return font;
	}
	
	@Override
	public final void prepare(boolean clear, boolean interactive, MapComponent comp) throws Exception
	{
		// Cleared first so that an early return leaves no labels from an earlier pass.
		labelRenderer = null;
		level = -1;
		super.prepare(clear, interactive, comp);
		try
		{
			GeoIterator it = super.getIterator(true);
			// No labels while clearing unless intermediate results are visible, or when there is
			// nothing to iterate.
			if ((clear && !isIntermediateVisible()) || it == null)
			{
				hasLabels = false;
				return;
			}
			font.height = fontHeight;
			font.width = fontWidth;
			// Without a view (on the server) the metrics are taken from the default toolkit.
			if (comp != null) textAccessor.calculateMetrics(comp.getComponent().getGraphics());
			labelRenderer = labeler.createLabel(it, textAccessor, placement, priority, getTransformer(), rotated, updateLevel(), subPriorityFactor);
		} catch (Exception e)
		{
			// Any failure surfaces as an Error carrying its message, or "Unknown" when the message
			// is null.
			throw new Error(e.getMessage() != null ? e.getMessage() : "Unknown");
		}
	}
	
	@Override
	public final void drawIterator(Graphics dc, GeoIterator it) throws RaveException
	{
		dc.setColor(getTextColor());
		dc.setPaintMode();
		font.height = fontHeight;
		font.width = fontWidth;
		if (rotated)
		{
			font.horizontalAlignment = 1;
			font.verticalAlignment = 0;
			while (labelRenderer.hasNextLabel())
			{
				LabelData lbl = labelRenderer.getLabel();
				// Suppressed labels are skipped.
				if (lbl.suppressed) continue;
				String text = lbl.text;
				font.rotation = lbl.offset / 10;
				// A halo is four copies of the text shifted one pixel left, right, up and down in
				// the halo colour, with the text drawn over them.
				if (getHaloColor() != null)
				{
					dc.setColor(getHaloColor());
					font.drawString(text, lbl.anchorX - 1, lbl.anchorY, dc);
					font.drawString(text, lbl.anchorX + 1, lbl.anchorY, dc);
					font.drawString(text, lbl.anchorX, lbl.anchorY - 1, dc);
					font.drawString(text, lbl.anchorX, lbl.anchorY + 1, dc);
					dc.setColor(getTextColor());
				}
				font.drawString(text, lbl.anchorX, lbl.anchorY, dc);
			}
			return;
		}
		font.horizontalAlignment = 3;
		font.verticalAlignment = 1;
		font.rotation = 0.0;
		while (labelRenderer.hasNextLabel())
		{
			LabelData lbl = labelRenderer.getLabel();
			int x = lbl.anchorX, y = lbl.anchorY;
			String text = lbl.text;
			if (getShieldColor() != null)
			{
				// The shield is a rounded rectangle padded 3 pixels on each side, starting
				// lbl.height above the anchor, filled in the shield colour and outlined in gray.
				Rectangle r = font.getStringBounds(text, lbl.anchorX, lbl.anchorY, dc);
				int w = r.width, h = r.height;
				dc.setColor(getShieldColor());
				dc.fillRoundRect(x - 3, y - lbl.height, w + 6, h + 2, 5, 5);
				dc.setColor(Color.gray);
				dc.drawRoundRect(x - 3, y - lbl.height, w + 6, h + 2, 5, 5);
				dc.setColor(getTextColor());
			}
			if (getHaloColor() != null)
			{
				dc.setColor(getHaloColor());
				font.drawString(text, x - 1, y + 3, dc);
				font.drawString(text, x + 1, y + 3, dc);
				font.drawString(text, x, y + 3 - 1, dc);
				font.drawString(text, x, y + 3 + 1, dc);
				dc.setColor(getTextColor());
			}
			// Text sits 3 pixels below the anchor, the same offset the halo copies use.
			font.drawString(text, x, y + 3, dc);
		}
	}
}
