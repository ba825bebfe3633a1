package prirotor.map;

import java.awt.Graphics;
import java.util.Arrays;

import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;
import prirotor.server.impl.Bounds2D;
import prirotor.server.impl.ConfigException;

/**
 * A layer of a map: something the map draws in its turn, with a name, a visibility, a scale
 * range and its own transformer from its data coordinates to the display.
 * <p />
 * The renderer gives every layer the map's transformer for the current view, calls
 * {@link #prepare} on all layers and then {@link #draw} on each; {@link #refresh} tells whether
 * the layer still waits for data. Configuration values read here: name, visible, crs,
 * minScale, maxScale, pickable, alwaysPickable, intermediateVisible, horizonFactor, offsetX and
 * offsetY.
 */
public abstract class Layer {
    /** Hidden layers draw nothing. */
    public boolean visible = true;
    /** The layer loads its data before it draws, instead of drawing what it has. */
    public boolean synchronous = true;
    /** Data for the current view is still on its way. */
    public boolean incomplete = false;
    /** The current scale is within the layer's range; cleared by layers whose data has no level for it. */
    public boolean levelInRange = true;
    /** The layer is still loading and the map is not yet complete. */
    public boolean loading = false;
    /** The layer is drawn into the map's image buffer. */
    public boolean buffered = false;
    /** The layer has something to draw. */
    public boolean hasData = true;
    /** The layer has labels to draw. */
    public boolean hasLabels = true;
    /** Factors from the layer's data coordinates to world coordinates, per axis. */
    public final double[] sourceFactors_ = { 1.0, 1.0 };
    /** The map's transformer for the current view, set by the renderer before prepare. */
    public CoordinateTransformer mapTransformer;
    /** The geo bounds of the view, worked out again only when the view changes. */
    public final ViewBounds viewBounds = new ViewBounds();

    /**
     * These defaults stay in place for any value the element does not give.
     */
    private String name = "";
    private String crs = "";
    private boolean pickable = true;
    private boolean alwaysPickable = false;
    private boolean intermediateVisible = true;
    private double horizonFactor = 1.0;
    private final int[] offset = new int[2];
    private int minScale = 0;
    private int maxScale = Integer.MAX_VALUE;

    protected Layer() {
    }

    protected Layer(ConfigNode config) {
        // The name is read only here; setProperties goes through readSettings and leaves it as it
        // is.
        name = config.getValue("name", name);
        readSettings(config);
    }

    private void readSettings(ConfigNode config) {
        // Each value falls back to the current field, so a partial element changes only the keys
        // it contains.
        visible = config.getValue("visible", visible);
        crs = config.getValue("crs", crs);
        minScale = config.getValue("minScale", minScale);
        maxScale = config.getValue("maxScale", maxScale);
        pickable = config.getValue("pickable", pickable);
        alwaysPickable = config.getValue("alwaysPickable", alwaysPickable);
        intermediateVisible = config.getValue("intermediateVisible", intermediateVisible);
        horizonFactor = config.getValue("horizonFactor", horizonFactor);
        offset[0] = config.getValue("offsetX", offset[0]);
        offset[1] = config.getValue("offsetY", offset[1]);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The coordinate reference system of the layer's data; empty for the map's own. */
    public String getCrs() {
        return crs;
    }

    public void setCrs(String crs) {
        this.crs = crs;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Visible and in range at the current scale. */
    public boolean isActive() {
        // levelInRange is worked out again by every prepare and refresh.
        return visible && levelInRange;
    }

    public boolean isPickable() {
        return pickable;
    }

    public void setPickable(boolean pickable) {
        this.pickable = pickable;
    }

    /** Picked even when not active. */
    public boolean isAlwaysPickable() {
        return alwaysPickable;
    }

    /** Drawn in the quick passes made while the view moves. */
    public boolean isIntermediateVisible() {
        return intermediateVisible;
    }

    public void setIntermediateVisible(boolean intermediateVisible) {
        this.intermediateVisible = intermediateVisible;
    }

    /** How far towards the horizon a tilted view shows data, in view heights. */
    public double getHorizonFactor() {
        return horizonFactor;
    }

    /** The transformer of the current view. */
    public CoordinateTransformer getTransformer() {
        return mapTransformer;
    }

    /** Display offset of the layer in pixels, x and y. */
    public int[] getOffset() {
        // The array itself is returned, so writing to it changes the layer's offset.
        return offset;
    }

    /** A configuration value of the layer as text, or null when the layer has no such value. */
    public String getProperty(String key) {
        // Only these six keys are answered. Others, such as horizonFactor or offsetX, give null
        // even when configured.
        if ("name".equals(key)) return name;
        if ("visible".equals(key)) return "" + visible;
        if ("crs".equals(key)) return crs;
        if ("minScale".equals(key)) return "" + minScale;
        if ("maxScale".equals(key)) return "" + maxScale;
        if ("pickable".equals(key)) return "" + pickable;
        return null;
    }

    /** Changes configuration values; values not given stay as they are. */
    protected void setProperties(ConfigNode config) throws ConfigException {
        readSettings(config);
    }

    /**
     * Gets the layer ready to draw the current view.
     *
     * @param reload the view changed so that data must be fetched again
     * @param interactive a quick pass while the view moves
     * @param comp the view that shows the map, or null when rendering on the server
     */
    public void prepare(boolean reload, boolean interactive, MapComponent comp) throws Exception {
        // Sets the factors and levelInRange. An override that does not call this leaves both as
        // they were.
        takeView();
    }

    /**
     * Checks the layer against the current view, so that {@link #loading} and
     * {@link #incomplete} tell whether it is ready.
     */
    public void refresh(boolean reload, boolean interactive) throws Exception {
        takeView();
    }

    /** Sets the layer's factors on the transformer and checks the scale range. */
    private void takeView() {
        CoordinateTransformer t = getTransformer();
        // Until the renderer sets a transformer, levelInRange keeps its last value.
        if (t == null) return;
        t.setFactors(sourceFactors_[0], sourceFactors_[1]);
        int scale = t.getScale();
        // Both ends are inclusive, and the defaults of 0 and Integer.MAX_VALUE accept every scale.
        levelInRange = scale >= minScale && scale <= maxScale;
    }

    /** Draws the layer. */
    public abstract void draw(Graphics g) throws Exception;

    /**
     * Adds the objects of the layer within the display rectangle to the list, at most limit.
     * Layers without objects add none.
     */
    public void pick(int minX, int minY, int maxX, int maxY, int limit, ObjectArray result) {
    }

    /** The layer draws the background of the map, which changes only with the view. */
    protected boolean isBackground() {
        return false;
    }

    /** Code of the length unit of the layer's data, or null when unknown. */
    public String getUnitCode() {
        return null;
    }

    /** Releases what the layer holds. */
    public void close() {
    }

    /** Keeps the geo bounds of the last view asked for. */
    public static final class ViewBounds {
        /**
         * The eight view values of the last computation, in the same order as now below.
         */
        private final double[] view = new double[8];
        private Bounds2D bounds;

        /** The geo bounds of the transformer's view: minimum and maximum corner. */
        public final synchronized Bounds2D lookup(CoordinateTransformer t) {
            // Any change in centre, extent, image size, rotation or x factor makes the bounds be
            // computed again.
            double[] now = { t.getGeoCenterX(), t.getGeoCenterY(), t.getGeoWidth(), t.getGeoHeight(),
                    t.getWidth(), t.getHeight(), t.getUp(), t.getXFactor() };
            // The first call always computes, since bounds starts out null.
            if (bounds == null || !Arrays.equals(now, view)) {
                double[] b = new double[4];
                t.getBounds(b);
                bounds = new Bounds2D(b[0], b[1], b[2], b[3]);
                // The view is copied only after the new bounds are made, so the two always belong
                // together.
                System.arraycopy(now, 0, view, 0, view.length);
            }
            // The same Bounds2D instance is returned as long as the view stays the same.
            return bounds;
        }
    }
}
