package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;

import prirotor.misc.XmlConfig;
import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;
import prirotor.server.geocodemodule.GeocodeModule2;
import prirotor.server.route2module.Route2Module;

/**
 * The geometrics and indexing operations of api/execute not covered elsewhere, each on small
 * INLINE data, and a GeoJSON file read as a GEOFILE dataset; and the operations that call the route2
 * module (a street at latitude 60 with a one-way road round its middle that runs only westwards, as
 * in Route2ModuleTest) and the geocode2 module (GeocodeTestData) through services of the geo-analytics
 * module that name them by URL.
 */
class GeoAnalyticsOperationsTest
{
	/**
	 * Must match the key in keys.xml; every request in this class sends it.
	 */
	private static final String KEY = "opskey";
	/**
	 * Two points, s1 at (13.0, 55.0) and s2 at (13.5, 55.0), half a degree of longitude apart; the
	 * text ends with the closing brace and a newline.
	 */
	private static final String SHOPS = "Shops INLINE(geometryType='POINT', tableFields='ShopId,Pos') {ShopId\tPos\n"
			+ "s1\t[13.0,55.0]\ns2\t[13.5,55.0]}\n";
	/** A covers s1, B covers s2; the two overlap in a strip 0.05 degrees wide. */
	private static final String AREAS = "Areas INLINE(geometryType='WKT', keyField='AreaId', geometryField='Shape') {AreaId\tShape\n"
			+ "A\tPOLYGON((12.9 54.9,13.1 54.9,13.1 55.1,12.9 55.1,12.9 54.9))\n"
			+ "B\tPOLYGON((13.05 54.9,13.6 54.9,13.6 55.1,13.05 55.1,13.05 54.9))";

	@TempDir
	static File home;

	private static TestServer server;

	@BeforeAll
	static void start() throws Exception
	{
		final File data = new File(home, "route");
		data.mkdirs();
		// Edges 1 to 4 join nodes 0 to 4 along latitude 60 at 0.002-degree steps, 111 each; edge 5
		// joins node 1 to node 3 by way of latitude 60.001 with length 444.
		write(new File(data, "roads.txt"), "# id length speed class startNode endNode access lat,lon...\n"
			+ "1 111 50 3 0 1 255 60,9.998 60,10\n"
			+ "2 111 30 5 1 2 255 60,10 60,10.002\n"
			+ "3 111 30 5 2 3 255 60,10.002 60,10.004\n"
			+ "4 111 50 3 3 4 255 60,10.004 60,10.006\n"
			+ "5 444 130 0 1 3 240 60,10 60.001,10 60.001,10.004 60,10.004\n");
		write(new File(data, "default.xml"), "<RouteEngine name=\"default\" graph=\"roads.txt\"/>");
		GeocodeTestData.write(home);
		new File(home, "config/data").mkdirs();
		// The two geo-analytics services point at files that do not exist yet; they are written
		// below, once the port is known.
		write(new File(home, "config/data/Services.xml"), "<PriroTorServices>"
			+ "<Service module=\"route2\" service=\"route\" name=\"default\" file=\"" + new File(data, "default.xml").getAbsolutePath() + "\" enabled=\"true\"/>"
			+ "<Service module=\"geoanalytics\" service=\"route\" name=\"default\" file=\"" + new File(data, "ga_route.xml").getAbsolutePath() + "\" enabled=\"true\"/>"
			+ "<Service module=\"geoanalytics\" service=\"geocode\" name=\"default\" file=\"" + new File(data, "ga_geocode.xml").getAbsolutePath() + "\" enabled=\"true\"/>"
			+ "</PriroTorServices>");
		final File access = new File(home, "modules/access/config");
		new File(access, "data").mkdirs();
		write(new File(access, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		// The key must grant both the geo-analytics services and the route2 service, since the
		// route operations call route2 with this key's rights.
		write(new File(access, "data/keys.xml"), "<Keys><Key key=\"" + KEY + "\" user=\"alice\">"
			+ "<Service id=\"geoanalytics:operations:geometrics\"/><Service id=\"geoanalytics:operations:indexing\"/>"
			+ "<Service id=\"geoanalytics:operations:geocoding\"/><Service id=\"geoanalytics:route:default\"/><Service id=\"route2:route:default\"/>"
			+ "<Service id=\"geoanalytics:datasets:inline\"/><Service id=\"geoanalytics:datasets:file\"/>"
			+ "<Service id=\"geoanalytics:datasets:localfile\"/></Key></Keys>");
		server = new TestServer(home);
		// the services of the geo-analytics module name the other modules by URL, known once the server runs
		final String url = "http://127.0.0.1:" + server.port + "/prirotor/";
		write(new File(data, "ga_route.xml"), "<RouteService moduleUrl=\"" + url + "route2\" scheme=\"default\"/>");
		write(new File(data, "ga_geocode.xml"), "<GeocodeService moduleUrl=\"" + url + "geocode2/BatchGeocode\" scheme=\"town\"/>");
		// Comes only after both service files are written, so the server starts again with files
		// that name its own port.
		server.restart();
		// One minimal licence configuration is passed to all three modules.
		final XmlConfig licence = new XmlConfig(new ByteArrayInputStream("<License/>".getBytes(StandardCharsets.UTF_8)), null);
		server.addModule(Route2Module.class.getName(), licence);
		server.addModule(GeocodeModule2.class.getName(), licence);
		server.addModule(GeoAnalyticsModule.class.getName(), licence);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	/** The lines of the result text of api/execute. */
	private static List<String> execute(final String query) throws Exception
	{
		// The query is sent as plain text; a non-200 status fails with the body as message.
		final TestServer.Reply reply = server.send("POST", "geoanalytics/api/execute?key=" + KEY, null, "text/plain", query.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, reply.status, reply.body);
		return Arrays.asList(reply.body.split("\n"));
	}

	/** The first column and the given column of the rows of the first table, "key=value" each. */
	private static List<String> rows(final List<String> lines, final int column)
	{
		final String[] out = new String[Integer.parseInt(lines.get(3))];
		for (int i = 0; i < out.length; i++)
			out[i] = lines.get(5 + i).split("\t")[0] + "=" + lines.get(5 + i).split("\t")[column];
		Arrays.sort(out);
		return Arrays.asList(out);
	}

	@Test
	void withinPairsEachPointWithTheAreaCoveringIt() throws Exception
	{
		// s1 lies in A only, since B starts at 13.05; s2 at 13.5 lies in B only.
		final List<String> lines = execute("Within(enclosed='Shops', enclosing='Areas')\n" + SHOPS + AREAS + "\n}");
		assertEquals(Arrays.asList("s1=A", "s2=B"), rows(lines, 1));
	}

	@Test
	void closerFindsPairsWithinTheDistanceInMeters() throws Exception
	{
		// x is 0.01 degrees from s1 but about 0.49 from s2, so only the pair x, s1 is within 1000
		// m. Columns 1 and 2 hold the keys and 3 the distance.
		final List<String> lines = execute("Closer(dataset1='Stores', dataset2='Shops', distance=1000)\n"
			+ "Stores INLINE(tableFields='StoreId,Pos') {StoreId\tPos\nx\t[13.01,55.0]}\n" + SHOPS);
		assertEquals("1", lines.get(3));
		final String[] row = lines.get(5).split("\t");
		assertEquals(Arrays.asList("x", "s1"), Arrays.asList(row[1], row[2]));
		// 0.01 degrees of longitude at latitude 55 are about 640 m
		assertEquals(640, Double.parseDouble(row[3]), 10);
	}

	/** Over one dataset the point itself is no neighbour: the search widens until another is found. */
	@Test
	void closestOnOneDatasetFindsTheOtherPointFartherThanASixteenthOfTheDistance() throws Exception
	{
		// s1 and s2 are each other's only neighbour, about 31.9 km apart, well past 2500 m, a
		// sixteenth of the 40000 given. Each gets one row, pairing it with the other.
		final List<String> lines = execute("Closest(dataset1='Shops', distance=40000)\n" + SHOPS);
		// 0.5 degrees of longitude at latitude 55 are about 31.9 km
		assertEquals("2", lines.get(3));
		assertEquals(Arrays.asList("s1", "s2"), Arrays.asList(lines.get(5).split("\t")).subList(1, 3));
		assertEquals(Arrays.asList("s2", "s1"), Arrays.asList(lines.get(6).split("\t")).subList(1, 3));
		assertEquals(31925, Double.parseDouble(lines.get(5).split("\t")[3]), 10);
	}

	@Test
	void intersectsPairsOverlappingAreasWithTheirShareOfOverlap() throws Exception
	{
		final List<String> lines = execute("Intersects(dataset1='Areas')\n" + AREAS + "}");
		// Column 0 is the row index, 1 the area and 2 the one it overlaps; A gets row 0 and B row
		// 1.
		assertEquals(Arrays.asList("0=A", "1=B"), rows(lines, 1));
		assertEquals(Arrays.asList("0=B", "1=A"), rows(lines, 2));
		// the strip is a quarter of A and a eleventh of B
		assertEquals(0.25, Double.parseDouble(lines.get(5).split("\t")[3]), 1e-9);
		assertEquals(1 / 11.0, Double.parseDouble(lines.get(6).split("\t")[3]), 1e-9);
	}

	/** Over one dataset the second share is the Other_ column, computed when it alone is selected. */
	@Test
	void intersectsOnOneDatasetGivesTheSelectedShareOfTheOther() throws Exception
	{
		// Selecting only the Other_ share still yields B's share for A's row, 1/11.
		final List<String> lines = execute("SELECT AreaId, Other_AreaId, Other_Areas_RelativeOverlap FROM Intersects(dataset1='Areas')\n" + AREAS + "}");
		assertEquals("AreaId:STRING\tOther_AreaId:STRING\tOther_Areas_RelativeOverlap:NUMBER", lines.get(4));
		assertEquals(1 / 11.0, Double.parseDouble(lines.get(5).split("\t")[2]), 1e-9);
	}

	@Test
	void intersectsMostPicksTheAreaWithTheLargestOverlap() throws Exception
	{
		// C spans 12.95 to 13.2 and overlaps A and B by 0.03 each, while A and B share only 0.01.
		// So A and B each pick C, and for C's tie the test expects A.
		final List<String> lines = execute("IntersectsMost(dataset1='Areas')\n" + AREAS
			+ "\nC\tPOLYGON((12.95 54.9,13.2 54.9,13.2 55.1,12.95 55.1,12.95 54.9))}");
		assertEquals(Arrays.asList("0=A", "1=B", "2=C"), rows(lines, 1));
		assertEquals(Arrays.asList("0=C", "1=C", "2=A"), rows(lines, 2));
	}

	@Test
	void binningPutsPointsIntoRectangularAndHexagonalCells() throws Exception
	{
		// With grid size 1 both points fall in the cell from 13 to 14 by 55 to 56, whose centre
		// [13.5, 55.5] is column 2 of both rows.
		final List<String> rect = execute("Binning(dataset='Shops', gridSize=1, gridWidthHeightRatio=1, type='RECT')\n" + SHOPS);
		assertEquals("RH1W1BinningTable", rect.get(2));
		assertEquals(Arrays.asList("s1=[13.5,55.5]", "s2=[13.5,55.5]"), rows(rect, 2));
		assertEquals(new Envelope(13, 14, 55, 56), cell(rect, 5).getEnvelopeInternal());

		final List<String> hex = execute("Binning(dataset='Shops', gridSize=1, gridWidthHeightRatio=1, type='HEX')\n" + SHOPS);
		assertEquals("HH1W1BinningTable", hex.get(2));
		// the two points half a cell apart fall into neighbouring hexagons of height 1
		final MultiPolygon s1 = cell(hex, 5), s2 = cell(hex, 6);
		assertTrue(s1.contains(new GeometryFactory().createPoint(new Coordinate(13.0, 55.0))));
		assertTrue(s2.contains(new GeometryFactory().createPoint(new Coordinate(13.5, 55.0))));
		assertEquals(1, s1.getEnvelopeInternal().getHeight(), 1e-9);
		assertEquals(0, s1.intersection(s2).getArea(), 1e-9);
	}

	@Test
	void spatialIndexGivesEachPointItsCellOnEachLevel() throws Exception
	{
		// Both points map to "13|55" on the lowest level, as 13.0 and 13.5 floor to 13. With
		// levelFactor 4 the upper cell of 13|55 is 3|13, from 13 / 4 and 55 / 4 rounded down.
		final List<String> lines = execute("SpatialIndex(dataset='Shops', gridSize=1, gridWidthHeightRatio=1, nLevels=2, levelFactor=4)\n" + SHOPS);

		assertEquals("2", lines.get(0));
		assertEquals("MivalorSIndexH1W1Table", lines.get(2));
		assertEquals(Arrays.asList("s1=13|55", "s2=13|55"), rows(lines, 1));
		// the upper level holds the cells of the level below, four times larger
		assertEquals(Arrays.asList("MivalorSIndexH4W4Table", "1", "MivalorSIndexH1W1:STRING\tMivalorSIndexH4W4:STRING", "13|55\t3|13"), lines.subList(8, 12));	}

	@Test
	void evaluateAnswersAQueryThatDoesNotParseWithTheParseError() throws Exception
	{
		// dataset=Shops lacks the quotes the grammar needs, so evaluate answers 400 with the
		// parser's message.
		final TestServer.Reply reply = server.send("POST", "geoanalytics/api/evaluate?key=" + KEY, null, "text/plain",
			("Load(dataset=Shops)\n" + SHOPS).getBytes(StandardCharsets.UTF_8));
		assertEquals(400, reply.status);
		assertTrue(reply.body.contains("mismatched input 'Shops'"), reply.body);
	}

	@Test
	void loadReturnsTheDatasetAndReadsGeoJsonFiles() throws Exception
	{
		assertEquals(Arrays.asList("s1=[13.0,55.0]", "s2=[13.5,55.0]"), rows(execute("Load(dataset='Shops')\n" + SHOPS), 1));
		final File file = new File(home, "shops.geojson");
		write(file, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"id\":\"g1\",\"name\":\"Ga\"},"
			+ "\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.0,55.0]}}]}");
		// keyField names the GeoJSON property "id"; the expected header lists the other property
		// first, then the key, then the geometry.
		final List<String> lines = execute("Load(dataset='G')\nG GEOFILE(url='" + file.toURI() + "', keyField='id')");

		assertEquals(Arrays.asList("G", "1", "name:STRING\tid:STRING\tGeometry:POINT", "Ga\tg1\t[13.0,55.0]"), lines.subList(2, 6));	}

	@Test
	void routesGoEastAlongTheStreetAndWestByTheOneWayRoad() throws Exception
	{
		// East: half of edge 1 (55.5) + 111 + 111 + half of edge 4 (55.5) = 333. West the trip is
		// expected at 555 = 55.5 + 444 on edge 5 + 55.5, taking the one-way road, not the street's
		// middle.
		final List<String> lines = execute("Routes(dataset='Trips', dest='Dest', destType='Point')\n"
			+ "Trips INLINE(tableFields='TripId,Pos,Dest') {TripId\tPos\tDest\neast\t[9.999,60]\t[10.005,60]\nwest\t[10.005,60]\t[9.999,60]}");
		assertEquals(Arrays.asList("east", "333.0", "35.0", "ok"), Arrays.asList(lines.get(5).split("\t")).subList(0, 4));
		assertEquals(Arrays.asList("west", "555.0"), Arrays.asList(lines.get(6).split("\t")).subList(0, 2));
	}

	/** Destinations may be given by latitude and longitude fields of numbers, as a GeoJSON file gives them. */
	@Test
	void routesGoToTheLatitudeAndLongitudeOfNumberFields() throws Exception
	{
		final File file = new File(home, "trips.geojson");
		write(file, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"id\":\"east\",\"lat\":60,\"lon\":10.005},"
			+ "\"geometry\":{\"type\":\"Point\",\"coordinates\":[9.999,60]}}]}");
		// dest names two number fields, latitude first, as destType LatLon reads them; the trip
		// and its cost match the inline east trip.
		final List<String> lines = execute("Routes(dataset='T', dest='lat,lon', destType='LatLon')\nT GEOFILE(url='" + file.toURI() + "', keyField='id')");
		assertEquals(Arrays.asList("east", "333.0"), Arrays.asList(lines.get(5).split("\t")).subList(0, 2));
	}

	@Test
	void travelAreasHoldTheStreetWithinTheCost() throws Exception
	{
		final List<String> lines = execute("TravelAreas(dataset='Origins', costValue=300, costUnit='Meters')\n"
			+ "Origins INLINE(tableFields='Id,Pos') {Id\tPos\nA\t[9.999,60]}");
		assertEquals(Arrays.asList("A=300", "A=ok"), Arrays.asList(rows(lines, 3).get(0), rows(lines, 5).get(0)));
		// along the street east, but not onto the one-way road, which runs only westwards
		final MultiPolygon area = cell(lines, 5);
		assertTrue(area.contains(new GeometryFactory().createPoint(new Coordinate(10.003, 60))));
		// This point is on the one-way road, between nodes 1 and 3, and must stay outside the
		// area.
		assertTrue(!area.contains(new GeometryFactory().createPoint(new Coordinate(10.002, 60.001))));
	}

	/** The costs may come from a field of numbers, as a GeoJSON file gives them. */
	@Test
	void travelAreasTakeTheCostsOfANumberField() throws Exception
	{
		final File file = new File(home, "origins.geojson");
		write(file, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"id\":\"A\",\"cost\":300},"
			+ "\"geometry\":{\"type\":\"Point\",\"coordinates\":[9.999,60]}}]}");
		final List<String> lines = execute("TravelAreas(dataset='O', costField='cost', costUnit='Meters')\nO GEOFILE(url='" + file.toURI() + "', keyField='id')");
		assertEquals(Arrays.asList("A=300", "A=ok"), Arrays.asList(rows(lines, 3).get(0), rows(lines, 5).get(0)));
	}

	@Test
	void closestByCarMeasuresAlongTheRoads() throws Exception
	{
		// b is 333 m from a along the street; c lies farther along the same street, so b is
		// chosen. Column 0 is the row index.
		final List<String> lines = execute("Closest(dataset1='Here', dataset2='There', distance=1000, distanceType='car')\n"
			+ "Here INLINE(tableFields='HereId,Pos') {HereId\tPos\na\t[9.999,60]}\n"
			+ "There INLINE(tableFields='ThereId,Pos') {ThereId\tPos\nb\t[10.005,60]\nc\t[10.0055,60]}");
		assertEquals(Arrays.asList("0", "a", "b", "333.0"), Arrays.asList(lines.get(5).split("\t")).subList(0, 4));
	}

	/** Between two datasets a destination with the same key as the origin is another place all the same. */
	@Test
	void closestByCarPairsPlacesOfEqualKeysInTwoDatasets() throws Exception
	{
		// Both datasets hold a key "1"; the destination with that key still counts, as it is
		// another dataset's row.
		final List<String> lines = execute("Closest(dataset1='Here', dataset2='There', distance=1000, distanceType='car')\n"
			+ "Here INLINE(tableFields='HereId,Pos') {HereId\tPos\n1\t[9.999,60]}\n"
			+ "There INLINE(tableFields='ThereId,Pos') {ThereId\tPos\n1\t[10.005,60]\n2\t[10.0055,60]}");
		assertEquals(Arrays.asList("0", "1", "1", "333.0"), Arrays.asList(lines.get(5).split("\t")).subList(0, 4));
	}

	/** Over one dataset the nearest destination of each origin is the origin itself, which is no neighbour. */
	@Test
	void closestByCarOnOneDatasetFindsTheNearestOtherPoint() throws Exception
	{
		// substring(2, 5) cuts "origin\tdestination" after the one-digit index and tab, so it
		// relies on single-character keys. b and c, 0.0005 degrees apart, are each other's
		// nearest.
		final List<String> lines = execute("Closest(dataset1='Here', distance=1000, distanceType='car')\n"
			+ "Here INLINE(tableFields='HereId,Pos') {HereId\tPos\na\t[9.999,60]\nb\t[10.005,60]\nc\t[10.0055,60]}");
		final String[] pairs = { lines.get(5).substring(2, 5), lines.get(6).substring(2, 5), lines.get(7).substring(2, 5) };
		Arrays.sort(pairs);
		assertEquals(Arrays.asList("a\tb", "b\tc", "c\tb"), Arrays.asList(pairs));
	}

	/** A point with one other near it is a destination of that other. */
	@Test
	void closestByCarOnOneDatasetPairsTwoPoints() throws Exception
	{
		// Two rows: a and b are each other's only neighbour.
		final List<String> lines = execute("Closest(dataset1='Here', distance=1000, distanceType='car')\n"
			+ "Here INLINE(tableFields='HereId,Pos') {HereId\tPos\na\t[9.999,60]\nb\t[10.005,60]}");
		assertEquals("2", lines.get(3));
	}

	@Test
	void addressPointLookupFindsTheHouse() throws Exception
	{
		// geometryType NONE gives a table with no position column; the address is looked up from
		// the search text alone, in the data GeocodeTestData wrote.
		final List<String> lines = execute("AddressPointLookup(dataset='Addr', searchTextField='Text')\n"
			+ "Addr INLINE(geometryType='NONE', tableFields='Id,Text') {Id\tText\nh\tMain Street 12,Springfield}");
		final String[] row = lines.get(5).split("\t");
		assertEquals("h", row[0]);
		// Column 1 is the full address in upper case and column 7 the street name.
		assertTrue(row[1].startsWith("MAIN STREET") && row[1].endsWith(", SPRINGFIELD"), row[1]);
		assertEquals("MAIN STREET", row[7]);
	}

	/** Address parts may come from fields of numbers, as a GeoJSON file gives a house number. */
	@Test
	void addressPointLookupTakesAHouseNumberField() throws Exception
	{
		final File file = new File(home, "addresses.geojson");
		write(file, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"id\":\"h\",\"street\":\"Main Street\",\"no\":12,"
			+ "\"city\":\"Springfield\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[0,0]}}]}");
		// The house number field holds the number 12, not text; it must come out as "12" in column
		// 8 and within the full address.
		final List<String> lines = execute("AddressPointLookup(dataset='A', streetField='street', houseNumberField='no', cityField='city')\n"
			+ "A GEOFILE(url='" + file.toURI() + "', keyField='id')");
		final String[] row = lines.get(5).split("\t");
		assertEquals(Arrays.asList("h", "MAIN STREET 12, SPRINGFIELD", "12"), Arrays.asList(row[0], row[1], row[8]));
	}

	@Test
	void pointToAddressLookupFindsTheNearestAddress() throws Exception
	{
		// Column 2 is the point of the address found, near the given one; columns 7 and 8 hold
		// street and number.
		final List<String> lines = execute("PointToAddressLookup(dataset='P')\n"
			+ "P INLINE(tableFields='Id,Pos') {Id\tPos\np\t[18.0699,59.3349]}");
		final String[] row = lines.get(5).split("\t");
		assertEquals(Arrays.asList("p", "STATION ROAD 3, SPRINGFIELD", "[18.07,59.335]", "STATION ROAD", "3"),
			Arrays.asList(row[0], row[1], row[2], row[7], row[8]));
	}

	/**
	 * Parses column 1 of the given line as a GeoJSON geometry and turns it into a JTS MultiPolygon
	 * for area and containment checks.
	 */
	private static MultiPolygon cell(final List<String> lines, final int line) throws Exception
	{
		return GeoJsonUtil.toMultiPolygon(new GeometryFactory(), new JSONParser().parse(lines.get(line).split("\t")[1]));
	}

	/**
	 * Writes UTF-8 text, replacing any earlier file of that name.
	 */
	private static void write(final File file, final String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
