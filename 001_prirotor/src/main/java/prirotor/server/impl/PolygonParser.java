/*
 * Parses a bracketed list of rings, each a list of [lat,lon] pairs, into a JTS MultiPolygon in
 * SRID 4326. Rings are read in order and the first one is a shell. Each later ring becomes a hole
 * of the current shell when two of its middle points lie inside that shell; otherwise it closes
 * the current polygon and starts a new shell. Parsing walks a single character index through the
 * string, using parseRing, skipNumber and expect.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;

/**
 * Polygon parsers are thread-safe and can be reused
 */
public final class PolygonParser {
    private final GeometryFactory geometryFactory;
    private static Logger logger = Logger.getLogger("com.mivalor.geoanalytics.location.PolygonFactory");

    public PolygonParser() {
        geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
    }

    public final MultiPolygon parse(String wkt) {
        ArrayList<Polygon> polygons;
        polygons = new ArrayList<>();

        int index = 0;

        // The input must start with '[', or expect throws a RuntimeException.
        expect('[', wkt, index++);
        ArrayList<Coordinate> c = new ArrayList<>();
        index = parseRing(wkt, index, c);
        Coordinate[] cs = c.toArray(new Coordinate[c.size()]);
        LinearRing lr = geometryFactory.createLinearRing(cs);
        c.clear();
        LinearRing shell = lr;       // outer shell
        Coordinate[] shellCoords = cs;   // latest coordinates of shell' points
        if (wkt.charAt(index) == ',') {
            index++;
        }
        ArrayList<LinearRing> holes = new ArrayList<>();

        do {
            index = parseRing(wkt, index, c);
            // parseRing adds nothing when no '[' follows, and that empty result ends the ring
            // list.
            if (c.isEmpty())  break;
            cs = c.toArray(new Coordinate[c.size()]);
            try {
                lr = geometryFactory.createLinearRing(cs);
            }
            catch (Exception e) {       // skip bad ring coordinates (keep same polygon)
                logger.warn("Invalid inner ring skipped. " + e.getMessage());
                c.clear();
                if (wkt.charAt(index) == ',') {
                    index++;
                }
                continue;
            }

            // The hole test samples the points at n/2 and n/2-1, e.g. for a 5-point ring, indexes
            // 2 and 1 must both lie inside the current shell.
            if (PointLocation.isInRing(cs[cs.length / 2], shellCoords) && PointLocation.isInRing(cs[cs.length / 2 - 1], shellCoords)) {
                holes.add(lr);
            }
            else {
                // The finished polygon takes the holes gathered so far, then the list is cleared
                // for the new shell.
                LinearRing[] holesCopy = holes.toArray(new LinearRing[holes.size()]);
                Polygon poly = geometryFactory.createPolygon(shell, holesCopy);
                polygons.add(poly);
                holes.clear();

                shell = lr;
                shellCoords = cs;
            }
            c.clear();
            if (wkt.charAt(index) == ',') {
                index++;
            }
        } while (true);
        // A closing ']' must directly follow the last ring and its optional comma.
        expect(']', wkt, index);
        LinearRing[] holesCopy = holes.toArray(new LinearRing[holes.size()]);
        Polygon poly = geometryFactory.createPolygon(shell, holesCopy);
        polygons.add(poly);

        Polygon[] res = polygons.toArray(new Polygon[polygons.size()]);
        MultiPolygon multiPolygon = geometryFactory.createMultiPolygon(res);
        return multiPolygon;
    }

    /**
     * Parses a single ring of coordinates from the source text.
     * @param wkt Textual polygon coordinates
     * @param index start index for parsing
     * @param coordinates buffer for coordinates of the parsed ring
     * @return new parse index
     */
    private static int parseRing(String wkt, int index, ArrayList<Coordinate> coordinates) {
        // Returns index unchanged, with nothing added, when no ring starts here; otherwise it
        // consumes the whole ring including its closing bracket.
        if (wkt.charAt(index) != '[') { // no more rings
            return index;
        }
        index++;
        do {
            if (wkt.charAt(index) != '[') {
                break;
            }
            index++;

            int endIndex = skipNumber(wkt, index);
            // Each pair is read as latitude then longitude and stored as Coordinate(lon, lat),
            // e.g. "[59.9,10.7]" gives x 10.7 and y 59.9.
            double lat = ServerUtil.parseDecimal(wkt.substring(index, endIndex));
            index = endIndex;
            expect(',', wkt, index++);

            endIndex = skipNumber(wkt, index);
            double lon = ServerUtil.parseDecimal(wkt.substring(index, endIndex));
            index = endIndex;
            expect(']', wkt, index++);

            coordinates.add(new Coordinate(lon, lat));

            // Commas between pairs are optional; the loop stops at the first character that is not
            // '['.
            if (wkt.charAt(index) == ',') {
                index++;
            }
        } while (true);
        expect(']', wkt, index++);
        return index;
    }

    private static void expect(char e, String wkt, int index) {
        char actual = wkt.charAt(index);
        if (actual != e) {
            throw new RuntimeException("Expected " + e);
        }
    }

    /**
     * Skips the first character unconditionally, so a leading minus sign is consumed, then any
     * digits and dots. E.g. "-12.5," from the '-' returns the index of the ','. Exponent notation
     * is not consumed.
     */
    private static int skipNumber(String wkt, int index) {
        index++;
        char c;
        do {
            c = wkt.charAt(index);
            if (Character.isDigit(c) || c == '.') {
                index++;
            }
            else {
                break;
            }
        } while (true);
        return index;
    }

}
