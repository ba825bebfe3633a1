/*
 * Builds a throwaway server home before all tests: an access config with two keys, a Derby
 * database of place names and area rings, a one-network City database, and a Services.xml that
 * registers both under the name default. It then starts a TestServer and adds the geo-analytics
 * module with a bare licence. Each test posts a text body through post, and lines checks the
 * reply; for api/execute, execute cuts the reply down to the first table. The server, module and
 * data are static and shared, so tests see one database and must not change it, and stop closes
 * the server after all of them.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.misc.XmlConfig;
import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

/**
 * The geo-analytics module's location services, added the way a licence adds the module: the
 * geometry service "default" over a small Derby database (tables names and areas) and the IP lookup
 * service "default" over a small City database, through location/lookuplocation,
 * location/lookupip, and api/execute with a LOCATIONSERVICE dataset and the iplookup,
 * namedpointlookup and namedarealookup operations; and its status window.
 */
class GeoAnalyticsLocationTest
{
	/**
	 * The key used by every request that must succeed; keys.xml grants it the geometry service
	 * default, the geometrics operations and the locationservice and inline datasets.
	 */
	private static final String KEY = "lockey";
	/** A key that may run operations but not use the geometry service. */
	private static final String NO_GEOMETRY_KEY = "opkey";
	/**
	 * Header of every point reply, seven tab-separated name:TYPE columns; DB_Geometry is written
	 * [longitude,latitude], so Stockholm, stored at latitude 59.33 and longitude 18.07, comes back
	 * as [18.07,59.33].
	 */
	private static final String POINT_HEADER = "Name:STRING\tDB_Geometry:POINT\tDB_Name:STRING\tCountryIso2:STRING\tDB_Adm1Code:STRING\tDB_Adm2Code:STRING\tLocationDbType:STRING";

	/**
	 * JUnit fills this static field once for the class, so the folder lasts through every test and
	 * serves as the TestServer home.
	 */
	@TempDir
	static File home;

	private static TestServer server;
	/**
	 * Kept from the entry addModule returns so the status test can reach the module's skin
	 * windows.
	 */
	private static GeoAnalyticsModule module;

	@BeforeAll
	static void start() throws Exception
	{
		// The access module reads its config and keys from this folder under the home; mkdirs
		// creates it and its data folder together.
		final File access = new File(home, "modules/access/config");
		new File(access, "data").mkdirs();
		write(new File(access, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		// The first key gets the geometry service, the operations and both datasets the tests
		// load; the second gets only the geometrics operations, so the geometry route answers it
		// with 471.
		write(new File(access, "data/keys.xml"), "<Keys><Key key=\"" + KEY + "\" user=\"alice\">"
			+ "<Service id=\"geoanalytics:geometry:default\"/><Service id=\"geoanalytics:operations:geometrics\"/>"
			+ "<Service id=\"geoanalytics:datasets:locationservice\"/><Service id=\"geoanalytics:datasets:inline\"/></Key>"
			+ "<Key key=\"" + NO_GEOMETRY_KEY + "\" user=\"bob\"><Service id=\"geoanalytics:operations:geometrics\"/></Key></Keys>");

		final File data = new File(home, "geodata");
		data.mkdirs();
		// create=true makes Derby build the database in geodata/places on first connect; the try
		// closes the statement and connection before the server starts.
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + new File(data, "places").getAbsolutePath() + ";create=true");
				Statement s = c.createStatement())
		{
			// prio ranks the places that share a name, and latitude and longitude give the point.
			s.execute("create table names (id varchar(8), name varchar(64), type varchar(8), country varchar(3), admin1 varchar(8),"
				+ " admin2 varchar(8), prio int, latitude double, longitude double, isprimary boolean)");
			// Paris appears twice with prio 5 and 1, Springfield twice with equal prio 2 so it is
			// ambiguous, and Illinois and Sangamon carry the IL and SAN codes of one Springfield.
			s.execute("insert into names values ('1', 'sweden', 'APCLI', 'SE', '', '', 1, 62.0, 15.0, true),"
				+ " ('2', 'france', 'APCLI', 'FR', '', '', 1, 46.0, 2.0, true), ('8', 'norway', 'APCLI', 'NO', '', '', 1, 62.0, 10.0, true),"
				+ " ('3', 'stockholm', 'PPLC', 'SE', 'AB', '', 5, 59.33, 18.07, true),"
				+ " ('4', 'paris', 'PPLC', 'FR', 'IDF', '', 5, 48.86, 2.35, true),"
				+ " ('5', 'paris', 'PPL', 'US', 'TX', '', 1, 33.66, -95.56, true),"
				+ " ('6', 'springfield', 'PPL', 'US', 'IL', 'SAN', 2, 39.8, -89.64, true),"
				+ " ('7', 'springfield', 'PPL', 'US', 'MA', '', 2, 42.1, -72.59, true),"
				+ " ('9', 'illinois', 'AADM1', 'US', 'IL', '', 1, 40.0, -89.0, true),"
				+ " ('10', 'sangamon', 'AADM2', 'US', 'IL', 'SAN', 1, 39.76, -89.66, true)");
			// the service's name maps are built with concat, which Derby lacks
			s.execute("create function concat(parts varchar(64) ...) returns varchar(200) parameter style derby no sql"
				+ " language java external name '" + GeoAnalyticsLocationTest.class.getName() + "$Sql.concat'");
			// Rows join to names by id: 1 is Sweden, 2 France, 8 Norway.
			s.execute("create table areas (id varchar(8), jsoncoords varchar(2000))");
			// rings of [latitude,longitude] pairs; Norway's area has none
			s.execute("insert into areas values ('1', '[[[55.3,11.1],[55.3,24.2],[69.1,24.2],[69.1,11.1],[55.3,11.1]]]'),"
				+ " ('2', '[[[42.3,-4.8],[42.3,8.2],[51.1,8.2],[51.1,-4.8],[42.3,-4.8]]]'), ('8', '')");
		}
		// The connection names the database through $HERE; places.xml sits in the same geodata
		// folder as the Derby files.
		write(new File(data, "places.xml"), "<GeometryService driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\" connection=\"jdbc:derby:$HERE/places\"/>");
		new CityDatabaseWriter().add("81.2.69.0", 24, CityDatabaseWriter.city("London", "GB", "United Kingdom", "ENG", 51.5142, -0.0931))
			.write(new File(data, "cities.mmdb"));
		write(new File(data, "cities.xml"), "<IPLookupService database=\"$HERE/cities.mmdb\"/>");
		new File(home, "config/data").mkdirs();
		// Both services are registered under module geoanalytics and name default, pointing at
		// their files by absolute path and enabled, so they are available once the module is
		// added.
		write(new File(home, "config/data/Services.xml"), "<PriroTorServices>"
			+ "<Service module=\"geoanalytics\" service=\"geometry\" name=\"default\" file=\"" + new File(data, "places.xml").getAbsolutePath() + "\" enabled=\"true\"/>"
			+ "<Service module=\"geoanalytics\" service=\"iplookup\" name=\"default\" file=\"" + new File(data, "cities.xml").getAbsolutePath() + "\" enabled=\"true\"/>"
			+ "</PriroTorServices>");

		server = new TestServer(home);
		// An XmlConfig parsed from a bare License element is the licence the module is added with;
		// the entry's module field holds the added module.
		module = (GeoAnalyticsModule) server.addModule(GeoAnalyticsModule.class.getName(),
			new XmlConfig(new ByteArrayInputStream("<License/>".getBytes(StandardCharsets.UTF_8)), null)).module;
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	/** Derby's stand-in for the database function concat. */
	public static final class Sql
	{
		/**
		 * Derby calls this through the binary name GeoAnalyticsLocationTest$Sql, so the class and
		 * method are public and static; the parts are joined with no separator, so concat('a','b')
		 * gives ab.
		 */
		public static String concat(final String... parts)
		{
			return String.join("", parts);
		}
	}

	/**
	 * Every route sits under geoanalytics/ and takes the key as a query parameter; the body goes
	 * out as UTF-8 text/plain.
	 */
	private static TestServer.Reply post(final String route, final String key, final String body) throws Exception
	{
		return server.send("POST", "geoanalytics/" + route + "?key=" + key, null, "text/plain", body.getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> lines(final TestServer.Reply reply)
	{
		// Fails on any status but 200 and shows the body as the message.
		assertEquals(200, reply.status, reply.body);
		// split drops trailing empty strings, so a reply ending in a newline gives no empty last
		// line.
		return Arrays.asList(reply.body.split("\n"));
	}

	/**
	 * The highest prio wins (the capital Paris over the one in Texas, unless the name asks for
	 * the US); two places of one prio make a name ambiguous, which gives no row, like an unknown
	 * name.
	 */
	@Test
	void lookupLocationGivesThePointsOfTheNames() throws Exception
	{
		// Five names give three rows, because Springfield's two prio-2 places tie and Atlantis
		// matches nothing. The body lines are the service, an empty line, the type pattern PPL*,
		// empty host countries, the geometry point, the count 5, and then the names.
		assertEquals(Arrays.asList(POINT_HEADER,
			"Stockholm\t[18.07,59.33]\tStockholm\tSE\tAB\t\tPPLC",
			"Paris\t[2.35,48.86]\tParis\tFR\tIDF\t\tPPLC",
			"Paris,US\t[-95.56,33.66]\tParis\tUS\tTX\t\tPPL"),
			lines(post("location/lookuplocation", KEY, "default\n\nPPL*\n\npoint\n5\nStockholm\nParis\nParis,US\nSpringfield\nAtlantis\n")));
	}

	/** With host countries, a name's admin1 and admin2 names are taken as their codes within those countries. */
	@Test
	void lookupLocationNarrowsANameByItsAdmin2WithinTheHostCountries() throws Exception
	{
		// With host country US, Sangamon and Illinois match the codes SAN and IL, which picks the
		// Illinois Springfield over the Massachusetts one.
		assertEquals(Arrays.asList(POINT_HEADER, "Springfield,Sangamon,Illinois\t[-89.64,39.8]\tSpringfield\tUS\tIL\tSAN\tPPL"),
			lines(post("location/lookuplocation", KEY, "default\n\nPPL*\nUS\npoint\n1\nSpringfield,Sangamon,Illinois\n")));
	}

	/** Lines may end in a carriage return alone. */
	@Test
	void lookupLocationReadsLinesEndedByCarriageReturns() throws Exception
	{
		assertEquals(Arrays.asList(POINT_HEADER, "Paris\t[2.35,48.86]\tParis\tFR\tIDF\t\tPPLC"),
			lines(post("location/lookuplocation", KEY, "default\r\rPPL*\r\rpoint\r1\rParis\r")));
	}

	@Test
	void lookupLocationGivesAreasByNameAndTheWholeSetWithoutNames() throws Exception
	{
		// Area rings come back with each pair swapped to [longitude,latitude] and wrapped in one
		// more level, so the stored [42.3,-4.8] becomes [-4.8,42.3].
		final List<String> france = lines(post("location/lookuplocation", KEY, "default\n\nAPCLI\n\narea\n1\nFrance\n"));
		assertEquals(2, france.size(), france.toString());
		assertTrue(france.get(1).startsWith("France\t[[[[-4.8,42.3],[8.2,42.3],"), france.get(1));
		assertTrue(france.get(1).endsWith("\tFrance\tFR\t\t\tAPCLI"), france.get(1));

		// A count of 0 with host country SE lists every APCLI area in Sweden, with rows keyed by
		// LocationDbId instead of a name.
		final List<String> sweden = lines(post("location/lookuplocation", KEY, "default\n\nAPCLI\nSE\narea\n0\n"));
		assertTrue(sweden.get(0).startsWith("LocationDbId:STRING\tDB_Geometry:POLYGON\t"), sweden.get(0));
		assertEquals(2, sweden.size(), sweden.toString());
		assertTrue(sweden.get(1).startsWith("1\t[[[[11.1,55.3],"), sweden.get(1));
	}

	/** An area whose stored geometry does not parse (Norway's is empty) is left out; the areas after it keep their rows. */
	@Test
	void lookupLocationLeavesOutAnAreaWithoutGeometry() throws Exception
	{
		// Three names give a header and two rows; Norway's empty jsoncoords drops its row without
		// failing the request.
		final List<String> rows = lines(post("location/lookuplocation", KEY, "default\n\nAPCLI\n\narea\n3\nFrance\nNorway\nSweden\n"));
		assertEquals(3, rows.size(), rows.toString());
		assertTrue(rows.get(1).startsWith("France\t[[[[-4.8,42.3],"), rows.get(1));
		assertTrue(rows.get(2).startsWith("Sweden\t[[[[11.1,55.3],"), rows.get(2));
	}

	@Test
	void lookupLocationRefusesAShortBodyAndAKeyWithoutTheService() throws Exception
	{
		// The body stops after the geometry line, so the count line is missing.
		final TestServer.Reply shortBody = post("location/lookuplocation", KEY, "default\n\nPPL*\n\npoint\n");
		assertEquals(500, shortBody.status);
		assertEquals("The sixth line must be number of names in the request.", shortBody.body);

		// The count says 2, but only one name follows.
		final TestServer.Reply missingName = post("location/lookuplocation", KEY, "default\n\nPPL*\n\npoint\n2\nParis\n");
		assertEquals(500, missingName.status);
		assertEquals("The request ends after 1 of its 2 names.", missingName.body);

		final TestServer.Reply denied = post("location/lookuplocation", NO_GEOMETRY_KEY, "default\n\nPPL*\n\npoint\n1\nParis\n");
		assertEquals(471, denied.status);
		assertTrue(denied.body.startsWith("You are not allowed to use the default geometry service"), denied.body);
	}

	@Test
	void lookupIpGivesCityAndPositionOfTheAddressesInTheDatabase() throws Exception
	{
		assertEquals(Arrays.asList("IP:STRING\tIP_Geometry:STRING\tCountryIso2:STRING\tIP_Adm1Code:STRING\tIP_City:STRING",
			"81.2.69.160\t[-0.0931,51.5142]\tGB\tENG\tLondon"),
			lines(post("location/lookupip", KEY, "default\n2\n81.2.69.160\n10.0.0.1\n")));

		// The service name is the first body line, and other is not registered in Services.xml.
		final TestServer.Reply unknown = post("location/lookupip", KEY, "other\n1\n81.2.69.160\n");
		assertEquals(500, unknown.status);
		assertEquals("Unknown IP lookup service 'other'", unknown.body);
	}

	/** The rows of the first table of an api/execute reply (after count, name, row count and header). */
	private static List<String> execute(final String query) throws Exception
	{
		final List<String> reply = lines(post("api/execute", KEY, query));
		final int rows = Integer.parseInt(reply.get(3));
		return reply.subList(5, 5 + rows);
	}

	@Test
	void locationServiceDatasetListsTheTypeInTheCountry() throws Exception
	{
		// Only Sweden is of type APCLI in SE, so one row comes back.
		final List<String> rows = execute("Load(dataset='Countries') Countries LOCATIONSERVICE(geometry='AREA', type='APCLI', country='SE')");
		assertEquals(1, rows.size(), rows.toString());
		assertTrue(rows.get(0).contains("\tSweden\t"), rows.get(0));
	}

	@Test
	void lookupOperationsLocateTheValuesOfAColumn() throws Exception
	{
		// Each operation reads the named column of an INLINE table and gives the same rows as the
		// matching location route; country takes a comma list, here SE and FR.
		assertEquals(Arrays.asList("Stockholm\t[18.07,59.33]\tStockholm\tSE\tAB\t\tPPLC", "Paris\t[2.35,48.86]\tParis\tFR\tIDF\t\tPPLC"),
			execute("NamedPointLookup(nameTable='Places', nameField='Place', type='ANY', country='SE,FR') "
				+ "Places INLINE(tableFields='Place', geometryType='NONE') {Place\nStockholm\nParis}"));

		final List<String> areas = execute("NamedAreaLookup(nameTable='Countries', nameField='Country', type='APCLI', country='SE') "
			+ "Countries INLINE(tableFields='Country', geometryType='NONE') {Country\nSweden}");
		assertEquals(1, areas.size(), areas.toString());
		assertTrue(areas.get(0).startsWith("Sweden\t[[[[11.1,55.3],"), areas.get(0));

		assertEquals(Arrays.asList("81.2.69.160\t[-0.0931,51.5142]\tGB\tENG\tLondon"),
			execute("IpLookup(ipTable='Ips', ipField='Ip') Ips INLINE(tableFields='Ip', geometryType='NONE') {Ip\n81.2.69.160\n10.0.0.1}"));
	}

	/** A dataset of named points keeps its key field when that is not its first column. */
	@Test
	void namedPointDatasetKeepsItsKeyField() throws Exception
	{
		// Closest relates each point of N to another within 10000000. Id is the second column, and
		// its values x and y must appear in the rows.
		final List<String> rows = execute("Closest(dataset1='N', distance=10000000) "
			+ "N INLINE(geometryType='LOCATIONNAMEDPOINT', keyField='Id', geometryField='Place') {Place\tId\nStockholm\tx\nParis\ty}");
		// The first five characters are a row number, this point's key and the other point's key:
		// Stockholm (x) to Paris (y), and back.
		assertEquals(Arrays.asList("0\tx\ty", "1\ty\tx"), Arrays.asList(rows.get(0).substring(0, 5), rows.get(1).substring(0, 5)));
	}

	@Test
	void statusWindowShowsTheModuleVersion()
	{
		// The status window is taken as the first of the skin's windows.
		final Window status = module.getSkin().getWindows().iterator().next();
		assertEquals("module_status", status.getName());
		final String text = labels(status);
		assertTrue(text.contains("Module Version: " + GeoAnalyticsModuleVersion.version), text);
	}

	/**
	 * Walks the container depth-first, appending each Label's value and descending into nested
	 * containers, so text from every level is joined in order with no separator.
	 */
	private static String labels(final ComponentContainer container)
	{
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
		// Creates or overwrites the file as UTF-8 bytes; its parent folders must already exist.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
