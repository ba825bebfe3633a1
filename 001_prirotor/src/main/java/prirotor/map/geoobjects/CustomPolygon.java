/*
 * Represents a map polygon given by geographic points, filled with its colour (default green), or
 * magenta while selected. A two-point geometry encloses no area, so it is drawn as a single line.
 * Picking converts the points to display coordinates and closes the ring if needed. It then tests
 * the ring against the rectangle, but only after the geometry check and the base class's pick have
 * passed.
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
import prirotor.server.impl.ViewUtils;

public class CustomPolygon
extends GeoPointsObject
{
    private ColorSpec style = new ColorSpec("default", Color.green);

    public CustomPolygon() {}
    @Override
    public String getClassName() { return "CustomPolygon"; }

    public CustomPolygon(PointArray2D geometry) {
        super(geometry);
        // Fewer than two points are rejected here. The config constructor with no "posList" passes
        // an empty array, so it fails the same way.
        if (geometry.size() < 2) {
            throw new IllegalArgumentException("A CustomPolygon must have at least two points.");
        }
    }

    /**
     * Constructs a polygon from the given geo points.
     */
    public CustomPolygon(PointArray2D geometry, Color color) {
        this(geometry);
        this.setColor(color);
    }

    /**
     * Reads "posList" and "color" from the node, and leaves resources unused.
     */
    public CustomPolygon(
            ConfigNode objectDef,
            MapResources resources) throws ConfigException {
        this(
            ViewUtils.getPointArray(objectDef, "posList", new PointArray2D()),
            ViewUtils.getColor(objectDef, "color", Color.green)
        );
    }

    /** Returns color of the polygon. */
    public final Color getColor() { return this.style.color; }

    /** Sets color of this polygon. */
    public final void setColor(Color color) { this.style.setColor(color); }

    /**
     * Draws the geo object to the given graphics.
     */
    @Override
    public void draw(Graphics g, CoordinateTransformer trafo) {
        if (this.isSelected()) {
            g.setColor(Color.magenta);
        } else {
            g.setColor(this.getColor());
        }
        GraphicsState gfxState = new GraphicsState(g, true);

        // These two small arrays are reused to convert one point at a time, from geographic to
        // display coordinates.
        double[] point = new double[2];
        int[] point_display = new int[2];
        PointArray2D geometry = this.getGeometry(null);
        int count = geometry.size();
        int[] x = new int[count];
        int[] y = new int[count];

        for (int i = 0; i < count; ++i) {
            point[0] = geometry.getX(i);
            point[1] = geometry.getY(i);
            trafo.geo2display(point, point_display);
            x[i] = point_display[0];
            y[i] = point_display[1];
        }
        // Two points enclose no area, so a fill would show nothing; they are drawn as a line
        // instead.
        if (count == 2) {
            g.drawLine(x[0], y[0], x[1], y[1]);
        } else {
            g.fillPolygon(x, y, count);
        }
        gfxState.restore();
    }

    @Override
    public boolean pick(int[] xCoords, int[] yCoords, CoordinateTransformer trafo) {
        // A geometry reduced below two points can never be hit.
        if (this.getGeometry(null).size() < 2) {
            return false;
        }
        if (!super.pick(xCoords, yCoords, trafo)) {
            return false;
        }
        // One extra slot is reserved for the point that may be added to close the ring.
        PointArray displayCoords =
            new PointArray(2, this.getGeometry(null).size() + 1);
        trafo.geo2display(this.getGeometry(null), displayCoords);
        // When the first and last display points differ, a copy of the first is appended. For
        // example, four square corners become five points ending where they started, which
        // ringOverlapsRectangle needs as a closed ring.
        if (displayCoords.getX(0) != displayCoords.getX(displayCoords.size() - 1) ||
            displayCoords.getY(0) != displayCoords.getY(displayCoords.size() - 1))
        {
            displayCoords.resize(displayCoords.size() + 1);
            displayCoords.setX(displayCoords.size() - 1, displayCoords.getX(0));
            displayCoords.setY(displayCoords.size() - 1, displayCoords.getY(0));
        }

        return PointFunctions.ringOverlapsRectangle(
            displayCoords, xCoords, yCoords);
    }
}
