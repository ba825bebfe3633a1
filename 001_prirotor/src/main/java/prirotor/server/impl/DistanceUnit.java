/*
 * Converts distances between meters and a unit chosen by an index into a factor table. It also
 * offers bounding-box tests on plain coordinates.
 */
package prirotor.server.impl;

public final class DistanceUnit {
    final int unitsPerMeter;
    private final boolean geographic;
    final double scale;
    private static final double[] unitFactors = new double[] { 111195.08372419141, 1.0, 0.3048 };

    private DistanceUnit(boolean geographic, int unitsPerMeter) {
        this.unitsPerMeter = unitsPerMeter;
        this.geographic = geographic;
        scale = unitFactors[unitsPerMeter];
    }

    /**
     * The type indexes the factor table, so only 0, 1 or 2 are valid. Only type 0 makes cosLat
     * apply a latitude cosine.
     */
    public DistanceUnit(int type) {
        this(type == 0, type);
    }

    public static double metersToUnit(double meters, int unit) {
        return meters / unitFactors[unit];
    }

    public static double unitToMeters(double dist, int unit) {
        return dist * unitFactors[unit];
    }

    public final double cosLat(double lat) {
        // Latitude is taken in degrees; every other unit type gets 1.0.
        return geographic ? Math.cos((lat * 3.141592653589793) / 180.0) : 1.0;
    }

    public final double fromMeters(double dist) {
        return metersToUnit(dist, unitsPerMeter);
    }

    public final double toMeters(double dist) {
        return unitToMeters(dist, unitsPerMeter);
    }

    public static boolean containsPoint(double px, double py, double minx, double miny, double maxx, double maxy) {
        return !(px < minx || px > maxx || py < miny || py > maxy);
    }

    /**
     * Each array is laid out as minx, miny, maxx, maxy. Touching edges do not count, so [0,0,1,1]
     * and [1,0,2,1] do not overlap, whereas containsPoint accepts points on the boundary.
     */
    public static boolean boxesOverlap(double[] a, double[] b) {
        return !(a[0] >= b[2] || a[2] <= b[0] || a[1] >= b[3] || a[3] <= b[1]);
    }
}
