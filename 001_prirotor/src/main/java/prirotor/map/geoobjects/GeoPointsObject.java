package prirotor.map.geoobjects;

import java.util.Collections;
import java.util.Enumeration;

import prirotor.geometry.PointArray2D;
import prirotor.misc.CoordinateTransformer;

/**
 * Base of custom objects made of a list of world points: geometry, selection, moving, bounds
 * and a picking test on the display bounds.
 */
public abstract class GeoPointsObject
implements CustomGeoObject
{
    private final PointArray2D geometry;
    private boolean selected = false;

    protected GeoPointsObject() {
        this(new PointArray2D());
    }

    protected GeoPointsObject(PointArray2D geometry) {
        this.geometry = geometry;
    }

    /** Custom objects have no attributes. */
    @Override
    public String getAttribute(String attributeName) {
        return null;
    }

    @Override
    public Enumeration getAttributeNames() {
        return Collections.enumeration(Collections.emptyList());
    }

    /** With no array given, the object's own geometry is returned, not a copy. */
    @Override
    public PointArray2D getGeometry(PointArray2D in) {
        if (in == null) {
            return this.geometry;
        }
        in.copy(this.geometry);
        return in;
    }

    @Override
    public void bounds(double[] minCoords, double[] maxCoords) {
        // A null array is replaced by a scratch array, so only the sides passed in receive a
        // result.
        double[] min = minCoords != null ? minCoords : new double[2];
        double[] max = maxCoords != null ? maxCoords : new double[2];
        this.geometry.bounds(min, max);
    }

    /** Fills the display bounds: min receives the minimum corner, max the maximum corner. */
    @Override
    public void displayBounds(int[] min, int[] max, CoordinateTransformer trafo) {
        int[] p = new int[2];
        double[] g = new double[2];
        // With no points, min stays above max (MAX_VALUE against MIN_VALUE); pick checks for that
        // case first.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < this.geometry.size(); i++) {
            g[0] = this.geometry.getX(i);
            g[1] = this.geometry.getY(i);
            trafo.geo2display(g, p);
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        min[0] = minX;
        min[1] = minY;
        max[0] = maxX;
        max[1] = maxY;
    }

    /**
     * True when the display bounds of the object meet the rectangle spanned by the given
     * display coordinates.
     */
    @Override
    public boolean pick(int[] xCoords, int[] yCoords, CoordinateTransformer trafo) {
        // An empty geometry would have inverted display bounds, so it is never picked.
        if (this.geometry.size() == 0) {
            return false;
        }
        int pMinX = Integer.MAX_VALUE, pMinY = Integer.MAX_VALUE;
        int pMaxX = Integer.MIN_VALUE, pMaxY = Integer.MIN_VALUE;
        // Only as many points as the shorter array holds are used, and the corners may come in any
        // order. With no coordinates the range stays inverted and nothing is hit.
        for (int i = 0; i < xCoords.length && i < yCoords.length; i++) {
            pMinX = Math.min(pMinX, xCoords[i]);
            pMaxX = Math.max(pMaxX, xCoords[i]);
            pMinY = Math.min(pMinY, yCoords[i]);
            pMaxY = Math.max(pMaxY, yCoords[i]);
        }
        int[] min = new int[2];
        int[] max = new int[2];
        // displayBounds is overridable, so a subclass such as CustomSymbol is picked by its own
        // box.
        displayBounds(min, max, trafo);
        // Borders are included: bounds that only touch the rectangle count as a hit.
        return min[0] <= pMaxX && max[0] >= pMinX && min[1] <= pMaxY && max[1] >= pMinY;
    }

    @Override
    public void move(double deltaX, double deltaY) {
        for (int i = 0; i < this.geometry.size(); i++) {
            // Every point moves by the same geo offset.
            this.geometry.set(i, this.geometry.getX(i) + deltaX, this.geometry.getY(i) + deltaY);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }
}
