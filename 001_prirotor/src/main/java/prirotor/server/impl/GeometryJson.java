/*
 * Writes a JTS Point, MultiLineString or MultiPolygon as bare coordinate arrays nested the way
 * GeoJsonUtil parses them, not as a full geometry object. toJSONString picks the layout by
 * geometry class and builds the text with the static writers: writeCoordinates formats positions,
 * writeLineString wraps them in brackets, and writePolygon and writeMultiPolygon nest rings and
 * polygons. Any other geometry class gives an empty string.
 */
package prirotor.server.impl;

import org.json.simple.JSONAware;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

final class GeometryJson implements JSONAware {

    private Geometry geometry;
    private boolean written;

    public GeometryJson(Geometry geometry) {
        this.geometry = geometry;
        written = false;
    }
    
    @Override
    public final String toJSONString() {
        // A point has one coordinate and writeCoordinates adds no outer brackets, so Point(1,2)
        // gives "[1.0,2.0]", doubles being appended with a decimal part.
        if (geometry instanceof Point) {
            return writeCoordinates(geometry.getCoordinates()).toString();
        } else if (geometry instanceof MultiLineString) {
            MultiLineString multiLineString = (MultiLineString) geometry;
            // Every line is written, empty ones included, giving for example
            // "[[[0.0,0.0],[1.0,1.0]]]" for one two-point line and "[]" when there are no lines.
            StringBuilder writer = new StringBuilder("[");
            for (int i = 0; i < multiLineString.getNumGeometries(); i++) {
                if (i > 0) {
                    writer.append(',');
                }
                LineString geometryN = (LineString) multiLineString.getGeometryN(i);
                writer.append(writeLineString(geometryN));
            }
            writer.append("]");
            return writer.toString();
        } else if (geometry instanceof MultiPolygon) {
            return writeMultiPolygon((MultiPolygon) geometry).toString();
        }
        return "";
    }

    private static StringBuilder writeMultiPolygon(MultiPolygon polygon) {
        boolean firstDone = false;
        StringBuilder writer = new StringBuilder("[");
        for (int i = 0; i < polygon.getNumGeometries(); i++) {
            Polygon poly = (Polygon) polygon.getGeometryN(i);
            // Empty parts are skipped; a comma goes before every part after the first written.
            if (!poly.isEmpty()) {
                if (firstDone) {
                    writer.append(',');
                }
                writer.append(writePolygon(poly));
                firstDone = true;
            }
        }
        writer.append("]");
        return writer;
    }

    private static StringBuilder writePolygon(Polygon geometryN) {
        StringBuilder writer = new StringBuilder("[");
        // The exterior ring comes first and each interior ring follows after a comma, the order
        // GeoJsonUtil.toMultiPolygon reads as shell then holes.
        writer.append(writeLineString(geometryN.getExteriorRing()));
        for (int i = 0; i < geometryN.getNumInteriorRing(); i++) {
            writer.append(',');
            writer.append(writeLineString(geometryN.getInteriorRingN(i)));
        }
        writer.append("]");
        return writer;
    }

    private static StringBuilder writeLineString(LineString geometryN) {
        return new StringBuilder("[").append(writeCoordinates(geometryN.getCoordinates())).append("]");
    }

    private static StringBuilder writeCoordinates(Coordinate[] coordinate) {
        StringBuilder writer = new StringBuilder();
        for (int i = 0, n = coordinate.length; i < n; i++) {
            Coordinate c = coordinate[i];
            // The comma depends on whether anything has been written yet, so an empty coordinate
            // array yields an empty builder.
            if (writer.length() > 0) {
                writer.append(',');
            }
            writer.append("[").append(c.x).append(",").append(c.y).append("]");
        }
        return writer;
    }

}
