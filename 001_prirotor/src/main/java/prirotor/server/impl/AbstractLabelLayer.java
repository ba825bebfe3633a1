package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.GeoIterator;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * Draws the labels of an underlying Translatable.
 */
public abstract class AbstractLabelLayer extends BaseLabelLayer {
    //   ~ Static fields/initializers

    private static final Logger logger = Logger.get("prirotor.map.NormalLabelLayer");

    //   ~ Public methods

    /**
     * Constructs a Label layer for the given underlying translatable.
     */
    public AbstractLabelLayer(ConfigNode p, MapResources r) throws Exception {
        super(p, r);
        applyConfig(p, r);
    }

    /**
     * Font resources are looked up only when r is given; setProperties passes null.
     */
    private void applyConfig(ConfigNode p, MapResources r) throws ConfigException {
        // add the default font информация from the place
        FontSpec defaultFont = ViewUtils.getFontSpec(p, "font", r, null);
        String fontAttribute = p.getValue("fontAttribute", (String) null);
        // Takes the class object named by className from dataset.
        textAccessor.init(dataset.classObjectByName(className), defaultFont, fontAttribute);

        // add the attribute based fonts (only if we have a fontAttribute of course
        if (p.hasValue("fontAttribute")) {
            ConfigNode[] fonts;
            if ((fonts = p.getSubNodes("font")) != null) {
                for (int i = 0; i < fonts.length; i++) {
                    String key = fonts[i].getValue("key");
                    FontSpec font = ViewUtils.getFontSpec(fonts[i], "value", r, null);
                    // A null font is skipped quietly, since the default passed above is null.
                    if (font != null) {
                        try {
                            textAccessor.addFont(key, font);
                        } catch (Exception ex) {
                            throw new ConfigException("Font failed in label layer: "
                                    + ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Get property from the the underlying type with added extra properties for view. The names of
     * the last are: <b>rotated</b>, <b>font</b> and <b>fontAttribute</b>.
     */
    public String getProperty(String key) {
        if ("rotated".equals(key)) {
            return Boolean.valueOf(isRotated()).toString();
        } else if ("font".equals(key)) {
            return textAccessor.getDefaultFont().toString();
        } else if ("fontAttribute".equals(key)) {
            return textAccessor.getFontAttributeName();
        } else {
            return super.getProperty(key);
        }
    }

    protected void setProperties(ConfigNode config) throws ConfigException {
        // Reconfiguring happens without resources, so '$' references cannot be resolved here.
        applyConfig(config, null);
        super.setProperties(config);
    }

    /**
     * This method has to be overwritten by the subclasses so we are able to rely on the config.
     */
    protected abstract boolean isRotated();

    public final void prepare(boolean fast, boolean invalidate, final MapComponent component)
            throws Exception {
        // The renderer is cleared first so an early return leaves no stale labels behind.
        labelRenderer = null;
        level = -1;
        super.prepare(fast, invalidate, component);
        try {
            GeoIterator iterator = super.getIterator(true);
            // A fast pass skips layers that are not visible at intermediate stages, and nothing is
            // drawn without data.
            if ((fast && !isIntermediateVisible()) || iterator == null) {
                loading = false;
                return;
            }

            // if available, calculate the metrics on the real graphics
            if (component != null) {
                // Metrics come from the live component graphics only when one is present.
                textAccessor.calculateMetrics(component.getComponent().getGraphics());
            }
            labelRenderer = labeler.createLabel(iterator,
                    textAccessor,
                    placement,
                    priority,
                    getTransformer(),
                    isRotated(),
                    updateLevel(),
                    subPriorityFactor);
        } catch (Exception e) {
            logger.error("error on preparing layer", e);
            // Checked exceptions are logged and rethrown as an Error carrying only the message.
            throw new Error(e.getMessage());
        }
    }
}
