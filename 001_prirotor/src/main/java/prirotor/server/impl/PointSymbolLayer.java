/*
 * Concrete layer that draws one mark per point object, one at each vertex of a line object, and
 * one near the middle of an area object. The mark is a filled square of the configured width. When
 * the width is 0, it is the image symbol that an attribute table picks for each object. Image
 * nodes in the configuration map attribute values to symbols, and the style settings bind the
 * attribute and the default image.
 */
package prirotor.server.impl;

import java.awt.Graphics;

import prirotor.ClassObject;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/** Draws symbols at point locations, at the vertices of lines and near the middle of areas. */
public final class PointSymbolLayer extends AbstractGeoLayer {
    
    /** Determines the symbol to draw */
    private final AttributeTable symbols = new AttributeTable(null);
    /** Symbol color */
    private ColorSpec color = ViewUtils.defaultColor;
    /**
     * A width above 0 draws squares in place of image symbols.
     */
    private int width = 0;
    
	public PointSymbolLayer(ConfigNode config, MapResources res) throws Exception {
		super(config, res);
		readStyle(config, res);
		
		ConfigNode[] images = config.getSubNodes("image"); 
		if (images != null) {
		    for (int i = 0; i < images.length; i++) {
		        // A node with "file" is keyed by its "value" and loads the image from "file".
		        // Otherwise, it is keyed by "key" and takes the image from "value".
		        boolean isFile = images[i].hasValue("file");
	            String attrvalue = (isFile ? images[i].getValue("value") : images[i].getValue("key"));
	            String imageprop = (isFile ? "file" : "value");
	            ImageSymbol sym = ViewUtils.getSymbolSpec(images[i], imageprop, res, null);
	            symbols.setValueByKey(attrvalue, sym);
		    }
		}				
	}

	private void readStyle(ConfigNode config, MapResources rp) throws ConfigException {
	    width = config.getValue("width", width);
        color = ViewUtils.getColorSpec(config, "color", rp, color);
	    if (config.hasValue("symbolAttribute")) {
	        symbols.bindAttribute(dataset.classObjectByName(className), config.getValue("symbolAttribute"));
        }
        if (config.hasValue("imageAttribute")) {
            // When both attributes are configured, imageAttribute is bound by the later call.
            symbols.bindAttribute(dataset.classObjectByName(className), config.getValue("imageAttribute"));
        }
        if (config.hasValue("image")) {
            symbols.defaultValue = ViewUtils.getSymbolSpec(config, "image", rp, 
                    (ImageSymbol)symbols.defaultValue);
        }	    
	}
	
	@Override
	public final String getProperty(String key) {
	    if ("width".equals(key)) {
	        return "" + width;
	    } else if ("color".equals(key)) {
	        return color.toString();
	    } else if ("imageAttribute".equals(key)) {
	        return symbols.attributeName;
	    } else if ("image".equals(key)) {
	        return ViewUtils.asString(symbols.defaultValue);
	    }
	    return super.getProperty(key);
	}
	
    @Override
    protected final void setProperties(ConfigNode config) throws ConfigException {
        // Runtime property updates pass no resources to the style reader.
        readStyle(config, null);
        super.setProperties(config);
    }
    
	@Override
	public final void drawIterator(Graphics g, GeoIterator it) throws RaveException {
	    g.setColor(color.color);
	    g.setPaintMode();
	    // The geometry class decides the placement: -1 marks every vertex of a line, 1 marks one
	    // point near the middle of an area, and 0 marks a single point.
	    int direction = 0;
        switch (it.getClassObject().getBaseType()) {
        case ClassObject.GEO_LINK_TYPE:
        case ClassObject.GEO_LINE_TYPE:
            direction = -1; // Draw symbols at every vertex of lines
            break;
        case ClassObject.GEO_RING_TYPE:
        case ClassObject.GEO_POLYGON_TYPE:
            direction = 1; // Draw symbols near the middle of polygon
            break;
        default:
            direction = 0; // Draw symbol at point
            break;
        }
        GeoObject o = it.createGeoObject();
        int[] p = new int[2];
        while (it.next(o)) {
            if (direction > 0) {
                PointArray out = new PointArray();
                o.lineGeometry(out);
                if (out.size() == 0) continue;
                int midX = 0, midY = 0, fromInd;
                // Four vertices spread over the ring are averaged in dataset units. For example,
                // 10 points give step 2 and use indices 1, 3, 5 and 7. With fewer than 5 points,
                // step is 0 and the first vertex is used four times.
                int step = out.size() / 5;
                for (int j = 0; j < 4; j++) {
                    fromInd = j * step + step / 2;
                    midX += out.get(0, fromInd);
                    midY += out.get(1, fromInd);
                }
                p[0] = midX / 4;
                p[1] = midY / 4;
            } else if (direction < 0) {
                PointArray out = new PointArray();
                o.lineGeometry(out);
                if (out.size() == 0) continue;
                // Every vertex except the last is drawn here. The last one is drawn by the shared
                // code after the branch.
                for (int j = 0; j < out.size() - 1; j++) {
                    int[] x = new int[] { out.getX(j), out.getY(j) };
                    toDisplay(x, x);
                    drawObject(g, o, x[0], x[1]);
                }
                
                p[0] = out.getX(out.size() - 1);
                p[1] = out.getY(out.size() - 1);
            } else { // Draw symbol at point
                o.pointGeometry(p);
                // A point at (0, 0) is treated as having no location and is not drawn.
                if (p[0] == 0 && p[1] == 0) continue;
            }
            toDisplay(p, p);
            drawObject(g, o, p[0], p[1]);
        }
	}
    
    private void drawObject(Graphics g, GeoObject o, int x, int y) {
        ImageSymbol symbol = (ImageSymbol)symbols.getValueForObject(o);
        if (width > 0) {
            // The square is centred on the location. For example, width 6 at (100, 50) fills 6×6
            // pixels from (97, 47).
            g.fillRect(x - width / 2, y - width / 2, width, width);
        } else if (symbol != null) {
            symbol.draw(g, x, y);
        }
    }
}
