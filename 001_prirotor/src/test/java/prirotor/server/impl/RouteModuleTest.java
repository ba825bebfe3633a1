package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.Route;
import prirotor.RouteCreationCallback;
import prirotor.RouteFactory;
import prirotor.RouteIterator;
import prirotor.RoutePart;
import prirotor.misc.XmlConfig;
import prirotor.server.routemodule.RouteModule1;

/**
 * The route module added to the web app the way a licence adds it, with the scheme "town" over the
 * road dataset of RouteTestNetwork: GenerateRoute and GetRoute over HTTP, the route read back by the client
 * model and drawn by a route layer in a map producer's GetMap, aliases, refusals and the purging of expired routes.
 */
class RouteModuleTest
{
	/** On Main Street, a quarter of the way from A to B and a quarter of the way from C to B. */
	private static final String P = RouteTestNetwork.place(250, 1000), Q = RouteTestNetwork.place(1750, 1000);

	/**
	 * One home and one server serve every test in the class, so routes, aliases and files made by
	 * one test stay for the rest.
	 */
	@TempDir
	static File home;

	private static TestServer server;
	private static RouteModule1 module;

	@BeforeAll
	static void start() throws Exception
	{
		server = new TestServer(home);
		// The module is added with an empty License element as its licence.
		final XmlConfig licence = new XmlConfig(new ByteArrayInputStream("<License/>".getBytes(StandardCharsets.UTF_8)), null);
		// The dataset and RouteModule.xml must be in place before addModule, because the module
		// reads its schemes when it starts.
		RouteTestNetwork.install(server.server().rootDir, "town");
		// The alias test reaches the module's registry through this field.
		module = (RouteModule1) server.addModule(RouteModule1.class.getName(), licence).module;
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	private static TestServer.Reply generate(final String query) throws Exception
	{
		// Every request asks for JSON; the query is added after its own '&'.
		return server.get("route1/GenerateRoute?outputFormat=json&" + query, null);
	}

	/**
	 * Gives one value per route segment, in route order; a missing field reads as "null" and
	 * numbers read in decimal. The route must have RouteSegments.
	 */
	private static ArrayList<String> field(final JSONObject route, final String name)
	{
		final ArrayList<String> values = new ArrayList<String>();
		for (final Object segment : (JSONArray) route.get("RouteSegments"))
		{
			values.add(String.valueOf(((JSONObject) segment).get(name)));
		}
		return values;
	}

	@Test
	void carRouteKeepsToOneWayStreetsAndReadsBackFromGetRoute() throws Exception
	{
		final TestServer.Reply reply = generate("scheme=town&transportationType=car&start=" + P + "&end=" + Q);
		assertEquals(200, reply.status, reply.body);
		final JSONObject route = (JSONObject) JSONValue.parse(reply.body);
		final String id = (String) route.get("id");
		// The last character is a letter from A to Y; badInputIsRefused swaps it to build an id
		// that does not exist.
		assertTrue(id.matches("R000[0-9]+[A-Y]"), id);
		// Main Street may not be driven from B to C: round by Side Road and back from C.
		assertEquals(List.of("Main Street", "Middle Road", "Side Road", "East Road", "Main Street"),
			field(route, "roadName"));
		// Positive is a right turn and negative a left one: right at B onto Middle Road, then left
		// at E, F and C.
		assertEquals(List.of("0", "90", "-90", "-90", "-90"), field(route, "turnAngle"));
		// The segment lengths are integers, and they must add up to exactly the route's length.
		int sum = 0;
		for (final String length : field(route, "length"))
		{
			sum += Integer.parseInt(length);
		}
		assertEquals(Integer.parseInt(String.valueOf(route.get("length"))), sum);

		// The client model reads the route from GetRoute and finds its first turn at B.
		final CompletableFuture<Route> created = new CompletableFuture<Route>();
		// 1e-5 is the route unit of RouteTestNetwork, on both axes.
		new RouteFactory("http://127.0.0.1:" + server.port + "/prirotor/route1/", "town", 1e-5, 1e-5)
			.createRouteAsync(id, new RouteCreationCallback() {
				public void routeCreated(final Route r)
				{
					created.complete(r);
				}

				public void exceptionWhileCreatingRoute(final Exception e)
				{
					created.completeExceptionally(e);
				}
			});
		// Waits at most 10 s. An exception passed to the callback comes back here wrapped in an
		// ExecutionException.
		final Route client = created.get(10, TimeUnit.SECONDS);
		// 9122 is the unit code that RouteTestNetwork writes for "degree".
		assertEquals(9122, client.getLengthUnit());
		final RouteIterator iterator = new RouteIterator(client);
		// Polls for at most 200 × 25 ms = 5 s and does not fail on its own; the asserts below fail
		// if the iterator never gets ready.
		for (int i = 0; i < 200 && !iterator.isReady(); i++)
		{
			Thread.sleep(25);
		}
		final RoutePart part = client.getPart(0, 0, false);
		assertNotNull(part);
		assertEquals(5, part.getSegmentCount());
		// Index 2 is the third segment, the same order as the JSON roadName list.
		assertEquals("Side Road", part.getName(2));
		assertTrue(iterator.isManAvailable());
		// X0 + 1000 is the x of B, where the first turn is.
		assertEquals(RouteTestNetwork.X0 + 1000, iterator.getManPositionX());
		assertEquals(90, iterator.getTurnAngleInMan());
		assertEquals(Integer.parseInt(String.valueOf(route.get("length"))), client.getIntValue(client.getPartCount(0) - 1, 5));
	}

	@Test
	void routeLayerInAMapProducerDrawsTheRouteFromGetRouteOnGetMap() throws Exception
	{
		final String id = (String) ((JSONObject) JSONValue.parse(
			generate("scheme=town&transportationType=car&start=" + P + "&end=" + Q).body)).get("id");
		final File config = new File(home, "modules/map2/config");
		config.mkdirs();
		Files.writeString(new File(config, "MapModule.xml").toPath(), "<MapModule><MapProducer configuration=\"route.xml\"/></MapModule>");
		// Each alias file starts empty.
		for (final String aliases : new String[] { "MapProducerAliases.xml", "WmsProducerAliases.xml", "TileCacherAliases.xml" })
		{
			Files.writeString(new File(config, aliases).toPath(), "<Aliases/>");
		}
		// 100 pixels over 0.04 degrees around E: D, F, C and A land on pixels (25, 62), (75, 62), (75, 37), (25, 37).
		Files.writeString(new File(config, "route.xml").toPath(), "<MapProducer name=\"route\" imageFormat=\"png\">"
			+ "<GeoMap width=\"100\" height=\"100\" geoCenterX=\"18.01\" geoCenterY=\"59.005\" geoWidth=\"0.04\""
			+ " lengthUnit=\"deg\" background=\"255 255 255\"><RouteLayer serverUrl=\"http://127.0.0.1:" + server.port
			+ "/prirotor/route1/\" scheme=\"town\" routeId=\"" + id + "\" color=\"200 0 0\" width=\"3\" arrowDisplayMode=\"next\"/></GeoMap></MapProducer>");
		server.addModule("prirotor.server.mapmodule.MapModule2", ConfigBuilder.create("License").node);
		// As serviceExemptFromKeysIsOpenToAnyone shows, a service set like this answers requests
		// that carry no key, which the GetMap calls below rely on.
		server.server().getAccessConfig().setPublished("map2:map:route", false);
		// The route and then its parts load on the factory's threads; the renderer waits for them.
		final BufferedImage image;
		try (InputStream in = new URL("http://127.0.0.1:" + server.port + "/prirotor/map2/GetMap?name=route&width=100&height=100").openStream())
		{
			image = ImageIO.read(in);
		}
		// Along Main Street from P, Middle Road, Side Road from E to F, East Road and Main Street back to Q.
		assertTrue(count(image, 35, 36, 45, 39) > 10);
		assertTrue(count(image, 48, 40, 52, 60) > 20);
		assertTrue(count(image, 55, 61, 70, 64) > 20);
		assertTrue(count(image, 73, 40, 77, 60) > 20);
		// This box is narrow, from just past Q (x ≈ 69) to C (x = 75), so fewer pixels are needed.
		assertTrue(count(image, 70, 36, 73, 39) > 5);
		// Not along the one-way part of Main Street, North Road or Side Road from D to E.
		assertEquals(0, count(image, 55, 34, 65, 41));
		assertEquals(0, count(image, 20, 42, 30, 58));
		assertEquals(0, count(image, 30, 58, 45, 66));

		// Zoomed in on B, below the arrows' scale: the arrow of the next turn (right onto Middle Road) at B.
		final BufferedImage turn;
		// x and y are B's coordinates in degrees: 18.01 and 59.01.
		try (InputStream in = new URL("http://127.0.0.1:" + server.port + "/prirotor/map2/GetMap?name=route&width=100&height=100&scale=5000&x=18.01&y=59.01").openStream())
		{
			turn = ImageIO.read(in);
		}
		assertTrue(count(turn, 0x8000FF, 30, 30, 70, 70) > 20);
	}

	/** Pixels of the route's colour in the box from (x0, y0) to (x1, y1). */
	private static int count(final BufferedImage image, final int x0, final int y0, final int x1, final int y1)
	{
		// 0xC80000 is the layer's colour "200 0 0" (200 = 0xC8).
		return count(image, 0xC80000, x0, y0, x1, y1);
	}

	/** Pixels of the colour rgb in the box from (x0, y0) to (x1, y1). */
	private static int count(final BufferedImage image, final int rgb, final int x0, final int y0, final int x1, final int y1)
	{
		int n = 0;
		// Both ends of the box are included, and the box must lie inside the image.
		for (int x = x0; x <= x1; x++)
		{
			for (int y = y0; y <= y1; y++)
			{
				// The mask drops alpha, so only the RGB is compared.
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
				{
					n++;
				}
			}
		}
		return n;
	}

	@Test
	void walkingGoesStraightAndMarksTheViaPoint() throws Exception
	{
		// Walking ignores one-way streets (obeyDirTravel="false"), so it goes straight along Main
		// Street.
		final TestServer.Reply straight = generate("scheme=town&transportationType=walk&start=" + P + "&end=" + Q);
		assertEquals(200, straight.status, straight.body);
		assertEquals(List.of("Main Street"), field((JSONObject) JSONValue.parse(straight.body), "roadName"));

		final TestServer.Reply via = generate("scheme=town&transportationType=walk&size=S&includePath=true&start=" + P
			+ "&via=" + RouteTestNetwork.place(1000, 500) + "&end=" + Q);
		assertEquals(200, via.status, via.body);
		final JSONObject route = (JSONObject) JSONValue.parse(via.body);
		// Middle Road is listed twice: once down to the via point and once back up to B.
		assertEquals(List.of("Main Street", "Middle Road", "Middle Road", "Main Street"), field(route, "roadName"));
		assertEquals("Via", field(route, "roadType").get(1));
		// posList gives x before y: from B (18.01, 59.01) down toward the via point at 59.005.
		assertTrue(field(route, "posList").get(1).startsWith("18.01 59.01 18.01 59.005"), field(route, "posList").get(1));
	}

	@Test
	void aSchemeOfMoreThan16383RoadsRoutes() throws Exception
	{
		// "city" is "town" and 16400 lanes more: more link ends than a short counts. Along the last lanes:
		final TestServer.Reply reply = generate("scheme=city&transportationType=car&start=" + RouteTestNetwork.place(-7098, -8920)
			+ "&end=" + RouteTestNetwork.place(-7048, -8920));
		// The last filler row lies at dy = -9000 + 16 × 5 = -8920 and runs from dx -9000 to -7000,
		// so both ends are on one Lane.
		assertEquals(200, reply.status, reply.body);
		final JSONObject route = (JSONObject) JSONValue.parse(reply.body);
		assertEquals(List.of("Lane"), field(route, "roadName"), reply.body);
		assertEquals(29L, route.get("length"));
	}

	@Test
	void aRouteFromAPlaceToItselfOnAOneWayStreetIsEmpty() throws Exception
	{
		// Q lies on the part of Main Street that cars may drive only from C to B.
		final TestServer.Reply reply = generate("scheme=town&transportationType=car&start=" + Q + "&end=" + Q);
		assertEquals(200, reply.status, reply.body);
		// An empty route is still a 200 reply, with no segments.
		assertEquals(List.of(), field((JSONObject) JSONValue.parse(reply.body), "roadName"));
	}

	@Test
	void aliasesNameTheSchemeUntilTheyExpire() throws Exception
	{
		// These aliases stay in the module's live registry for the later tests.
		final AliasMap aliases = module.routeRegistry.aliases.get();
		aliases.addAlias("city", new AliasEntry("town", "city"));
		// Expired one second ago.
		aliases.addAlias("oldtown", new AliasEntry("town", "oldtown", new Date(System.currentTimeMillis() - 1000)));
		// No transportationType is given.
		assertEquals(200, generate("scheme=city&start=" + P + "&end=" + Q).status);
		final TestServer.Reply expired = generate("scheme=oldtown&start=" + P + "&end=" + Q);
		assertEquals(400, expired.status);
		assertTrue(expired.body.contains("expired"), expired.body);
	}

	@Test
	void badInputIsRefused() throws Exception
	{
		final TestServer.Reply unknown = generate("scheme=nowhere&start=" + P + "&end=" + Q);
		assertEquals(400, unknown.status);
		assertTrue(unknown.body.contains("NO_SCHEME"), unknown.body);

		// 9000 units west of D in the "town" data, far beyond searchRadius 200 of every road.
		final TestServer.Reply farAway = generate("scheme=town&start=" + RouteTestNetwork.place(-9000, 0) + "&end=" + Q);
		assertEquals(400, farAway.status);
		assertTrue(farAway.body.contains("NO_ROUTE"), farAway.body);

		// Lonely Lane joins nothing.
		final TestServer.Reply cut = generate("scheme=town&start=" + P + "&end=" + RouteTestNetwork.place(5500, 5000));
		assertEquals(400, cut.status);
		assertTrue(cut.body.contains("NO_ROUTE"), cut.body);

		final String id = (String) ((JSONObject) JSONValue.parse(generate("scheme=town&start=" + P + "&end=" + Q).body)).get("id");
		assertEquals(200, server.get("route1/GetRoute?id=" + id + "&seqno=0", null).status);
		// Only the final letter changes, and it stays in the range A to Y.
		final char wrong = id.charAt(id.length() - 1) == 'A' ? 'B' : 'A';
		assertEquals(400, server.get("route1/GetRoute?id=" + id.substring(0, id.length() - 1) + wrong + "&seqno=0", null).status);
		// seqno 0 is accepted and 42 is refused.
		assertEquals(400, server.get("route1/GetRoute?id=" + id + "&seqno=42", null).status);
	}

	@Test
	void routeFilesGoIntoTheConfiguredRouteDirectory() throws Exception
	{
		final String id = (String) ((JSONObject) JSONValue.parse(generate("scheme=town&start=" + P + "&end=" + Q).body)).get("id");
		// routeDirectory "../kept" is read beside config/RouteModule.xml; instanceNo 0 names the sub-folder.
		assertTrue(new File(home, "modules/route1/kept/000/" + ServerUtil.formatRouteId(id, -1)).isFile());
	}

	@Test
	void expiredRoutesArePurged(@TempDir final File routes) throws Exception
	{
		final File dir = new File(routes, "000");
		dir.mkdirs();
		final File old = new File(dir, "100");
		final File fresh = new File(dir, "200");
		Files.write(old.toPath(), new byte[] { 1 });
		Files.write(fresh.toPath(), new byte[] { 1 });
		// Two hours old, while the fresh file keeps its current time.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L));

		// With 1 as the second argument, a file two hours old is purged and a fresh one is kept.
		final PollingTask task = new PollingTask(routes, 1);
		try
		{
			// Waits at most 5 s for the purge.
			for (int i = 0; i < 200 && old.exists(); i++)
			{
				Thread.sleep(25);
			}
			assertFalse(old.exists());
			assertTrue(fresh.exists());
		}
		finally
		{
			// Runs in finally so the thread stops even when an assert fails. The interrupt wakes
			// it from any sleep so it sees the flag.
			task.running = false;
			task.thread.interrupt();
		}
	}
}
