package prirotor.map;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.server.impl.AbstractLineLayer;
import prirotor.server.impl.BaseLabelLayer;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.ConfigParseException;
import prirotor.server.impl.DatasetOpener;
import prirotor.server.impl.GeoMapProperties;
import prirotor.server.impl.MapSettings;
import prirotor.server.impl.PointSymbolLayer;
import prirotor.server.impl.PolygonLayer;
import prirotor.server.impl.SideLabelLayer;
import prirotor.server.impl.TextLayer;

/**
 * A map: the view (image size, centre, extent and rotation in a coordinate reference system),
 * the layers drawn in order, and the resources they share.
 * <p />
 * A map element holds the view properties read by {@link GeoMapProperties}, the Resources and
 * Labeler elements read by {@link MapResources}, and the layers, each an element named after
 * its kind: LineLayer and the other ...LineLayer kinds, PolygonLayer, PointSymbolLayer,
 * TextLayer, SideLabelLayer, LabelLayer and the other ...LabelLayer kinds, WmsLayer,
 * TiledRasterLayer and RouteLayer.
 */
public final class GeoMap {
    /** Raster and route layers, loaded by name so that a map without them needs none of their support. */
    private static final String[][] NAMED_LAYERS = {
        { "WmsLayer", "prirotor.server.impl.WmsLayer" },
        { "TiledRasterLayer", "prirotor.map.TiledRasterLayer" },
        { "RouteLayer", "prirotor.map.RouteLayer" },
    };

    /**
     * Layers in drawing order: addLayer appends, so a later layer is drawn over the earlier ones.
     */
    private final Vector layers = new Vector();
    private final MapSettings settings;
    private final MapResources resources;

    private int width;
    private int height;
    private double geoCenterX;
    private double geoCenterY;
    private double geoWidth;
    private double geoHeight;
    private int up;
    private int minScale;
    private int maxScale;
    private String crs;
    private String lengthUnitCode;
    private double metersPerUnit;
    private boolean adaptiveProjection = true;
    private final Color background;
    /** The map must be painted again; set by layers whose data arrived. */
    private boolean dirty = false;

    /** An empty map with the default view. */
    public GeoMap() {
        this.settings = new MapSettings();
        this.resources = new MapResources();
        // takeView fills the view fields and returns the background, which only a constructor can
        // assign to the final field.
        this.background = takeView(new GeoMapProperties());
    }

    /**
     * Reads a map element and makes its layers.
     *
     * @param config the map element
     * @param settings settings of the device rendered for
     * @param opener opens the datasets of the layers
     * @param shared threads and caches shared with other maps
     */
    public GeoMap(ConfigNode config, MapSettings settings, DatasetOpener opener, SharedResources shared)
            throws ConfigException, RaveException {
        this.settings = settings;
        this.background = takeView(new GeoMapProperties(config));
        // Resources come before the layers below, because every layer constructor is handed them.
        this.resources = new MapResources(config, opener, shared);
        try {
            ConfigNode[] nodes = config.getSubNodes();
            for (int i = 0; i < nodes.length; i++) {
                // Elements that are not layers, such as Resources and Labeler, give null and are
                // skipped.
                Layer layer = createLayer(nodes[i]);
                if (layer != null) {
                    addLayer(layer);
                }
            }
        } catch (ConfigException | RaveException | RuntimeException e) {
            // Layers already added and datasets already opened are released before the failure is
            // passed on. ConfigException, RaveException and runtime exceptions keep their type.
            close();
            throw e;
        } catch (Exception e) {
            close();
            // Other checked exceptions, such as those from reflective layer creation, are reported
            // against the map element.
            throw new ConfigParseException(config, "Layer failed: " + e.getMessage());
        }
        // Without a unit of its own the map takes that of its first layer that knows one.
        for (int i = 0; i < layers.size() && lengthUnitCode.length() == 0; i++) {
            // The loop ends as soon as a layer supplies a unit, so the first layer that knows one
            // decides.
            String unit = getLayer(i).getUnitCode();
            if (unit != null) setLengthUnitCode(unit);
        }
    }

    private Color takeView(GeoMapProperties p) {
        width = p.width;
        height = p.height;
        geoCenterX = p.geoCenterX;
        geoCenterY = p.geoCenterY;
        geoWidth = p.geoWidth;
        // Without a geo height the extent keeps square pixels. For example, geo width 1000 on a
        // 400 by 300 image gives geo height 750.
        geoHeight = p.geoHeight > 0 ? p.geoHeight : p.geoWidth * p.height / p.width;
        up = p.up;
        minScale = p.minScale;
        maxScale = p.maxScale;
        crs = p.crs;
        lengthUnitCode = p.lengthUnitCode;
        // Kept in step with the unit code so that getScale can turn geo units into metres.
        metersPerUnit = GeoMapProperties.metersPerUnit(p.lengthUnitCode);
        return p.background;
    }

    /**
     * Makes the layer an element stands for, or null when the element is not a layer.
     */
    private Layer createLayer(ConfigNode node) throws Exception {
        String name = node.getName();
        if (name.endsWith("LineLayer")) return AbstractLineLayer.create(node, resources);
        if (name.equals("PolygonLayer")) return new PolygonLayer(node, resources);
        if (name.equals("PointSymbolLayer")) return new PointSymbolLayer(node, resources);
        if (name.equals("TextLayer")) return new TextLayer(node, resources);
        // This must come before the general LabelLayer suffix test below, which would otherwise
        // catch SideLabelLayer.
        if (name.equals("SideLabelLayer")) return new SideLabelLayer(node, resources);
        if (name.endsWith("LabelLayer")) return BaseLabelLayer.create(node, resources);
        for (int i = 0; i < NAMED_LAYERS.length; i++) {
            if (name.equals(NAMED_LAYERS[i][0])) return createNamedLayer(NAMED_LAYERS[i][1], node);
        }
        // Any other element ending in Layer is rejected rather than ignored; elements with other
        // names give null.
        if (name.endsWith("Layer")) throw new ConfigParseException(node, "Unknown layer <" + name + ">.");
        return null;
    }

    private Layer createNamedLayer(String className, ConfigNode node) throws Exception {
        try {
            // Loaded by name, so a missing class only matters to maps that use that kind of layer.
            Class cls = Class.forName(className);
            // The route layer also takes the component that observes its images; there is none
            // on the server.
            if (className.endsWith("RouteLayer")) {
                Constructor c = cls.getConstructor(new Class[] { ConfigNode.class, Component.class, MapResources.class });
                return (Layer) c.newInstance(new Object[] { node, null, resources });
            }
            Constructor c = cls.getConstructor(new Class[] { ConfigNode.class, MapResources.class });
            return (Layer) c.newInstance(new Object[] { node, resources });
        } catch (InvocationTargetException e) {
            // The layer constructor's own exception is passed on unwrapped, so callers see its
            // ConfigException or RaveException.
            Throwable cause = e.getTargetException();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(e.getMessage());
        } catch (ClassNotFoundException e) {
            // A kind whose class is not on the classpath is reported against its element.
            throw new ConfigParseException(node, "<" + node.getName() + "> is not available.");
        }
    }

    public int getWidth() {
        return width;
    }

    /** Sets the image width; the height of the extent follows unless the projection is fixed. */
    public void setWidth(int width) {
        this.width = width;
        adapt();
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
        adapt();
    }

    /** Keeps square pixels: the geo height follows the geo width and the image size. */
    private void adapt() {
        // At width 0 the geo height is left unchanged, which avoids dividing by zero. For example,
        // geo width 2000 on 800 by 600 gives 1500.
        if (adaptiveProjection && width > 0) {
            geoHeight = geoWidth * height / width;
        }
    }

    /** With an adaptive projection the geo height follows the width; without, both are set. */
    public void setAdaptiveProjection(boolean adaptive) {
        this.adaptiveProjection = adaptive;
        adapt();
    }

    public double getGeoCenterX() {
        return geoCenterX;
    }

    public double getGeoCenterY() {
        return geoCenterY;
    }

    public void setGeoCenterX(double x) {
        geoCenterX = x;
    }

    public void setGeoCenterY(double y) {
        geoCenterY = y;
    }

    public void setGeoCenter(double x, double y) {
        setGeoCenterX(x);
        setGeoCenterY(y);
    }

    public double getGeoWidth() {
        return geoWidth;
    }

    /** Sets the extent of the view; with an adaptive projection only the width is kept. */
    public void setGeoSize(double width, double height) {
        this.geoWidth = width;
        this.geoHeight = height;
        // With an adaptive projection, adapt overwrites the height just set.
        adapt();
    }

    /** The map scale denominator of the current view on the device rendered for, at most Integer.MAX_VALUE. */
    public int getScale() {
        // An image without width has no scale, so 0 is returned instead of dividing by zero.
        if (width <= 0) return 0;
        // For example, geo width 1000 with metersPerUnit 1 over 1000 pixels of pixelSize 0.00028
        // gives 3571. The cap keeps huge extents from wrapping on the int cast.
        return (int) Math.min(Math.round(geoWidth * metersPerUnit / (width * settings.pixelSize)), Integer.MAX_VALUE);
    }

    /** Sets the extent so that the map has the given scale denominator at the current size. */
    public void setScale(int scale) {
        // This is the inverse of getScale. The cast to double comes first so that scale times
        // width cannot overflow an int.
        setGeoSize((double) scale * width * settings.pixelSize / metersPerUnit,
                (double) scale * height * settings.pixelSize / metersPerUnit);
    }

    public int getMinScale() {
        return minScale;
    }

    public int getMaxScale() {
        return maxScale;
    }

    /** The view's extent without rotation: minimum x and y, maximum x and y. */
    public void getGeoBounds(double[] bounds) {
        // bounds needs room for four values. The rotation in up is not applied.
        bounds[0] = geoCenterX - geoWidth / 2;
        bounds[1] = geoCenterY - geoHeight / 2;
        bounds[2] = geoCenterX + geoWidth / 2;
        bounds[3] = geoCenterY + geoHeight / 2;
    }

    public String getCrs() {
        return crs;
    }

    public void setCrs(String crs) {
        this.crs = crs;
    }

    public String getLengthUnitCode() {
        return lengthUnitCode;
    }

    public void setLengthUnitCode(String code) {
        this.lengthUnitCode = code;
        this.metersPerUnit = GeoMapProperties.metersPerUnit(code);
    }

    /** Direction of the top of the view in degrees, clockwise from north. */
    public void setUp(int up) {
        this.up = up;
    }

    public Color getBackground() {
        return background;
    }

    public int getLayerCount() {
        return layers.size();
    }

    public Layer getLayer(int i) {
        return (Layer) layers.elementAt(i);
    }

    /** Adds a layer on top of the others. */
    public void addLayer(Layer layer) {
        layers.addElement(layer);
    }

    /** Marks that the map must be painted again. */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * A transformer for the current view, shifted by a layer's display offset.
     *
     * @param old the layer's transformer to reuse, or null for a new one
     * @param offsetX display offset in pixels
     * @param offsetY display offset in pixels
     * @param layerCrs the layer's coordinate reference system; empty for the map's own. Layers
     *        are drawn in the map's system; those fetching images ask for it themselves.
     */
    public CoordinateTransformer createTransformer(CoordinateTransformer old, int offsetX, int offsetY, String layerCrs) {
        // Reusing old lets a layer keep one transformer instance across views.
        CoordinateTransformer t = old != null ? old : new CoordinateTransformer();
        // Layers pick dataset levels by geo units per pixel, whatever the map's length unit.
        t.setView(geoCenterX, geoCenterY, geoWidth, geoHeight, width, height, up, getScale(),
                1.0, offsetX, offsetY);
        return t;
    }

    /** Closes the layers and the datasets. */
    public void close() {
        // This also runs when the constructor fails part way. Layers are closed before the
        // datasets they were given.
        for (int i = 0; i < layers.size(); i++) {
            getLayer(i).close();
        }
        resources.close();
    }
}
