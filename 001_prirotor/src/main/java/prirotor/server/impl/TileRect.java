package prirotor.server.impl;

/**
 * A rectangle of tile indices of one level: columns min.x up to but not including max.x, rows
 * min.y up to but not including max.y.
 */
public final class TileRect {
    public final CoordinatePoint min;
    public final CoordinatePoint max;

    public TileRect(int minX, int minY, int maxX, int maxY) {
        // Nothing orders min and max. With max at or below min, the rectangle is empty and loops
        // over it do nothing.
        this.min = new CoordinatePoint(minX, minY);
        this.max = new CoordinatePoint(maxX, maxY);
    }
}
