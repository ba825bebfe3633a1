/*
 * Converts route costs between display units and base units, and turns a config node's posList
 * text into JTS multi-line or multi-polygon geometries. Time units use seconds as their base and
 * distance units use meters; decimals records a precision per unit. Both geometry builders call
 * parseCoordinates and use the shared static GeometryFactory, and each wraps a single component in
 * the multi geometry.
 */
package com.mivalor.geoanalytics.operations;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

import prirotor.misc.ConfigNode;
import prirotor.server.impl.ConfigException;

public final class RouteUtils {
    private static GeometryFactory geometryFactory = new GeometryFactory();

    /**
     * Factor is the size of one unit in its base unit: 1 hour is 3600 seconds, 1 mile is 1609.34
     * meters.
     */
    public enum CostUnit {
        Seconds(true, 1.0, 0),
        Minutes(true, 60.0, 0),
        Hours(true, 3600.0, 2),
        Meters(false, 1.0, 0),
        Yards(false, 0.9144, 0),
        Kilometers(false, 1000.0, 2),
        Miles(false, 1609.34, 2);
        public boolean timeBased;
        public double factor;
        public int decimals;

        CostUnit(boolean timeBased, double factor, int decimals) {
            this.timeBased = timeBased;
            this.factor = factor;
            this.decimals = decimals;
        }

        public final String[] labels() {
            return new String[]{this.toString(), this.toString()};
        }
    }

    /**
     * Multiplies by the factor, e.g. 2 Hours gives 7200 seconds.
     */
    public static double toBaseUnits(double value, CostUnit unit) {
        return value * unit.factor;
    }

    /**
     * Inverse of toBaseUnits: 3218.68 meters in Miles gives 2.0.
     */
    public static double fromBaseUnits(double value, CostUnit unit) {
        return value / unit.factor;
    }

    /**
     * An empty coordinate array yields an empty line string inside the multi line.
     */
    public static MultiLineString toMultiLineString(ConfigNode lowResRoute) throws ConfigException {
        Coordinate[] coordinates = parseCoordinates(lowResRoute, false);
        LineString[] pathComponent = new LineString[]{geometryFactory.createLineString(coordinates)};
        return geometryFactory.createMultiLineString(pathComponent);
    }

    /**
     * A polygon input with too few points gets an empty coordinate array and so becomes an empty
     * polygon.
     */
    public static MultiPolygon toMultiPolygon(ConfigNode lowResRoute) throws ConfigException {
        Coordinate[] coordinates = parseCoordinates(lowResRoute, true);
        Polygon[] pathComponent = new Polygon[]{geometryFactory.createPolygon(coordinates)};
        return geometryFactory.createMultiPolygon(pathComponent);
    }

    // posList holds space separated "lat lon" pairs; polygons get their ring closed if needed
    private static Coordinate[] parseCoordinates(ConfigNode lowResRoute, boolean returnPolygon) throws ConfigException {
        if(lowResRoute == null) {
            return new Coordinate[] {};
        }
        String posList;
        // A posList without a space cannot hold a pair, so it yields no coordinates.
        if (!(posList = lowResRoute.getValue("posList")).contains(" ")) {
            return new Coordinate[]{};
        }

        String[] positions = posList.split(" ");
        int offset = 0;
        // Offset marks an open ring: the first pair differs from the last pair, so one extra slot
        // is needed to repeat the start point.
        if (returnPolygon && (!positions[0].equals(positions[positions.length - 2]) || !positions[1].equals(positions[positions.length - 1]))) {
            offset = 1;
        }

        // Four tokens or fewer make at most two points, too few for a ring.
        if (returnPolygon && positions.length <= 4) {
            return new Coordinate[0];
        } else {
            // E.g. the open triangle '0 0 0 1 1 0' has six tokens and three points, so it gets
            // four slots.
            Coordinate[] coords = new Coordinate[offset != 0 ? positions.length / 2 + 1 : positions.length / 2];

            int i;
            for(i = 0; i < positions.length; i += 2) {
                // Coordinate takes x first, so the second token of each pair becomes x and the
                // first becomes y.
                coords[i / 2] = new Coordinate(Double.parseDouble(positions[i + 1]), Double.parseDouble(positions[i]));
            }

            if (returnPolygon && (!positions[0].equals(positions[positions.length - 2]) || !positions[1].equals(positions[positions.length - 1])) && offset != 0) {
                // Fills the extra slot with the first coordinate, closing the ring.
                coords[coords.length - 1] = coords[0];
            }

            return coords;
        }
    }
}
