/*
 * Loads datasets of several kinds through the geo-analytics api/execute endpoint of a test server
 * and checks the first row of each result. The server is started once for all tests, with an
 * access key for the dataset and geometrics services and with database access turned on in the
 * module configuration. Each test writes its input to the temporary home: a hand-built shapefile
 * zip, Esri JSON, GML, DXF, GeoJSON, CSV files or an in-memory Derby table. Then it calls load()
 * with a one-line dataset definition, and value() picks a column of the first row out of the
 * reply.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;

import prirotor.misc.XmlConfig;
import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

/**
 * The GEOFILE types other than GeoJSON (shapefile zip, Esri JSON, GML, DXF), a CSV file and a DATABASE
 * dataset, each loaded through api/execute.
 */
class GeoAnalyticsDatasetTypesTest
{
	/**
	 * Must match the key written to keys.xml in start(); every request passes it.
	 */
	private static final String KEY = "typeskey";

	@TempDir
	static File home;

	private static TestServer server;

	/**
	 * The configuration files have to be in place before TestServer is built, and the module is
	 * added only after.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		final File access = new File(home, "modules/access/config");
		new File(access, "data").mkdirs();
		write(new File(access, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		// The key grants the geometrics operations and the file and local-file dataset services
		// used by the GEOFILE and CSV loads.
		write(new File(access, "data/keys.xml"), "<Keys><Key key=\"" + KEY + "\" user=\"alice\">"
			+ "<Service id=\"geoanalytics:operations:geometrics\"/><Service id=\"geoanalytics:datasets:file\"/>"
			+ "<Service id=\"geoanalytics:datasets:localfile\"/></Key></Keys>");
		new File(home, "modules/geoanalytics/config").mkdirs();
		// Turns on enableDatabaseAccess in the module configuration, under which the DATABASE
		// datasets below are loaded.
		write(new File(home, "modules/geoanalytics/config/GeoAnalyticsModule.xml"), "<GeoAnalyticsModule enableDatabaseAccess=\"true\"/>");
		server = new TestServer(home);
		server.addModule(GeoAnalyticsModule.class.getName(),
			new XmlConfig(new ByteArrayInputStream("<License/>".getBytes(StandardCharsets.UTF_8)), null));
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	/** The lines of the result of loading the dataset defined by the given text as D. */
	private static List<String> load(final String dataset) throws Exception
	{
		// The query is two lines: a Load of D, then D's definition. A non-200 status fails with
		// the reply body as message.
		final TestServer.Reply reply = server.send("POST", "geoanalytics/api/execute?key=" + KEY, null, "text/plain",
			("Load(dataset='D')\nD " + dataset).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, reply.status, reply.body);
		return Arrays.asList(reply.body.split("\n"));
	}

	/** The value of the named column in the first row. */
	private static String value(final List<String> lines, final String column)
	{
		final List<String> header = Arrays.asList(lines.get(4).replaceAll(":[A-Z]+", "").split("\t"));
		return lines.get(5).split("\t")[header.indexOf(column)];
	}

	@Test
	void geofilesOfEachTypeAreRead() throws Exception
	{
		// A zip of .shp, .shx and .dbf files for one point (13, 55) named "Sh".
		final File zip = new File(home, "shops.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// 128 bytes: a 100-byte header, an 8-byte record header and 20 bytes of content. The
			// header mixes big- and little-endian fields, so the order is switched between puts,
			// and position() skips fields left zero.
			final ByteBuffer shp = ByteBuffer.allocate(128);
			shp.putInt(9994).position(24);
			shp.putInt(64).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(1).putDouble(13).putDouble(55).putDouble(13).putDouble(55).position(100);
			// Content length 10 counts 16-bit words: 20 bytes, an int shape type and two doubles.
			shp.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt(10).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(13).putDouble(55);
			// The index copies the shp header and sets its file length to 54 words (108 bytes).
			// Its single entry points at word 50 (byte 100), 10 words long.
			final ByteBuffer shx = ByteBuffer.allocate(108).put(shp.array(), 0, 100).putInt(24, 54).position(100);
			shx.putInt(50).putInt(10);
			// 77 bytes = 32 header + 32 field descriptor + 1 terminator + 11-byte record + 1 end
			// byte, which gives header length 65 and record length 11.
			final ByteBuffer dbf = ByteBuffer.allocate(77).order(ByteOrder.LITTLE_ENDIAN);
			dbf.put(new byte[] { 3, 126, 1, 1 }).putInt(1).putShort((short) 65).putShort((short) 11).position(32);
			dbf.put("NAME".getBytes(StandardCharsets.US_ASCII)).position(43);
			dbf.put((byte) 'C').position(48);
			dbf.put((byte) 10).position(64);
			// The record is a blank flag byte then "Sh" padded to the field's 10 characters; the
			// test expects the padding trimmed away.
			dbf.put((byte) 0x0D).put(" Sh        ".getBytes(StandardCharsets.US_ASCII)).put((byte) 0x1A);
			for (Object[] entry : new Object[][] { { "shops.shp", shp }, { "shops.shx", shx }, { "shops.dbf", dbf } }) {
				out.putNextEntry(new ZipEntry((String) entry[0]));
				out.write(((ByteBuffer) entry[1]).array());
			}
		}
		List<String> lines = load("GEOFILE(url='" + zip.toURI() + "')");
		assertEquals("1", lines.get(3));
		assertEquals(Arrays.asList("Sh", "[13.0,55.0]"), Arrays.asList(value(lines, "NAME"), value(lines, "Geometry")));

		final File esri = new File(home, "shops.json");
		// Esri JSON with no spatialReference; its x and y come out unchanged as a GeoJSON-style
		// point.
		write(esri, "{\"features\":[{\"attributes\":{\"id\":\"e1\"},\"geometry\":{\"x\":13.0,\"y\":55.0}}]}");
		lines = load("GEOFILE(url='" + esri.toURI() + "')");
		assertEquals("1", lines.get(3));
		assertEquals(Arrays.asList("e1", "[13.0,55.0]"), Arrays.asList(value(lines, "id"), value(lines, "Geometry")));

		final File gml = new File(home, "shops.gml");
		// GML 2 with a comma-separated coordinate pair. The expected column name joins the feature
		// element and its property with an underscore.
		write(gml, "<gml:FeatureCollection xmlns:gml=\"http://www.opengis.net/gml\" xmlns:app=\"http://example.com/app\">"
			+ "<gml:featureMember><app:Shop><app:name>Gm</app:name><app:pos><gml:Point><gml:coordinates>13.0,55.0</gml:coordinates>"
			+ "</gml:Point></app:pos></app:Shop></gml:featureMember></gml:FeatureCollection>");
		lines = load("GEOFILE(url='" + gml.toURI() + "')");
		assertEquals("1", lines.get(3));
		assertEquals(Arrays.asList("Gm", "[13.0,55.0]"), Arrays.asList(value(lines, "Shop_name"), value(lines, "Geometry")));

		final File dxf = new File(home, "roads.dxf");
		// DXF as group-code and value lines holding one LINE entity on layer "Roads". The test
		// reads only the layer and entity type, not a geometry.
		write(dxf, "0\nSECTION\n2\nENTITIES\n0\nLINE\n5\n1A\n8\nRoads\n10\n13.0\n20\n55.0\n30\n0.0\n11\n13.5\n21\n55.0\n31\n0.0\n0\nENDSEC\n0\nEOF\n");
		lines = load("GEOFILE(url='" + dxf.toURI() + "')");
		assertEquals("1", lines.get(3));
		assertEquals(Arrays.asList("Roads", "LINE"), Arrays.asList(value(lines, "layerName"), value(lines, "entityType")));
	}

	/** A GML 3 polygon with a hole, its posList in three dimensions, is read as the area between its rings. */
	@Test
	void gmlPolygonWithHoleIn3dIsRead() throws Exception
	{
		// Exterior 4 by 4 (area 16) less a 1 by 1 hole gives 15. The third value of each position
		// is the constant height 5, which must not be taken as a coordinate.
		final File gml = new File(home, "lot.gml");
		write(gml, "<gml:FeatureCollection xmlns:gml=\"http://www.opengis.net/gml\" xmlns:app=\"http://example.com/app\">"
			+ "<gml:featureMember><app:Lot><app:shape><gml:Polygon><gml:exterior><gml:LinearRing>"
			+ "<gml:posList srsDimension=\"3\">0 0 5 4 0 5 4 4 5 0 4 5 0 0 5</gml:posList></gml:LinearRing></gml:exterior>"
			+ "<gml:interior><gml:LinearRing><gml:posList srsDimension=\"3\">1 1 5 1 2 5 2 2 5 2 1 5 1 1 5</gml:posList>"
			+ "</gml:LinearRing></gml:interior></gml:Polygon></app:shape></app:Lot></gml:featureMember></gml:FeatureCollection>");
		// The Geometry column is GeoJSON text, parsed back into JTS to measure the area.
		final MultiPolygon lot = GeoJsonUtil.toMultiPolygon(new GeometryFactory(),
			new JSONParser().parse(value(load("GEOFILE(url='" + gml.toURI() + "')"), "Geometry")));
		assertEquals(1, lot.getNumGeometries());
		assertEquals(15, lot.getArea(), 1e-9);
	}

	/** Esri JSON in a projection Esri defines (wkid above 32767, here USA Contiguous Albers, whose origin is 96 W, 37.5 N). */
	@Test
	void esriJsonInEsriProjectionIsRead() throws Exception
	{
		final File esri = new File(home, "albers.json");
		// The point (0, 0) lies at the projection's origin, so it comes back as that origin in
		// longitude and latitude, with floating-point noise in the expected text.
		write(esri, "{\"spatialReference\":{\"wkid\":102003},\"features\":[{\"attributes\":{},\"geometry\":{\"x\":0,\"y\":0}}]}");
		assertEquals("[-96.00000000000001,37.49999999999997]", value(load("GEOFILE(url='" + esri.toURI() + "')"), "Geometry"));
	}

	/** A query that matched nothing, in web mercator as ArcGIS services answer, reads as an empty dataset as it does in WGS84. */
	@Test
	void emptyDatasetInProjectedCrsIsRead() throws Exception
	{
		final File esri = new File(home, "none.json");
		// No features but a projected spatial reference; the result must still be a table, with 0
		// rows.
		write(esri, "{\"spatialReference\":{\"wkid\":102100,\"latestWkid\":3857},\"features\":[]}");
		assertEquals("0", load("GEOFILE(url='" + esri.toURI() + "')").get(3));
	}

	/** PointZ and PolyLineZ shapes without their optional M values, as GDAL writes them when no measures are used. */
	@Test
	void zShapesWithoutMeasuresAreRead() throws Exception
	{
		// Point record: shape type, x, y and a zero z (4 + 3×8 = 28 bytes). Line record: type, a
		// bounding box skipped to offset 36, one part of two points starting at 0, the points,
		// then z range and z values left zero: 112 bytes in all, with no M values.
		final ByteBuffer point = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putInt(11).putDouble(13).putDouble(55);
		final ByteBuffer line = ByteBuffer.allocate(112).order(ByteOrder.LITTLE_ENDIAN).putInt(13).position(36);
		line.putInt(1).putInt(2).putInt(0).putDouble(13).putDouble(55).putDouble(13.5).putDouble(55);
		for (ByteBuffer record : new ByteBuffer[] { point, line }) {
			// The file length at offset 24 is the byte size halved, in 16-bit words. Position 28
			// is where the version and shape type go.
			final ByteBuffer shp = ByteBuffer.allocate(108 + record.capacity()).putInt(9994).putInt(24, (108 + record.capacity()) / 2).position(28);
			shp.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(record.getInt(0)).position(100);
			// Record number 1, then its content length, again in words.
			shp.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt(record.capacity() / 2).put(record.array());
			// The zip is named by the record's shape type, so each pass writes its own file.
			final File zip = new File(home, "z" + record.getInt(0) + ".zip");
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				out.putNextEntry(new ZipEntry("z.shp"));
				out.write(shp.array());
			}
			// A point reads as a pair; the polyline as a list of lines, each a list of points.
			assertEquals(record == point ? "[13.0,55.0]" : "[[[13.0,55.0],[13.5,55.0]]]", value(load("GEOFILE(url='" + zip.toURI() + "')"), "Geometry"));
		}
	}

	/** A crs named by the OGC's http form of an EPSG code (GML 3.2, WFS 2.0), as by its URN form. */
	@Test
	void crsInOgcHttpFormIsRead() throws Exception
	{
		final File json = new File(home, "sweref.geojson");
		// The crs names EPSG 3006 by its OGC http form. The projected coordinates must come back
		// reprojected to longitude and latitude.
		write(json, "{\"type\":\"FeatureCollection\",\"crs\":{\"type\":\"name\",\"properties\":{\"name\":\"http://www.opengis.net/def/crs/EPSG/0/3006\"}},"
			+ "\"features\":[{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":[380000,6174000]}}]}");
		assertEquals("[13.090715801793113,55.69691704641001]", value(load("GEOFILE(url='" + json.toURI() + "')"), "Geometry"));
	}

	@Test
	void databaseTableIsRead() throws Exception
	{
		// An in-memory Derby database lives for the JVM, not the connection, so the server can
		// open it by name after this block closes.
		try (Connection c = DriverManager.getConnection("jdbc:derby:memory:gatypes;create=true"); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE PLACES (ID VARCHAR(10), POS VARCHAR(40), POP INT)");
			s.executeUpdate("INSERT INTO PLACES VALUES ('p1', 'POINT(13 55)', 42)");
		}
		// POS holds WKT text and becomes the Geometry value; POP, an INT column, comes out as
		// "42".
		final List<String> lines = load("DATABASE(url='jdbc:derby:memory:gatypes', tableField='PLACES', keyField='ID', geometryField='POS')");
		assertEquals("1", lines.get(3));
		assertEquals(Arrays.asList("42", "[13.0,55.0]"), Arrays.asList(value(lines, "POP"), value(lines, "POS")));
	}

	/** The key field of a CSV file is found in any case, as its geometry field is. */
	@Test
	void csvKeyFieldIsFoundInAnyCase() throws Exception
	{
		final File csv = new File(home, "shops.csv");
		write(csv, "Id\tPos\ns1\t[13.0,55.0]\n");
		// keyField 'ID' differs in case from the file's "Id". The key column is then named as
		// given, while the geometry column keeps the file's "Pos".
		final List<String> lines = load("CSV(url='" + csv.toURI() + "', keyField='ID', geometryField='pos')");
		assertEquals(Arrays.asList("s1", "[13.0,55.0]"), Arrays.asList(value(lines, "ID"), value(lines, "Pos")));
	}

	/** A row whose WKT geometry is empty (POINT EMPTY) is a row without geometry and is left out, as one with an empty field is. */
	@Test
	void csvRowWithEmptyWktIsLeftOut() throws Exception
	{
		final File csv = new File(home, "empty.csv");
		// Only s2 remains: the POINT EMPTY row is dropped, so the row count is 1.
		write(csv, "Id\tPos\ns1\tPOINT EMPTY\ns2\tPOINT(13 55)\n");
		final List<String> lines = load("CSV(url='" + csv.toURI() + "', keyField='Id', geometryField='Pos', geometryType='WKT')");
		assertEquals(Arrays.asList("1", "s2"), Arrays.asList(lines.get(3), value(lines, "Id")));
	}

	/** The byte order mark of a file read with encoding='utf-8' or 'utf8' (UTF-8 by another of its names) is skipped too. */
	@Test
	void byteOrderMarkIsSkippedForAnyNameOfUtf8() throws Exception
	{
		final File csv = new File(home, "bom.csv");
		write(csv, "\uFEFFId\tPos\ns1\t[13.0,55.0]\n");
		assertEquals("s1", value(load("CSV(url='" + csv.toURI() + "', keyField='Id', encoding='utf-8')"), "Id"));
		final File json = new File(home, "bom.geojson");
		write(json, "\uFEFF{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"id\":\"g1\"},"
			+ "\"geometry\":{\"type\":\"Point\",\"coordinates\":[13,55]}}]}");
		assertEquals("g1", value(load("GEOFILE(url='" + json.toURI() + "', encoding='utf8')"), "id"));
	}

	/** Derby gives its column names in upper case; the key field is found in any case, as the geometry field is. */
	@Test
	void databaseKeyFieldIsFoundInAnyCase() throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:derby:memory:gakey;create=true"); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE TABLE SHOPS (ID VARCHAR(10), POS VARCHAR(40))");
			s.executeUpdate("INSERT INTO SHOPS VALUES ('s1', 'POINT(13 55)')");
		}
		// The table and field names are given in lower case against Derby's upper-case names. The
		// key column takes the given "id", while the geometry column keeps "POS".
		final List<String> lines = load("DATABASE(url='jdbc:derby:memory:gakey', tableField='shops', keyField='id', geometryField='pos')");
		assertEquals(Arrays.asList("s1", "[13.0,55.0]"), Arrays.asList(value(lines, "id"), value(lines, "POS")));
	}

	/**
	 * Writes the text as UTF-8, replacing any file of that name from an earlier test.
	 */
	private static void write(final File file, final String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
