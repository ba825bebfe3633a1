/*
 * Base class for raster layers. It reads an interpolation mode from the configuration, remembers
 * the MapComponent passed to prepare(), and sets loading when the subclass's needsRefresh() asks
 * for it. dirtyListener closes the loop: when notified, it marks the map dirty, asks for a repaint
 * and sets loading from isDirty(). Raster layers always report themselves as background and pick
 * nothing.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.RenderingHints;

import prirotor.map.Layer;
import prirotor.map.MapComponent;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.ObjectArray;

public abstract class RasterLayer extends Layer {
    //   ~ Static fields/initializers

    private static final Logger logger = Logger.get("prirotor.map.RasterLayerBase");

    //   ~ Instance fields
    private MapComponent component;

    /**
     * the interpolation mode used by this layer image. defaults to bilinear.
     */
    public Object interpolationMode = RenderingHints.VALUE_INTERPOLATION_BILINEAR;

    /**
     * loading follows isDirty(), so it is cleared only once the subclass reports it is no longer
     * dirty.
     */
    public final ChangeListener dirtyListener =
            new ChangeListener() {
                public final void changed() {
                    MapComponent component = getMapComponent();
                    if (component != null) {
                        component.getMap().setDirty(true);
                        component.repaint(0);
                    }

                    loading = isDirty();
                }
            };

    //   ~ Public methods

    public RasterLayer(ConfigNode config, MapResources r) throws ConfigException {
        super(config);
        // Not buffered by default; MapRenderer sets buffered to true on every layer before
        // rendering.
        buffered = false;
        loadInterpolationMode(config);
    }

    private void loadInterpolationMode(ConfigNode config) {
        // Without the key the current mode is kept, so setProperties() without it leaves the
        // previous mode in place; "BICUBIC" gives bicubic, "NEAREST_NEIGHBOR" gives nearest
        // neighbour, and any other text, such as "LINEAR", gives bilinear.
        if (config.hasValue("interpolationMode")) {
            String interpolationModeString = config.getValue("interpolationMode", "BILINEAR");

            interpolationMode =
                    interpolationModeString.equals("BICUBIC")
                            ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
                            : interpolationModeString.equals("NEAREST_NEIGHBOR")
                            ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                            : RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        }
    }

    /**
     * Get property from the the underlying type with added extra properties for view. The name of
     * the last is: <b>interpolationMode</b>.
     */
    public String getProperty(String key) {
        if ("interpolationMode".equals(key)) {
            Object mode = interpolationMode;

            // Comparing by reference works because the modes are the shared RenderingHints
            // constants; this maps them back to the names the config reads.
            if (mode == RenderingHints.VALUE_INTERPOLATION_BICUBIC) {
                return ("BICUBIC");
            } else if (mode == RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR) {
                return ("NEAREST_NEIGHBOR");
            }

            return ("BILINEAR");
        } else {
            return super.getProperty(key);
        }
    }

    protected void setProperties(ConfigNode config) throws ConfigException {
        loadInterpolationMode(config);

        super.setProperties(config);
    }

    protected abstract boolean needsRefresh(boolean invalidate);

    protected abstract boolean isDirty();

    public final synchronized Bounds2D getCache() {
        return viewBounds.lookup(getTransformer());
    }

    public final void pick(int gridw, int gridh, int cx, int cy, int tolerance, ObjectArray result) {
        // raster layers have nothing to pick
    }

    public void prepare(boolean fast, boolean invalidate, MapComponent comp) throws Exception {
        super.prepare(fast, invalidate, comp);

        try {
            // Guarded by the same lock as getMapComponent(). A null comp, as MapRenderer passes,
            // keeps the component remembered earlier.
            synchronized (this) {
                if (comp != null) {
                    this.component = comp;
                }
            }

            // Failures here are logged and not rethrown, so prepare() continues for the caller.
            refreshIfNeeded(invalidate);
        } catch (Exception e) {
            logger.error("Error while loading layer", e);
        }
    }

    protected final boolean isBackground() {
        return true;
    }

    public final MapComponent getMapComponent() {
        synchronized (this) {
            return component;
        }
    }

    public final void refresh(boolean fast, boolean invalidateCache) throws Exception {
        // A layer with no transformer yet is not refreshed at all.
        if (getTransformer() == null) return;

        super.refresh(fast, invalidateCache);
        refreshIfNeeded(invalidateCache);
    }

    private void refreshIfNeeded(boolean invalidate) {
        if (needsRefresh(invalidate)) {
            // This only ever sets loading; clearing it is left to dirtyListener.
            loading = true;
        }
    }
}
