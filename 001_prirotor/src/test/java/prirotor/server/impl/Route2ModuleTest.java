/*
 * Sets up a route2 service "default" over a text road graph, registers it in Services.xml, keys it
 * in the access module, starts a TestServer and adds Route2Module with an empty licence. All of
 * this happens once, and the tests share it. Tests call route, distancematrix and travelarea over
 * GET, and routes and travelareas as XML posts that carry the key in the body. They read JSON or
 * XML replies and turn returned borders into JTS multipolygons to test containment. Coordinates
 * are written as lat,lon in queries but as (lon, lat) in JTS points. The last test finds the
 * status window by name and flattens its labels.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import com.mivalor.geoanalytics.operations.RouteUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.server.route2module.Route2Module;

/**
 * The route2 module added to the web app the way a licence adds it, with the service "default" from
 * Services.xml over a street of four segments at latitude 60 (111 m each) and a fast one-way road round
 * its middle that only runs westwards (a lone one-way road at latitude 61, at latitude 62 a
 * long loop road whose ends a short road also joins, at latitude 63 a road of 101 km on to a minor
 * one), published behind the key
 * "routekey" of the access module's keys.xml (which also holds "gone", a service nothing serves): each
 * operation over HTTP, refusals and the status window.
 */
class Route2ModuleTest
{
	/**
	 * A lies on road 1 halfway between 9.998 and node 1 at 10. B lies on road 4 halfway between
	 * node 3 at 10.004 and 10.006. Each is therefore about 55.5 m from the nearest street node.
	 */
	private static final String A = "60,9.999", B = "60,10.005";

	@TempDir
	static File home;

	private static TestServer server;
	private static Route2Module module;

	@BeforeAll
	static void start() throws Exception
	{
		final File data = new File(home, "route");
		data.mkdirs();
		// Columns follow the header: id, length, speed, class, start node, end node, access, then
		// the lat,lon points. Road 5 joins nodes 1 and 3 like roads 2 and 3, but by way of
		// latitude 60.001, with a length of 444 and speed 130.
		write(new File(data, "roads.txt"), "# id length speed class startNode endNode access lat,lon...\n"
			+ "1 111 50 3 0 1 255 60,9.998 60,10\n"
			+ "2 111 30 5 1 2 255 60,10 60,10.002\n"
			+ "3 111 30 5 2 3 255 60,10.002 60,10.004\n"
			+ "4 111 50 3 3 4 255 60,10.004 60,10.006\n"
			+ "5 444 130 0 1 3 240 60,10 60.001,10 60.001,10.004 60,10.004\n"
			+ "6 111 50 3 5 6 15 61,10 61,10.002\n"
			+ "7 111 50 3 7 8 255 62,10 62,10.002\n"
			+ "8 2111 50 3 8 9 255 62,10.002 62,10.02 62.001,10.02 62.001,10.002\n"
			+ "9 111 50 3 8 9 255 62,10.002 62.001,10.002\n"
			+ "10 101000 100 0 10 11 255 63,10 63,10.01\n"
			+ "11 1000 50 5 11 12 255 63,10.01 63,10.02\n");
		// The engine names the graph file relative to its own folder, so roads.txt sits beside
		// default.xml.
		write(new File(data, "default.xml"), "<RouteEngine name=\"default\" graph=\"roads.txt\"/>");
		new File(home, "config/data").mkdirs();
		// The service file is given as an absolute path, so the engine's file is found wherever
		// the temporary home lies.
		write(new File(home, "config/data/Services.xml"), "<PriroTorServices><Service module=\"route2\" service=\"route\" name=\"default\" file=\""
			+ new File(data, "default.xml").getAbsolutePath() + "\" enabled=\"true\"/></PriroTorServices>");
		final File access = new File(home, "modules/access/config");
		new File(access, "data").mkdirs();
		write(new File(access, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		// The key holds "gone" as well as "default", so a service the key allows but no engine
		// serves can be tested apart from an unknown one.
		write(new File(access, "data/keys.xml"), "<Keys><Key key=\"routekey\" user=\"alice\"><Service id=\"route2:route:default\"/>"
			+ "<Service id=\"route2:route:gone\"/></Key></Keys>");

		server = new TestServer(home);
		// An empty License element parsed from bytes serves as the licence the module is added
		// with.
		final XmlConfig licence = new XmlConfig(new ByteArrayInputStream("<License/>".getBytes(StandardCharsets.UTF_8)), null);
		module = (Route2Module) server.addModule("prirotor.server.route2module.Route2Module", licence).module;
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	private static TestServer.Reply route(final String query) throws Exception
	{
		// Every call goes from A to B, so tests add only the service, key and any other options.
		return server.get("route2/route?origin=" + A + "&destination=" + B + "&" + query, null);
	}

	@Test
	void routeAnswersForAValidKey() throws Exception
	{
		final TestServer.Reply reply = route("service=default&key=routekey");
		assertEquals(200, reply.status, reply.body);
		final JSONObject route = (JSONObject) JSONValue.parse(reply.body);
		assertEquals("ok", route.get("status"));
		// 55.5 + 111 + 111 + 55.5 = 333: along the street, since road 5 cannot be driven
		// eastwards. The duration of 35 fits 55.5 m at 50, 222 m at 30 and 55.5 m at 50 with
		// speeds read as km/h, about 4 + 26.6 + 4 s.
		assertEquals("333", route.get("length"));
		assertEquals("35", route.get("duration"));
	}

	/** The XML reply to a request posted the way RouteEngineClient posts it, the key in the body. */
	private static XmlConfig post(final String operation, final String request) throws Exception
	{
		// The key travels inside the posted XML, so the query carries only the format and the
		// service.
		final TestServer.Reply reply = server.send("POST", "route2/" + operation + "?format=xml&service=default", null,
			"text/xml; charset=UTF-8", request.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, reply.status, reply.body);
		return new XmlConfig(new ByteArrayInputStream(reply.body.getBytes(StandardCharsets.UTF_8)), null);
	}

	@Test
	void routesAnswerEachRequestAndKeepOffTheOneWayRoadAgainstItsDirection() throws Exception
	{
		final ConfigNode[] routes = post("routes", "<RoutesRequest key=\"routekey\"><RouteRequest routeId=\"east\" origin=\"" + A + "\" destination=\"" + B
			+ "\"/><RouteRequest routeId=\"west\" origin=\"" + B + "\" destination=\"" + A + "\"/></RoutesRequest>").getSubNode("Routes").getSubNodes("Route");
		assertEquals("east", routes[0].getValue("routeId"));
		assertEquals("333", routes[0].getValue("length"));
		assertEquals("west", routes[1].getValue("routeId"));
		// Westwards, road 5 is allowed, and the route takes it at speed 130: 55.5 + 444 + 55.5 =
		// 555, longer than 333 but faster than the 222 m at speed 30.
		assertEquals("555", routes[1].getValue("length"));
	}

	@Test
	void routeToTheOneWayRoadEntersItAtTheEndItRunsFrom() throws Exception
	{
		// The middle of the one-way road is reached from its east end, not driven east from its west end.
		final TestServer.Reply reply = server.get("route2/route?format=xml&service=default&key=routekey&origin=" + A
			+ "&destination=60.001,10.002", null);
		assertEquals(200, reply.status, reply.body);
		// The posList holds lat lon pairs. It runs A, node 1, 10.002, node 3, then onto road 5 at
		// (60.001, 10.004) and west to the destination.
		assertEquals("60 9.999 60 10 60 10.002 60 10.004 60.001 10.004 60.001 10.002", new XmlConfig(new ByteArrayInputStream(
			reply.body.getBytes(StandardCharsets.UTF_8)), null).getSubNode("LowResRoute").getValue("posList"));
	}

	@Test
	void routeEntersTheDestinationsRoadAtTheNearerEnd() throws Exception
	{
		// The long loop road's west end is reached first, but its other end, a short way on, lies next to the destination.
		final TestServer.Reply reply = server.get("route2/route?service=default&key=routekey&criteria=shortest&origin=62,10.001&destination=62.001,10.004", null);
		assertEquals(200, reply.status, reply.body);
		// Road 9 leads from node 8 straight to node 9, the loop's other end, so the route avoids
		// the 2111-unit loop itself.
		assertEquals("277", ((JSONObject) JSONValue.parse(reply.body)).get("length"), reply.body);
	}

	@Test
	void routeFromAPointToItselfOnAOneWayRoadIsEmpty() throws Exception
	{
		final TestServer.Reply reply = server.get("route2/route?service=default&key=routekey&origin=61,10.001&destination=61,10.001", null);
		assertEquals(200, reply.status, reply.body);
		final JSONObject route = (JSONObject) JSONValue.parse(reply.body);
		assertEquals("ok", route.get("status"), reply.body);
		// Origin and destination coincide on the one-way road 6, so the route succeeds with length
		// 0 instead of driving round.
		assertEquals("0", route.get("length"));
	}

	@Test
	void distanceMatrixGivesEachOriginsRoutesNearestFirst() throws Exception
	{
		// Origins A, B and destinations B, A are separated by spaces encoded as %20, and the reply
		// ids are their 1-based positions in these lists.
		final TestServer.Reply reply = server.get("route2/distancematrix?format=xml&service=default&key=routekey&origins=" + A + "%20" + B
			+ "&destinations=" + B + "%20" + A, null);
		assertEquals(200, reply.status, reply.body);
		final StringBuilder matrix = new StringBuilder();
		for (final ConfigNode r : new XmlConfig(new ByteArrayInputStream(reply.body.getBytes(StandardCharsets.UTF_8)), null).getSubNode("Routes").getSubNodes("Route"))
			matrix.append(r.getValue("originId")).append(r.getValue("destinationId")).append('=').append(r.getValue("length")).append(' ');
		// Per origin, the nearest destination comes first. For A: A→A is 0, then A→B is 333. For
		// B: B→B is 0, then B→A is 555.
		assertEquals("12=0 11=333 21=0 22=555 ", matrix.toString());
	}

	@Test
	void travelAreaAndTravelAreasHoldTheStreetWithinTheCost() throws Exception
	{
		// 300 m from A: along the street east, but not onto the one-way road, which runs only westwards
		final TestServer.Reply reply = server.get("route2/travelarea?format=xml&service=default&key=routekey&criteria=shortest&cost=300&origin=" + A, null);
		assertEquals(200, reply.status, reply.body);
		final ConfigNode single = new XmlConfig(new ByteArrayInputStream(reply.body.getBytes(StandardCharsets.UTF_8)), null);
		final ConfigNode batch = post("travelareas", "<TravelAreasRequest key=\"routekey\" criteria=\"shortest\"><TravelAreaRequest originId=\"A\" origin=\""
			+ A + "\" cost=\"300\"/></TravelAreasRequest>").getSubNode("TravelAreas").getSubNode("TravelArea");
		assertEquals("A", batch.getValue("id"));
		final GeometryFactory f = new GeometryFactory();
		for (final ConfigNode area : new ConfigNode[] { single, batch })
		{
			assertEquals("ok", area.getValue("status"));
			final MultiPolygon border = RouteUtils.toMultiPolygon(area.getSubNode("Border"));
			// (10.003, 60) lies on road 3, 55.5 + 111 + 55.5 = 222 m from A, within the 300 cost.
			assertTrue(border.contains(f.createPoint(new Coordinate(10.003, 60))));
			// (10.002, 60.001) is the middle of road 5, which cannot be entered eastwards from
			// node 1, so it stays outside.
			assertFalse(border.contains(f.createPoint(new Coordinate(10.002, 60.001))));
		}
	}

	@Test
	void travelAreaFollowsTheBendsOfTheRoadsReached() throws Exception
	{
		final TestServer.Reply reply = server.get("route2/travelarea?format=xml&service=default&key=routekey&criteria=shortest&cost=3000&origin=62,10.001", null);
		assertEquals(200, reply.status, reply.body);
		final MultiPolygon border = RouteUtils.toMultiPolygon(new XmlConfig(new ByteArrayInputStream(reply.body.getBytes(StandardCharsets.UTF_8)), null).getSubNode("Border"));
		// the far bend of the loop road, not the straight line between its ends
		assertTrue(border.contains(new GeometryFactory().createPoint(new Coordinate(10.02, 62.0005))), reply.body);
	}

	@Test
	void shortestTravelAreaHoldsMinorRoadsPast100KmWithinTheCost() throws Exception
	{
		final TestServer.Reply reply = server.get("route2/travelarea?format=xml&service=default&key=routekey&criteria=shortest&cost=150000&origin=63,10", null);
		assertEquals(200, reply.status, reply.body);
		final MultiPolygon border = RouteUtils.toMultiPolygon(new XmlConfig(new ByteArrayInputStream(reply.body.getBytes(StandardCharsets.UTF_8)), null).getSubNode("Border"));
		// Road 10's 101 000 units plus part of road 11 stay under the cost of 150 000, so (10.015,
		// 63) on road 11 lies inside the border.
		assertTrue(border.contains(new GeometryFactory().createPoint(new Coordinate(10.015, 63))), reply.body);
	}

	@Test
	void unknownServiceAndMissingOrUnknownKeyAreRefused() throws Exception
	{
		// The key decides first: a service it does not hold is refused as such.
		final TestServer.Reply unknown = route("service=nowhere&key=routekey");
		// The key is checked before the service. A name the key does not hold gives 403 with
		// "Unknown service", not a missing-service error.
		assertEquals(403, unknown.status);
		assertTrue(unknown.body.contains("ACCESS_DENIED") && unknown.body.contains("Unknown service"), unknown.body);
		// A service the key holds but no engine serves.
		final TestServer.Reply gone = route("service=gone&key=routekey");
		// Allowed by the key but not served by any engine: 400 with NO_SERVICE.
		assertEquals(400, gone.status);
		assertTrue(gone.body.contains("NO_SERVICE"), gone.body);

		for (final String query : new String[] { "service=default", "service=default&key=nosuchkey" })
		{
			final TestServer.Reply refused = route(query);
			assertEquals(403, refused.status, query);
			// Both a missing key and an unknown key produce the same 403 with "Key not found."
			assertTrue(refused.body.contains("ACCESS_DENIED") && refused.body.contains("Key not found."), refused.body);
		}
	}

	@Test
	void statusWindowListsTheService()
	{
		// Stays null if no window is named module_status, and labels would then fail with
		// NullPointerException.
		Window status = null;
		for (final Window window : module.getSkin().getWindows())
		{
			if ("module_status".equals(window.getName()))
				status = window;
		}
		final String text = labels(status);
		assertTrue(text.contains("<li>default</li>"), text);
	}

	private static String labels(final ComponentContainer container)
	{
		// Walks the container depth-first in component order and appends each Label's value.
		// Nested containers are searched recursively, so text in inner layouts is included.
		final StringBuilder text = new StringBuilder();
		for (final Iterator<Component> it = container.getComponentIterator(); it.hasNext();)
		{
			final Component c = it.next();
			if (c instanceof Label)
				text.append(((Label) c).getValue());
			else if (c instanceof ComponentContainer)
				text.append(labels((ComponentContainer) c));
		}
		return text.toString();
	}

	private static void write(final File file, final String text) throws Exception
	{
		// Creates or replaces the file, so its folder must already exist, which start ensures with
		// mkdirs.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
