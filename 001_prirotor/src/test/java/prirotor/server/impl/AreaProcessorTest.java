package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

import prirotor.misc.XmlConfig;
import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

/**
 * Dissolve and simplify through the raster pipeline of AreaProcessor (polygons drawn into tiles,
 * smoothed, traced back into polygons), as api/execute of the geo-analytics module runs them for a
 * key that may use the geometrics operations on INLINE datasets.
 */
class AreaProcessorTest
{
	private static final String KEY = "areakey";

	@TempDir
	static File home;

	private static TestServer server;

	@BeforeAll
	static void start() throws Exception
	{
		final File access = new File(home, "modules/access/config");
		new File(access, "data").mkdirs();
		write(new File(access, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		// The key may use the geometrics operations and INLINE datasets, which is all these
		// requests need.
		write(new File(access, "data/keys.xml"), "<Keys><Key key=\"" + KEY + "\" user=\"alice\">"
			+ "<Service id=\"geoanalytics:operations:geometrics\"/><Service id=\"geoanalytics:datasets:inline\"/></Key></Keys>");
		server = new TestServer(home);
		server.addModule(GeoAnalyticsModule.class.getName(),
			new XmlConfig(new ByteArrayInputStream("<License/>".getBytes(StandardCharsets.UTF_8)), null));
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	private static TestServer.Reply post(final String operation, final String rows) throws Exception
	{
		// The INLINE body is a tab-separated header line, then the rows, each ending in a newline,
		// then '}'.
		final String query = operation + " Lots INLINE(geometryType='WKT', keyField='LotId', geometryField='Shape') {LotId\tOwner\tShape\n" + rows + "}";
		return server.send("POST", "geoanalytics/api/execute?key=" + KEY, null, "text/plain", query.getBytes(StandardCharsets.UTF_8));
	}

	/** The result table by its key column: the polygons of each key. */
	private static Map<String, MultiPolygon> execute(final String operation, final String rows) throws Exception
	{
		final TestServer.Reply reply = post(operation, rows);
		assertEquals(200, reply.status, reply.body);
		final String[] lines = reply.body.split("\n");
		final Map<String, MultiPolygon> result = new HashMap<>();
		for (int i = 5; i < 5 + Integer.parseInt(lines[3]); i++)
		{
			final String[] row = lines[i].split("\t");
			// Column 0 is the key (the Owner value after a dissolve) and column 1 the GeoJSON
			// geometry.
			result.put(row[0], GeoJsonUtil.toMultiPolygon(new GeometryFactory(), new JSONParser().parse(row[1])));
		}
		return result;
	}

	private static String square(final String id, final String owner, final int x)
	{
		// This is a unit square from x to x+1, with its ring closed by repeating the first point.
		return id + "\t" + owner + "\tPOLYGON((" + x + " 0," + (x + 1) + " 0," + (x + 1) + " 1," + x + " 1," + x + " 0))\n";
	}

	/** Areas come back as exact as the raster allows: its cells are about 0.03 degrees here. */
	@Test
	void dissolveMergesTouchingSquaresAndKeepsTheBordersBetweenValues() throws Exception
	{
		// c is a 3 by 3 frame with a 1 by 1 hole, and d is exactly that hole.
		final Map<String, MultiPolygon> owners = execute("Dissolve(dissolveDef='Lots', dissolveField='Owner')",
			square("a", "X", 0) + square("b", "X", 1)
			+ "c\tY\tPOLYGON((3 0,6 0,6 3,3 3,3 0),(4 1,5 1,5 2,4 2,4 1))\nd\tZ\tPOLYGON((4 1,5 1,5 2,4 2,4 1))");

		assertEquals(new HashSet<>(Arrays.asList("X", "Y", "Z")), owners.keySet());
		assertEquals(1, owners.get("X").getNumGeometries());
		// Two touching unit squares become one polygon of area 2, within the raster's error.
		assertEquals(2, owners.get("X").getArea(), 0.1);
		// the frame keeps its hole, and the square in it fills it without a gap or an overlap
		assertEquals(1, ((Polygon) owners.get("Y").getGeometryN(0)).getNumInteriorRing());
		assertEquals(0, owners.get("Y").intersection(owners.get("Z")).getArea(), 1e-9);
		assertEquals(owners.get("Y").getArea() + owners.get("Z").getArea(), owners.get("Y").union(owners.get("Z")).getArea(), 1e-9);
		// The frame's 8 plus the hole's 1 gives 9; the wider tolerance covers the cells along
		// every ring.
		assertEquals(9, owners.get("Y").union(owners.get("Z")).getArea(), 0.3);
	}

	/** A strip of 40 squares is four tiles wide at the resolution the dissolve picks for it. */
	@Test
	void areaOverSeveralTilesComesBackInOnePiece() throws Exception
	{
		final StringBuilder rows = new StringBuilder();
		for (int x = 0; x < 40; x++)
			rows.append(square("s" + x, "X", x));

		final MultiPolygon strip = execute("Dissolve(dissolveDef='Lots', dissolveField='Owner')", rows.toString()).get("X");

		assertEquals(1, strip.getNumGeometries());
		// The envelope must be exact, so no tile border may cut or shift the strip.
		assertEquals(new Envelope(0, 40, 0, 1), strip.getEnvelopeInternal());
	}

	/** Lots far smaller than the raster's cells leave no area to trace and come back as markers. */
	@Test
	void lotsSmallerThanACellComeBackAsMarkers() throws Exception
	{
		final Map<String, MultiPolygon> owners = execute("Dissolve(dissolveDef='Lots', dissolveField='Owner')",
			"a\tX\tPOLYGON((0 0,0.001 0,0.001 0.001,0 0.001,0 0))\nb\tY\tPOLYGON((10 10,10.001 10,10.001 10.001,10 10.001,10 10))\n");

		assertEquals(new HashSet<>(Arrays.asList("X", "Y")), owners.keySet());
		// The marker lies on its lot: the lot's centre, 0.0005 by 0.0005, is inside the marker's
		// envelope.
		assertTrue(owners.get("X").getEnvelopeInternal().contains(0.0005, 0.0005), owners.get("X").toString());
	}

	@Test
	void simplifyKeepsEachPolygonAndTheBorderBetweenThem() throws Exception
	{
		final Map<String, MultiPolygon> lots = execute("Simplify(dataset='Lots')", square("a", "X", 0) + square("b", "X", 1));

		assertEquals(new HashSet<>(Arrays.asList("a", "b")), lots.keySet());
		assertEquals(1, lots.get("a").getArea(), 0.1);
		assertEquals(1, lots.get("b").getArea(), 0.1);
		// The shared border at x = 1 may give no overlap between the two lots.
		assertEquals(0, lots.get("a").intersection(lots.get("b")).getArea(), 1e-9);
	}

	@Test
	void coordinatesThatAreNotDegreesAreRefused() throws Exception
	{
		// x = 500000 is far outside -180 to 180, so the query fails with status 570.
		final TestServer.Reply reply = post("Dissolve(dissolveDef='Lots', dissolveField='Owner')", square("a", "X", 500000));

		assertEquals(570, reply.status);
		assertTrue(reply.body.contains("Probably not WGS84"), reply.body);
	}

	private static void write(final File file, final String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
