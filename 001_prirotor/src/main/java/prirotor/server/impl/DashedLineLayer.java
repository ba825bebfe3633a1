/*
 * Draws line geometries with an optional dash pattern on top of the shared line styling, keeping a
 * default pattern and optional per-object patterns in a third attribute table. drawIterator takes
 * one of four paths: plain polylines for thin lines during interaction, a pixel buffer with
 * geo-scaled pens under a perspective transformer, per-object stroke switching when width or dash
 * attributes are bound, or one dashed stroke for all objects. prepare must run before drawing,
 * since it computes the scales the perspective path uses. Coordinates go through two reusable
 * arrays that grow on demand.
 */
package prirotor.server.impl;

import java.awt.Graphics;
import java.util.Arrays;
import java.util.StringTokenizer;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class DashedLineLayer extends AbstractLineLayer
{
	private final AttributeTable dashStyle = new AttributeTable(null);
	/**
	 * Coordinate buffers shared by all drawing paths; they start at 200 entries and are replaced
	 * by larger ones in ensureCapacity.
	 */
	private int xCoords[];
	private int yCoords[];
	private float xScale;
	private float yScale;
	
	DashedLineLayer(ConfigNode rootNode, MapResources resources) throws Exception
	{
		super(rootNode, resources);
		xCoords = new int[200];
		yCoords = new int[200];
		readSettings(rootNode);
		if (rootNode.hasValue("dashesAttribute"))
		{
			ConfigNode nodes[] = rootNode.getSubNodes("dashes");
			if (nodes != null)
			{
				for (int i = 0; i < nodes.length; i++)
				{
					String key = nodes[i].getValue("key");
					int value[] = parseDashes(nodes[i].getValue("value", ""));
					dashStyle.setValueByKey(key, value);
				}
				
			}
		}
	}
	
	private void readSettings(ConfigNode rootNode) throws ConfigException
	{
		if (rootNode.hasValue("dashesAttribute"))
		{
			dashStyle.bindAttribute(dataset.classObjectByName(className), rootNode.getValue("dashesAttribute"));
		}
		if (rootNode.hasValue("dashes"))
		{
			String s;
			// A blank dashes value resets the default to null, meaning no dash pattern.
			if ((s = rootNode.getValue("dashes", "")).trim().length() == 0) dashStyle.defaultValue = null;
			else
			{
				int dashes[] = parseDashes(s);
				dashStyle.defaultValue = dashes;
			}
		}
	}
	
	@Override
	public final String getProperty(String key)
	{
		if ("dashes".equals(key))
		{
			int dashes[] = (int[]) dashStyle.defaultValue;
			String s = "";
			if (dashes != null)
			{
				// Joins the pattern with single spaces, so {4, 2} gives "4 2", which parseDashes
				// reads back; a null pattern gives an empty string.
				for (int i = 0; i < dashes.length; i++)
				{
					if (i != 0) s = s + " ";
					s = s + dashes[i];
				}
				
			}
			return s;
		}
		if ("dashesAttribute".equals(key)) return dashStyle.attributeName;
		else return super.getProperty(key);
	}
	
	@Override
	protected final void setProperties(ConfigNode rootNode) throws ConfigException
	{
		readSettings(rootNode);
		super.setProperties(rootNode);
	}
	
	private static int[] parseDashes(String s) throws ConfigException
	{
		// Splits on whitespace: "6 3" yields {6, 3}, an empty or blank string yields null, and any
		// non-integer token raises ConfigException.
		StringTokenizer st = new StringTokenizer(s);
		int n;
		if ((n = st.countTokens()) == 0) return null;
		int dashes[] = new int[n];
		for (int i = 0; i < n; i++)
			try
			{
				dashes[i] = Integer.parseInt(st.nextToken());
			} catch (NumberFormatException ex)
			{
				throw new ConfigException("Non-numeric values in 'dashes' attribute!");
			}
			
		return dashes;
	}
	
	@Override
	public final void drawIterator(Graphics dc, GeoIterator it) throws RaveException
	{
		dc.setPaintMode();
		GraphicsState state = new GraphicsState(dc, useAntialiasing());
		dc.setColor(getDefaultColor());
		// Default width scaled by scale/256 through the shift; width 3 at scale 512 gives 3 * 512
		// >> 8 = 6.
		int width = getDefaultWidth() * scale >> 8;
		int dashes[] = (int[]) dashStyle.defaultValue;
		boolean perObject = widthStyle.hasValues() || dashStyle.hasValues();
		// During interaction with thin lines the current stroke is kept, so neither dashes nor
		// widths are applied.
		if (thinLines && interactive)
		{
			drawSimple(dc, it);
			state.restore();
			return;
		}
		if (getTransformer() instanceof PerspectiveTransformer)
		{
			// Under a perspective transformer the raw geometry goes to the pixel buffer, which
			// does the transforming, so toDisplayArray is not called.
			GeoObject go = it.createGeoObject();
			PointArray pa = new PointArray();
			PixelBuffer buf = new PixelBuffer();
			buf.graphics = dc;
			buf.transformer = getTransformer();
			while (it.next(go))
			{
				go.lineGeometry(pa);
				dc.setColor(getColor(go));
				int objectWidth;
				// Widths below 2 are a pixel pen size; larger ones become 1.5 times the scaled
				// width converted to geo units, e.g. width 4 at scale 256 gives 4 * 256 * 3 >> 9 =
				// 6, then multiplied by xScale and yScale.
				if ((objectWidth = getWidth2(go)) < 2) buf.setPenSize(objectWidth, objectWidth);
				else
				{
					int penSize = (objectWidth * scale * 3) >> 9;
					buf.setPenSize((int) (xScale * penSize), (int) (yScale * penSize));
				}
				buf.drawPolyline(pa, 0, pa.size());
			}
			state.restore();
			return;
		}
		if (perObject)
		{
			// The stroke in place before drawing is saved here and restored after the loop.
			Object img = PlatformSpecifics.getStroke(dc);
			GeoObject go = it.createGeoObject();
			PointArray pa = new PointArray();
			boolean widthStyleUsed = widthStyle.hasValues();
			boolean dashStyleUsed = dashStyle.hasValues();
			boolean colorStyleUsed = colorStyle.hasValues();
			int objectWidth;
			// lastDashes starts as an empty array, which parseDashes never returns, so a bound
			// dash table sets a stroke for the first object; a bound width table does too unless
			// the first width is -1.
			int lastWidth = -1;
			int lastDashes[] = new int[0];
			while (it.next(go))
			{
				go.lineGeometry(pa);
				toDisplayArray(pa);
				// Objects with no points left after toDisplayArray are skipped and leave the
				// stroke and the last values untouched.
				if (pa.size() == 0) continue;
				if (colorStyleUsed) dc.setColor(getColor(go));
				// Without a width attribute, the scaled default width is used; per-object widths are
				// not scaled.
				objectWidth = widthStyleUsed ? getWidth2(go) : width;
				int objectDashes[] = dashStyleUsed ? (int[]) dashStyle.getValueForObject(go) : dashes;
				// only switch the stroke when the width or the dash pattern changed
				if (!widthStyleUsed || objectWidth == lastWidth)
				{
					if (dashStyleUsed && !Arrays.equals(objectDashes, lastDashes))
						PlatformSpecifics.setStroke(dc, PlatformSpecifics.createDashedStroke(objectWidth, objectDashes));
				}
				else PlatformSpecifics.setStroke(dc, PlatformSpecifics.createDashedStroke(objectWidth, objectDashes));
				lastWidth = objectWidth;
				lastDashes = objectDashes;
				int np = pa.size();
				ensureCapacity(np);
				for (int i = 0; i < np; i++)
				{
					xCoords[i] = pa.getX(i);
					yCoords[i] = pa.getY(i);
				}
				
				dc.drawPolyline(xCoords, yCoords, np);
			}
			PlatformSpecifics.setStroke(dc, img);
		} else
		{
			Object img = PlatformSpecifics.getStroke(dc);
			// One stroke from the scaled default width and default pattern serves every object,
			// and drawSimple then varies only the colour.
			PlatformSpecifics.setStroke(dc, PlatformSpecifics.createDashedStroke(width, dashes));
			drawSimple(dc, it);
			PlatformSpecifics.setStroke(dc, img);
		}
		state.restore();
	}
	
	@Override
	public final void prepare(boolean clear, boolean interactive, MapComponent comp) throws Exception
	{
		super.prepare(clear, interactive, comp);
		// Inverse of pixels per geo unit on each axis: with factor 1 and 800 pixels across 4000
		// geo units, xScale is 1 / (800 / 4000) = 5.
		xScale = 1f / (float) ((dataset.getFactor(0) * getTransformer().getWidth())
							/ getTransformer().getGeoWidth());
		yScale = 1f / (float) ((dataset.getFactor(1) * getTransformer().getHeight())
							/ getTransformer().getGeoHeight());
	}
	
	private final void drawSimple(Graphics dc, GeoIterator it) throws RaveException
	{
		GeoObject go = it.createGeoObject();
		PointArray pa = new PointArray();
		// Two loops so the colour changes per object only when a colour attribute is bound;
		// otherwise the colour set by the caller stays.
		if (colorStyle.hasValues()) while (it.next(go))
		{
			go.lineGeometry(pa);
			toDisplayArray(pa);
			if (pa.size() == 0) continue;
			dc.setColor(getColor(go));
			int np = pa.size();
			ensureCapacity(np);
			for (int i = 0; i < np; i++)
			{
				this.xCoords[i] = pa.getX(i);
				this.yCoords[i] = pa.getY(i);
			}
			
			dc.drawPolyline(this.xCoords, this.yCoords, np);
		}
		else while (it.next(go))
			{
				go.lineGeometry(pa);
				toDisplayArray(pa);
				if (pa.size() == 0) continue;
				int np = pa.size();
				ensureCapacity(np);
				for (int i = 0; i < np; i++)
				{
					this.xCoords[i] = pa.getX(i);
					this.yCoords[i] = pa.getY(i);
				}
				
				dc.drawPolyline(this.xCoords, this.yCoords, np);
			}
			
	}
	
	private final void ensureCapacity(int minCap)
	{
		// Grows to exactly minCap without copying, which is enough because callers fill the arrays
		// right after.
		if (xCoords.length < minCap)
		{
			xCoords = new int[minCap];
			yCoords = new int[minCap];
		}
	}
}
