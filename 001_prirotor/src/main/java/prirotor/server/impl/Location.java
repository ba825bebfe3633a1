package prirotor.server.impl;

/**
 * A requested point and the place on the road graph nearest to it: the segment, how far along the
 * segment (0 at its start node, 1 at its end node) and the point there. A location of a bird route
 * lies on no segment: its point is the requested point.
 */
public final class Location {
    /** Segment id, 0 when the location lies on no segment. */
    public final int id;
    /** Share of the segment's length from its start node to the point, 0 to 1. */
    public final float direction;
    /** The point on the segment, packed by GeoUtils.pack. */
    public final long point;
    /** The requested point. */
    public final double lat, lon;

    /**
     * The values are stored as given. For a bird route, id is 0 and point is the requested point
     * itself.
     */
    public Location(int id, float direction, long point, double lat, double lon) {
        this.id = id;
        this.direction = direction;
        this.point = point;
        this.lat = lat;
        this.lon = lon;
    }
}
