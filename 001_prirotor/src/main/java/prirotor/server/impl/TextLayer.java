package prirotor.server.impl;

import java.awt.Graphics;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * Displays text strings attached to geographic objects on the map.
 *
 */
public final class TextLayer extends AbstractGeoLayer {
    private ColorSpec color = ViewUtils.defaultColor;
    /**
     * 32767 marks "no text attribute"; the constructor rejects a layer that still holds it after
     * reading the configuration, and drawing skips the text when it is still set.
     */
    private short textAttributeId = 32767;
    private short textAttributeType;
    private FontSpec font = ViewUtils.defaultFont;





    /**
     * Initializes the text layer.
     * <p />
     * <b>Configuration options</b>
     * <dl>
     * <dt>color (colorspec)<dd>The color to be used for labels.
     * <dt>font (fontspec)<dd>The font to be used for labels.
     * <dt>textAttribute (attribute)<dd>The attribute name to be used as the text for labels.
     * </dl>
     * 
     * @param config
     *        Configuration of the layer.
     * @param resources
     *        [MapResources].
     * @throws Exception
     *        If the layer can't be configured, or textAttribute is missing.
     */
	public TextLayer(ConfigNode config, MapResources resources) throws Exception {
		super(config, resources);
        readConfig(config, resources);
        // Checked after readConfig so a missing textAttribute entry leaves the marker untouched
        // and fails here.
        if (textAttributeId == 32767)
            throw new ConfigException("textAttribute must be specified in a TextLayer");
	}


   /**
    * Read selected properties from configuration.
    *
    * @param config ConfigNode providing the configuration options
    * @param resources Map resource provider, or <CODE>null</CODE> when
    *        the layer is reconfigured with setProperties().
    * @throws ConfigException Configuration error
    */
    private void readConfig(ConfigNode config, MapResources resources) throws ConfigException {
        color = ViewUtils.getColorSpec(config, "color", resources, color);
        font = ViewUtils.getFontSpec(config, "font", resources, font);

        // When textAttribute is absent the previous id and key are kept, so setProperties without
        // it leaves the label attribute unchanged.
        if (config.hasValue("textAttribute")) {
	   textAttributeId = dataset.classObjectByName(className).getAttributeId(config.getValue("textAttribute"));
	   // The key is derived from the same class object and id, and must be refreshed whenever the
	   // id changes or attributeToString reads the wrong type.
	   textAttributeType = ServerUtil.getAttributeType(dataset.classObjectByName(className), textAttributeId);
	}
    }

    /**
     * Returns the value of the specified <code>property</code>.
     *
     * @param p property
     * @return String
     */
    public final String getProperty(String p) {
        if ("font".equals(p)) {
            return font.toString();
        }
        if ("color".equals(p)) {
            return color.toString();
        }
        if ("textAttribute".equals(p)) {
            return dataset.classObjectByName(className).getAttributeName(textAttributeId);
        }

        return super.getProperty(p);
    }

    /**
     * Set the new configuration properties.
     *
     * @param config ConfigNode providing the new configuration
     * @throws ConfigException Unable to set new configuration
     */
    protected final void setProperties(ConfigNode config) throws ConfigException {
        // Own fields are read before the superclass applies the rest of the new configuration;
        // resources is null here, so the color and font lookups fall back on the current values.
        readConfig(config,null);
        super.setProperties(config);
    }


   /**
    * Displays the text strings from a GeoIterator.
    * <p />
    * Depending on the base type of the class, the text is placed either at the
    * mean of four points sampled along the line geometry, or at the point
    * geometry of each geographic object. Objects located at (0, 0) are skipped.
    *
    * @param g The graphics context to draw the geographic objects on.
    * @param iterator Iterator referencing the geographic objects to draw.
    * @exception RaveException
    * @see RaveException
    * @see GeoIterator
    * @see java.awt.Graphics
    */
	@Override
	public final void drawIterator(Graphics g, GeoIterator iterator) throws RaveException {
	  	int baseType = iterator.getClassObject().getBaseType();
		int pos[] = new int[2];
		int x = 0, y = 0, cx = 0, cy = 0;
		g.setColor(color.color);
		g.setPaintMode();
		g.setFont(font.font);

		// True if the label is placed in the middle of the line geometry
		boolean useCenterpoint = ((baseType != 1) &&
					  (baseType != 4));

		GeoObject go = iterator.createGeoObject();
		PointArray pa = (useCenterpoint ? new PointArray() : null);
		for (; iterator.next(go); ) {
			if (useCenterpoint) {
				go.lineGeometry(pa);
				if (pa.size() == 0)
					continue;
				cx = cy = 0;
				// Samples four points at the middle of the first four fifths of the line. For 10
				// points step is 2, giving indices 1, 3, 5, 7. With fewer than 5 points step is 0
				// and all four samples are point 0.
				int step = pa.size()/5;
				for (int b = 0; b < 4; b++) {
					cx += pa.get(0,b*step+step/2);
					cy += pa.get(1,b*step+step/2);
				}
				// Integer division of the summed coordinates; large world coordinates summed four
				// times could overflow int.
				cx /= 4;
				cy /= 4;
				pos[0] = cx;
				pos[1] = cy;
			} else {
				go.pointGeometry(pos);
				cx = pos[0];
				cy = pos[1];
			}
			// An object whose position is exactly (0, 0) is treated as having no position and is
			// not drawn.
			if ((cx != 0) || (cy != 0)) {
				// World-coordinates to pixel coordinates
				pos[0] = cx;
				pos[1] = cy;
				// pos is used as both input and output of toDisplay.
				toDisplay(pos,pos);
				x = pos[0];
				y = pos[1];

				if (textAttributeId != 32767) {
				    g.drawString(ServerUtil.attributeToString(go,textAttributeId,textAttributeType), x, y);
			        }
			}
		}
		
	}


}
