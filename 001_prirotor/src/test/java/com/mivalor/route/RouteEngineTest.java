/*
 * Builds a RouteService once over a temporary engine config and a twelve-edge text graph, and
 * sends it route, routes, distance-matrix and travel-area requests. Each request writes into a
 * fake servlet response, and the captured body is parsed back as JSON or XML. Every expected
 * length and duration follows from the edge lengths and speeds, so a change to GRAPH means redoing
 * the arithmetic in the assertions.
 */
package com.mivalor.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalor.geoanalytics.operations.RouteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.server.impl.ConfigElement;
import prirotor.server.impl.ResponseFormatter;
import prirotor.server.impl.RouteService;
import prirotor.server.impl.ServiceConfig;

/**
 * The route engine of a route2 service, built as Route2Module builds it (a RouteService over the
 * service's engine config), over a small graph: at latitude 60, where 0.001 degrees of latitude and
 * 0.002 of longitude are 111 m. A at the west end and B at the east end of a slow street
 * (30 km/h), a highway (100 km/h) round the north, and between them a faster one-way street that
 * only runs westwards; an island road that nothing joins.
 */
class RouteEngineTest {
    /**
     * A and B are the midpoints of edges 1 and 4, 55.5 m from nodes 1 and 3, so each route between
     * them adds 55.5 m at both ends. ISLAND lies on edge 12, whose nodes 9 and 10 touch no other
     * edge.
     */
    private static final String A = "60,9.999", B = "60,10.005", ISLAND = "60.01,10.011";

    /**
     * Worked costs: by highway edges 5-7, A to B is 55.5 + 666 + 55.5 = 777 m, taking 4 + 24 + 4 =
     * 32 s. By slow edges 2-3 it is 333 m and 4 + 26.6 + 4 ≈ 35 s. Westwards over edges 11, 10, 9
     * and 8 it is 555 m and about 22 s. Only edges 9 and 10 have an access value other than 255.
     */
    private static final String GRAPH = String.join("\n",
            "# id length(m) speed(km/h) class startNode endNode access lat,lon...",
            "1 111 50 3 0 1 255 60,9.998 60,10",
            "2 111 30 5 1 2 255 60,10 60,10.002",
            "3 111 30 5 2 3 255 60,10.002 60,10.004",
            "4 111 50 3 3 11 255 60,10.004 60,10.006",
            "5 222 100 0 1 7 255 60,10 60.002,10",
            "6 222 100 0 7 8 255 60.002,10 60.002,10.004",
            "7 222 100 0 8 3 255 60.002,10.004 60,10.004",
            "8 111 100 1 1 4 255 60,10 60.001,10",
            "9 111 130 0 4 5 240 60.001,10 60.001,10.002",
            "10 111 130 0 5 6 240 60.001,10.002 60.001,10.004",
            "11 111 100 1 6 3 255 60.001,10.004 60,10.004",
            "12 111 50 3 9 10 255 60.01,10.01 60.01,10.012");

    @TempDir
    static File dir;

    private static RouteService service;

    @BeforeAll
    static void load() throws Exception {
        Files.write(new File(dir, "roads.txt").toPath(), GRAPH.getBytes(StandardCharsets.UTF_8));
        final File config = new File(dir, "default.xml");
        Files.write(config.toPath(), "<RouteEngine name=\"default\" graph=\"roads.txt\"/>".getBytes(StandardCharsets.UTF_8));
        service = new RouteService(new ServiceConfig("route2", "route", "default", config.getAbsolutePath(), true));
    }

    /**
     * Lets each test pass its call as a lambda that may throw checked exceptions.
     */
    private interface Call {
        void run(ResponseFormatter w) throws Exception;
    }

    /** What a request writes to a response in the format. */
    private static String reply(String format, Call call) throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Every method but getOutputStream answers null, so the status and headers the writer sets
        // are dropped and only the body bytes are kept.
        final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(RouteEngineTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> !method.getName().equals("getOutputStream") ? null
                        : new ServletOutputStream() {
                            @Override public void write(int b) { body.write(b); }
                            @Override public boolean isReady() { return true; }
                            @Override public void setWriteListener(WriteListener listener) { }
                        });
        call.run(new ResponseFormatter(format, response, null));
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static XmlConfig xml(String text) throws Exception {
        return new XmlConfig(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
    }

    /** A route as RouteServlet asks for it: the request parameters, JSON. */
    private static JSONObject route(String origin, String destination, String criteria) throws Exception {
        final ConfigElement params = new ConfigElement("Parameters");
        params.putValue("origin", origin);
        params.putValue("destination", destination);
        params.putValue("criteria", criteria);
        // Values come back as JSON strings, which is why the assertions compare "777" and "32"
        // rather than numbers.
        return (JSONObject) JSONValue.parse(reply("json", w -> service.engine.a(params, w)));
    }

    /** Whether one of the [lon, lat] points lies within a metre or two of the point. */
    private static boolean passes(JSONObject route, double lat, double lon) {
        for (Object p : (JSONArray) route.get("LowResRoute")) {
            final JSONArray point = (JSONArray) p;
            // Points are [lon, lat] strings. 2e-5 degrees is about 2.2 m of latitude and 1.1 m of
            // longitude at latitude 60.
            if (Math.abs(Double.parseDouble((String) point.get(0)) - lon) < 2e-5 && Math.abs(Double.parseDouble((String) point.get(1)) - lat) < 2e-5) {
                return true;
            }
        }
        return false;
    }

    @Test
    void fastestTakesTheHighwayAndShortestTheSlowStreet() throws Exception {
        final JSONObject fastest = route(A, B, "fastest");
        assertEquals("ok", fastest.get("status"));
        assertEquals("777", fastest.get("length"));
        assertEquals("32", fastest.get("duration"));
        // 60.002,10.004 is node 8, the highway's north-east corner.
        assertTrue(passes(fastest, 60.002, 10.004), fastest.toString());

        final JSONObject shortest = route(A, B, "shortest");
        // This route is shorter than the highway route but about 3 s slower, so the two criteria
        // choose different roads.
        assertEquals("333", shortest.get("length"));
        assertEquals("35", shortest.get("duration"));
        assertFalse(passes(shortest, 60.002, 10.004));
    }

    @Test
    void oneWayStreetIsTakenOnlyInItsDirection() throws Exception {
        final JSONObject east = route(A, B, "fastest");
        // 60.001,10.002 is node 5, in the middle of the one-way street. Eastwards that street must
        // be avoided, even though 555 m in about 22 s would beat the highway.
        assertFalse(passes(east, 60.001, 10.002));

        final JSONObject west = route(B, A, "fastest");
        assertTrue(passes(west, 60.001, 10.002), west.toString());
        assertEquals("555", west.get("length"));
        assertEquals("22", west.get("duration"));
    }

    @Test
    void routesAnswerEachRequestAndNoRouteReachesTheIsland() throws Exception {
        final XmlConfig request = xml("<RoutesRequest service=\"default\" replyExtent=\"M\" criteria=\"fastest\" transportation=\"car\">"
                + "<RouteRequest routeId=\"r1\" origin=\"" + A + "\" destination=\"" + B + "\"/>"
                + "<RouteRequest routeId=\"r2\" origin=\"" + A + "\" destination=\"" + ISLAND + "\"/></RoutesRequest>");
        // A one-element array lets the lambda hand the call's return value out.
        final int[] count = new int[1];
        final ConfigNode[] routes = xml(reply("xml", w -> count[0] = service.engine.c(request, w))).getSubNode("Routes").getSubNodes("Route");
        assertEquals(2, count[0]);

        assertEquals("r1", routes[0].getValue("routeId"));
        assertEquals("ok", routes[0].getValue("status"));
        assertEquals("777", routes[0].getValue("length"));
        final MultiLineString path = RouteUtils.toMultiLineString(routes[0].getSubNode("LowResRoute"));
        // The path starts and ends at the request points themselves rather than at nodes 1 and 3.
        // Coordinate takes (lon, lat).
        assertEquals(new Coordinate(9.999, 60).distance(path.getCoordinates()[0]), 0, 2e-5);
        assertEquals(new Coordinate(10.005, 60).distance(path.getCoordinates()[path.getNumPoints() - 1]), 0, 2e-5);

        assertEquals("r2", routes[1].getValue("routeId"));
        // Edge 12 joins no other edge, so this route fails while the first one in the same request
        // still answers.
        assertEquals("NO_ROUTE_FOUND", routes[1].getValue("status"));
        assertEquals("No route found", routes[1].getValue("message"));
        assertNull(routes[1].getSubNode("LowResRoute"));
    }

    @Test
    void distanceMatrixGivesEachOriginsRoutesNearestFirst() throws Exception {
        final XmlConfig request = xml("<DistanceMatrixRequest service=\"default\" replyExtent=\"S\" criteria=\"fastest\" transportation=\"car\">"
                + "<Origins><Origin origin=\"" + A + "\" originId=\"A\"/><Origin origin=\"" + B + "\" originId=\"B\"/></Origins>"
                + "<Destinations><Destination destination=\"" + B + "\" destinationId=\"B\"/>"
                + "<Destination destination=\"" + A + "\" destinationId=\"A\"/></Destinations></DistanceMatrixRequest>");
        final ConfigNode[] routes = xml(reply("xml", w -> service.engine.b(request, w))).getSubNode("Routes").getSubNodes("Route");
        final StringBuilder matrix = new StringBuilder();
        for (ConfigNode r : routes) {
            matrix.append(r.getValue("originId")).append(r.getValue("destinationId")).append('=').append(r.getValue("duration")).append(' ');
        }
        // Origin A's destinations were sent as B then A but come back as AA=0 then AB=32, so each
        // origin's routes are ordered by duration.
        assertEquals("AA=0 AB=32 BB=0 BA=22 ", matrix.toString());
        assertNull(routes[1].getSubNode("LowResRoute"));
    }

    @Test
    void travelAreaHoldsWhatIsReachedWithinTheCost() throws Exception {
        // 300 m from A: the slow street to B's node, the highway's first leg and the way to the one-way street
        final XmlConfig request = xml("<TravelAreasRequest service=\"default\" replyExtent=\"M\" criteria=\"shortest\" transportation=\"car\">"
                + "<TravelAreaRequest originId=\"A\" origin=\"" + A + "\" cost=\"300\"/></TravelAreasRequest>");
        final int[] count = new int[1];
        final ConfigNode area = xml(reply("xml", w -> count[0] = service.engine.a(w, request))).getSubNode("TravelAreas").getSubNode("TravelArea");
        assertEquals(1, count[0]);
        assertEquals("A", area.getValue("id"));
        assertEquals("ok", area.getValue("status"));
        assertEquals("60 9.999", area.getValue("origin"));

        final MultiPolygon border = RouteUtils.toMultiPolygon(area.getSubNode("Border"));
        final GeometryFactory f = new GeometryFactory();
        // Shortest cost is in metres: node 3 is reached at 55.5 + 222 = 277.5 m, so 10.003 on the
        // slow street is within the 300 m.
        assertTrue(border.contains(f.createPoint(new Coordinate(10.003, 60))));
        // Edge 5 starts at 55.5 m and runs north, so 60.0015, about 166.5 m up it, is reached at
        // 222 m.
        assertTrue(border.contains(f.createPoint(new Coordinate(10, 60.0015))));
        assertTrue(border.contains(f.createPoint(new Coordinate(10, 60.0008))));
        // beyond the cost, and off every road reached
        assertFalse(border.contains(f.createPoint(new Coordinate(10.004, 60.002))));
        // This point is 0.0015 degrees (83 m) past node 3 on edge 4: 277.5 + 83 ≈ 361 m, over the
        // cost.
        assertFalse(border.contains(f.createPoint(new Coordinate(10.0055, 60))));
        // Node 5 would be reached at 166.5 + 111 = 277.5 m if edge 9 ran eastwards. The only other
        // way, from node 3 over edges 11 and 10, costs 499.5 m.
        assertFalse(border.contains(f.createPoint(new Coordinate(10.002, 60.001))));
    }
}
