package prirotor.server.impl;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * Renderer that handles polygonal geiometries only.
 */
public final class PolygonLayer extends AbstractGeoLayer {

    //~ Static fields/initializers

    private static boolean patternsEnabled = false;
    /**
     * Fill color used when no color is configured.
     */
    private static final ColorSpec defaultFillColor = new ColorSpec("", Color.green);

    //~ Instance fields

    /**
     * Attribute might be null if no attribute is set in the configuration file.
     */
    private final AttributeTable colors = new AttributeTable(defaultFillColor);

    /**
     * these arrays and this counter are reused at each point on which a geograpical feature is
     * rendered. This is a performance optimization.
     */
    private int[] xs = new int[200];
    /**
     * NOTE: these arrays and this counter are reused at each point on which a geograpical feature
     * is rendered. This is a performance optimization.
     */
    private int[] ys = new int[200];
    private int pointCount = 0;

    private ImageSymbol pattern = null;
    private boolean usePattern = false;

    //~ Public methods

    public PolygonLayer(ConfigNode p, MapResources r) throws Exception {
        super(p, r);
        loadStyle(p, r);

        ConfigNode[] colorNodes;
        // Per-key colors are read only when colorAttribute is set.
        if (p.hasValue("colorAttribute") && (colorNodes = p.getSubNodes("color")) != null) {
            for (int i = 0; i < colorNodes.length; i++) {
                String key = colorNodes[i].getValue("key");
                // A key entry without a value falls back to the default fill color.
                ColorSpec color = ViewUtils.getColorSpec(colorNodes[i], "value", r, defaultFillColor);
                this.colors.setValueByKey(key, color);
            }
        }
    }

    private void loadStyle(ConfigNode p, MapResources r) throws ConfigException {
        if (p.hasValue("color")) {
            colors.defaultValue = ViewUtils.getColorSpec(p, "color", r, (ColorSpec) colors.defaultValue);
        }

        if (p.hasValue("pattern")) {
            // An empty pattern value switches patterns off.
            if (p.getValue("pattern").length() == 0) {
                pattern = null;
                this.usePattern = false;
            } else {
                pattern = ViewUtils.getSymbolSpec(p, "pattern", r, pattern);
                // A pattern is used only when the platform supports it.
                this.usePattern = PlatformSpecifics.isAvailable() && pattern != null;
            }
        }

        if (p.hasValue("colorAttribute")) {
            colors.bindAttribute(dataset.classObjectByName(className), p.getValue("colorAttribute"));
        }
    }

    /**
     * Get property from the the underlying type with added extra properties for view. The names of
     * the last are: <b>color</b>, <b>colorAttribute</b>, <b>pattern</b>.
     */
    public final String getProperty(String key) {
        if ("color".equals(key)) {
            return colors.defaultValue.toString();
        } else if ("colorAttribute".equals(key)) {
            return colors.attributeName;
        } else if ("pattern".equals(key)) {
            return ViewUtils.asString(pattern);
        } else {
            return super.getProperty(key);
        }
    }

    protected final void setProperties(ConfigNode config) throws ConfigException {
        // Passing null resources means '$' references cannot be resolved when reconfiguring.
        loadStyle(config, null);
        super.setProperties(config);
    }

    public final void drawIterator(Graphics graphics, GeoIterator iterator) throws RaveException {
        if (usePattern) {
            // With a pattern set, every polygon is filled with it and per-object colors are
            // ignored.
            PlatformSpecifics.drawImage(graphics, pattern.image.getImage());
        } else {
            graphics.setColor(((ColorSpec) colors.defaultValue).color);
            graphics.setPaintMode();
        }

        GeoObject go = iterator.createGeoObject();
        PointArray poly = new PointArray();
        PointArray withHoles = new PointArray(2, 0);
        IntArray partEnds = new IntArray();

        while (iterator.next(go)) {
            go.complexGeometry(poly, partEnds);
            PointArray shape = poly;

            // multi part geometries are merged into one path, the later parts become holes.
            if (partEnds.size() > 1) {
                // Each hole adds two points, one that closes it and one that returns to the shell.
                int newSize = poly.size() + 2 * (partEnds.size() - 1);
                // Example: a 10-point shell plus a 5-point hole gives 15 + 2 = 17.
                withHoles.resize(newSize);

                int start = 0;
                int size = partEnds.get(0);
                int polyIdx;

                // fist polygon ...
                for (polyIdx = 0; start < size; start++, polyIdx++) {
                    withHoles.setX(polyIdx, poly.getX(start));
                    withHoles.setY(polyIdx, poly.getY(start));
                }

                // rest of polygons must become holes...
                for (int i = 1; i < partEnds.size(); i++) {
                    start = partEnds.get(i - 1);
                    int end = partEnds.get(i) - 1;

                    // remember where the hole starts
                    int holePoint = polyIdx;
                    // Holes are copied in reverse to wind opposite to the shell.
                    for (int j = end; j >= start; j--, polyIdx++) {
                        withHoles.setX(polyIdx, poly.getX(j));
                        withHoles.setY(polyIdx, poly.getY(j));
                    }

                    // close the hole...
                    withHoles.setX(polyIdx, withHoles.getX(holePoint));
                    withHoles.setY(polyIdx++, withHoles.getY(holePoint));

                    // go back to the last point of the outer shell
                    withHoles.setX(polyIdx, withHoles.getX(size - 1));
                    withHoles.setY(polyIdx++, withHoles.getY(size - 1));
                }
                shape = withHoles;
            }

            // Empty shapes are skipped; the ring is closed when it is open.
            if (shape.size() == 0) {
                continue;
            }
            if (shape.getX(0) != shape.getX(shape.size() - 1)
                    || shape.getY(0) != shape.getY(shape.size() - 1)) {
                shape.resize(shape.size() + 1);
                shape.setX(shape.size() - 1, shape.getX(0));
                shape.setY(shape.size() - 1, shape.getY(0));
            }

            toDisplayArray(shape);
            int cnt = shape.size();

            if (cnt == 0) {
                continue;
            }

            // The arrays only ever grow, so they keep the size of the largest polygon seen.
            if (xs.length < cnt) {
                xs = new int[cnt];
                ys = new int[cnt];
            }

            pointCount = cnt;

            for (int i = 0; i < cnt; i++) {
                xs[i] = shape.getX(i);
                ys[i] = shape.getY(i);
            }

            if (!usePattern) {
                // Colors are chosen per object from the bound attribute, falling back to the
                // default.
                graphics.setColor(((ColorSpec) colors.getValueForObject(go)).color);
            }

            if (pointCount != 0) {
                graphics.fillPolygon(xs, ys, pointCount);
            }
        }

    }
}
