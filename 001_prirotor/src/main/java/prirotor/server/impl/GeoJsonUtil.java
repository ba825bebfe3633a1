/*
 * Turns json-simple coordinate arrays into JTS points, multi-line-strings and multi-polygons,
 * skips a leading byte-order mark in UTF-8 input, and opens URL connections. toPoint,
 * toMultiLineString and toMultiPolygon all reduce to toCoordinates and toCoordinate, which read x
 * and y from each position. For http and https, openConnection hands off to
 * openFollowingRedirects, which moves a user:password pair from the URL into a Basic Authorization
 * header and follows 301, 302 and 303 responses, while other protocols open directly. All methods
 * are static and share only the two constants.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public final class GeoJsonUtil {

    private static final Pattern credentialsPattern = Pattern.compile("//([^:]+:[^@]+)@");

    private static byte[] utf8Bom = new byte [] {-0x11, -0x45, -0x41};
    /**
     * Consumes the first three bytes only when they equal utf8Bom; otherwise reset returns the
     * stream to the mark so no data is lost, which needs a stream that supports mark and reset,
     * and any other charset leaves the stream untouched.
     */
    public static void skipBomIfUtf8(InputStream is, String charset) throws IOException {
        if ("UTF-8".equals(charset)) {
            is.mark(4);
            byte[] b = new byte[3];
            int nRead = 0;
            // A single read may return fewer bytes than asked, so this loops until three bytes are
            // in or the stream ends early.
            while (nRead < b.length) {
                int n = is.read(b, nRead, b.length - nRead);
                if (n < 0) {
                    break;
                }
                nRead += n;
            }
            if (!Arrays.equals(utf8Bom, b)) {
                is.reset();
            }
        }
    }
    
    public static Point toPoint(GeometryFactory gf, Object object) throws DataSourceException {
        return gf.createPoint(toCoordinate((JSONArray) object));
    }

    public static MultiLineString toMultiLineString(GeometryFactory gf, Object object) throws DataSourceException {
        JSONArray mls = (JSONArray) object;
        // A bare LineString such as [[1,2],[3,4]] has a number, not an array, as the first entry
        // of its first element, so it is wrapped into [[[1,2],[3,4]]] and the loop below sees one
        // line; already nested input and an empty array pass through unchanged.
        if (!mls.isEmpty() && mls.get(0) instanceof JSONArray
                && !((JSONArray) mls.get(0)).isEmpty()
                && !(((JSONArray) mls.get(0)).get(0) instanceof JSONArray)
                ) {
            mls = new JSONArray();
            mls.add(object);
        }
        LineString[] lines = new LineString[mls.size()];
        for (int j = 0; j < mls.size(); j++) {
            JSONArray coordinates = (JSONArray) mls.get(j);
            lines[j] = gf.createLineString(toCoordinates(coordinates));
        }
        return gf.createMultiLineString(lines);
    }

    public static MultiPolygon toMultiPolygon(GeometryFactory gf, Object object) throws DataSourceException {
        JSONArray mps = (JSONArray) object;
        // Same test one level deeper: a single Polygon such as [[[0,0],[1,0],[1,1],[0,0]]] has a
        // number three levels down, so it is wrapped to look like a MultiPolygon holding one
        // polygon.
        if (!mps.isEmpty() && mps.get(0) instanceof JSONArray
                && !((JSONArray) mps.get(0)).isEmpty()
                && ((JSONArray) mps.get(0)).get(0) instanceof JSONArray
                && !((JSONArray) ((JSONArray) mps.get(0)).get(0)).isEmpty()
                && !(((JSONArray) ((JSONArray) mps.get(0)).get(0)).get(0) instanceof JSONArray)
                ) {
            mps = new JSONArray();
            mps.add(object);
        }
        Polygon[] polygons = new Polygon[mps.size()];
        for (int j = 0; j < mps.size(); j++) {
            JSONArray polygon = (JSONArray) mps.get(j);
            LinearRing shell = null;
            // The first ring is the shell and each later ring a hole, so a polygon with three
            // rings gets two holes; Math.max keeps the size at zero for an empty polygon.
            LinearRing[] pgHoles = new LinearRing[Math.max(0, polygon.size() - 1)];
            for (int k = 0; k < polygon.size(); k++) {
                JSONArray coordinates = (JSONArray) polygon.get((k));
                LinearRing lr = gf.createLinearRing(toCoordinates(coordinates));
                if (shell == null) {
                    shell = lr;
                } else {
                    pgHoles[k - 1] = lr;
                }
            }
            polygons[j] = gf.createPolygon(shell, pgHoles);
        }
        return gf.createMultiPolygon(polygons);
    }

    private static Coordinate toCoordinate(JSONArray coordinate) {
        // Only the first two entries are read, so a third value such as an altitude is dropped;
        // casting to Number accepts both integer and decimal JSON values.
        double x = ((Number) coordinate.get(0)).doubleValue();
        double y = ((Number) coordinate.get(1)).doubleValue();
        return new Coordinate(x, y);
    }

    private static Coordinate[] toCoordinates(JSONArray coordinates) {
        Coordinate[] result = new Coordinate[coordinates.size()];
        for (int m = 0; m < coordinates.size(); m++) {
            result[m] = toCoordinate((JSONArray) coordinates.get(m));
        }
        return result;
    }

    public static URLConnection openConnection(String urlString) throws IOException {
        String protocol = new URL(urlString).getProtocol();
        // Only http and https get redirect handling and credential extraction; any other protocol
        // the URL class accepts is opened as is.
        switch (protocol) {
            case "http":
            case "https":
                return openFollowingRedirects(urlString, 0);
            default:
                break;
        }
        return new URL(urlString).openConnection();
    }

    private static URLConnection openFollowingRedirects(String url, int depth) throws IOException {
        while (true) {
            Matcher m = credentialsPattern.matcher(url);
            // Each redirect adds one to depth, so at most 21 requests are made: the redirect
            // answering the request at depth 20 arrives here with depth 21 and throws.
            if (depth > 20) {
                throw new RuntimeException("Too many redirects.");
            }
            HttpURLConnection connection = null;
            // The credentials are cut from the URL before connecting and sent instead as a Basic
            // Authorization header encoded by AuthEncoder; a redirect target is checked again for
            // its own credentials.
            if (m.find()) {
                URL cleanUrl = new URL(m.replaceFirst("//"));
                connection = (HttpURLConnection) cleanUrl.openConnection();
                connection.setRequestProperty("Authorization", "Basic " + AuthEncoder.getInstance().encode(m.group(1)));
            } else {
                connection = (HttpURLConnection) new URL(url).openConnection();
            }
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return connection;
            }
            // Only 301, 302 and 303 are followed, using the Location header; any other status,
            // errors included, is returned so the caller can inspect the response code.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                String redirect = connection.getHeaderField("Location");
                return openFollowingRedirects(redirect, depth + 1);
            }
            return connection;
        }
    }
}
