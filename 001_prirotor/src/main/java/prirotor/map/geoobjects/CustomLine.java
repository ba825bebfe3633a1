/*
 * Represents a map line as a list of geographic points drawn as an open polyline. It uses its own
 * colour, or magenta while selected, and a wider stroke when the width exceeds one pixel and
 * platform strokes are available. For picking, the points are converted to display coordinates,
 * the base class's pick must pass first, and then the line is tested against the given rectangle.
 */
package prirotor.map.geoobjects;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.geometry.PointArray2D;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.PointFunctions;
import prirotor.server.impl.ColorSpec;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.GraphicsState;
import prirotor.server.impl.PlatformSpecifics;
import prirotor.server.impl.ViewUtils;

/** A line geo object. */
public class CustomLine
extends GeoPointsObject
{
    private ColorSpec style = new ColorSpec("default", Color.blue);
    /**
     * The width is in pixels, and only values above 1 change the stroke.
     */
    private int lineWidth = 4;

    public CustomLine() {}
    @Override
    public String getClassName() { return "CustomLine"; }

    /**
     * Constructs a line with the given points.
     */
    public CustomLine(PointArray2D geometry) {
        super(geometry);
        // The check runs after the geometry is passed to the base class. With no "posList", the
        // config constructor's default empty array makes this throw.
        if (geometry.size() < 2) {
            throw new IllegalArgumentException("A CustomLine must have at least two points.");
        }
    }

    public CustomLine(PointArray2D geometry, Color color, int lineWidth) {
        this(geometry);
        this.style.setColor(color);
        this.lineWidth = lineWidth;
    }

    /**
     * Reads "posList", "color" (default blue) and "width" (default 4) from the node, and leaves
     * resources unused.
     */
    public CustomLine(ConfigNode objectDef, MapResources resources)
    throws ConfigException {
        this(
            ViewUtils.getPointArray(objectDef, "posList", new PointArray2D()),
            ViewUtils.getColor(objectDef, "color", Color.blue),
            objectDef.getValue("width", 4)
        );
    }

    /** Returns width of the line in pixels. */
    public final int getLineWidth() { return this.lineWidth; }

    /** Sets width of this line in pixels. */
    public final void setLineWidth(int width) { this.lineWidth = width; }

    /** Returns color of the line. */
    public final Color getColor() { return this.style.color; }

    /** Sets color of this line. */
    public final void setColor(Color color) { this.style.setColor(color); }

    /**
     * Draws the geo object to the given graphics.
     */
    @Override
    public void draw(Graphics g, CoordinateTransformer trafo) {
        // The geometry can change after construction, so drawing is skipped once fewer than two
        // points remain.
        if (this.getGeometry(null).size() < 2) {
            return;
        }
        if (this.isSelected()) {
            g.setColor(Color.magenta);
        } else {
            g.setColor(this.getColor());
        }
        // The state is captured after the colour is set, and restore is called at the end of draw.
        GraphicsState gfxState = new GraphicsState(g, true);
        PointArray pointArray = new PointArray(2, this.getGeometry(null).size());
        trafo.geo2display(this.getGeometry(null), pointArray);
        ColorSpec style = this.style;
        CustomLine line = this;
        Object state = null;

        int count = pointArray.size();

        // handle line color
        g.setColor(line.isSelected() ? Color.magenta : style.color);

        // handle wide line
        if (line.lineWidth > 1 && PlatformSpecifics.isAvailable()) {
            // The previous stroke is kept so that the wide stroke does not leak into later drawing
            // on the same graphics.
            state = PlatformSpecifics.getStroke(g);
            PlatformSpecifics.setStroke(g, PlatformSpecifics.createStroke(line.lineWidth));
        }

        // note: we already got display points (geo2display call above)
        int[] x = new int[count];
        int[] y = new int[count];

        pointArray.resize(count);
        // The display points are copied into plain int arrays because drawPolyline takes separate
        // x and y arrays.
        for (int j = 0; j < count; ++j) {
            x[j] = pointArray.getX(j);
            y[j] = pointArray.getY(j);
        }
        g.drawPolyline(x, y, count);

        // restore graphics - note that the line width is part of the state
        if (state != null) {
            // The stroke is put back first, then gfxState.restore runs.
            PlatformSpecifics.setStroke(g, state);
        }
        gfxState.restore();
    }

    @Override
    public boolean pick(int[] xCoords, int[] yCoords, CoordinateTransformer trafo) {
        PointArray displayCoords = new PointArray();
        trafo.geo2display(this.getGeometry(null), displayCoords);
        // The cheaper base test runs first, and the line overlap test runs only when it passes.
        if (!super.pick(xCoords, yCoords, trafo)) {
            return false;
        }
        return PointFunctions.lineOverlapsRectangle(
            displayCoords, xCoords, yCoords);
    }
}
