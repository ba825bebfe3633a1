package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import prirotor.GeoDatabase;
import prirotor.GeoDatabaseTest;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.WritableDataObject;
import prirotor.misc.XmlConfig;
import prirotor.server.vectormodule.VectorModule2;
import prirotor.server.vectormodule.dynamic.DynamicDataSource;

/**
 * The vector module added to the web app the way a licence adds it (for three users), serving the
 * database "world" that holds the datasets "places" and "live" (dynamic) of GeoDatabaseTest: a dataset read through the
 * remote loader with a client key from CreateClientKey, the refusals of the protocol, dynamic data
 * from a plug-in, the status page and key form, and the user limit with its listing.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VectorModuleTest
{
	@TempDir
	static File home;

	private static TestServer server;
	private static File database;
	private static String key;

	@BeforeAll
	static void start() throws Exception
	{
		// The database folder is home/geodata/world. Its path goes into VectorModule.xml, and the
		// tests also open it directly as the local database.
		database = new File(home, "geodata/world");
		database.mkdirs();
		// The dataset is written with the writer of the dataset engine's own test.
		GeoDatabaseTest.writeDataset(database, "places", false);
		GeoDatabaseTest.writeDataset(database, "live", true);

		final File config = new File(home, "modules/PriroTorServer2_0/config/VectorModule.xml");
		config.getParentFile().mkdirs();
		// Written before the server starts and the module is added. "live" names Source by
		// Class.getName, the binary name with '$' for the nested class. Test 6 rewrites this file
		// and has it reread.
		Files.write(config.toPath(), ("<VectorModule><Database name=\"world\" file=\"" + database.getAbsolutePath()
				+ "\"><Dataset name=\"places\"/><Dataset name=\"live\" dynamicDataSource=\"" + Source.class.getName()
				+ "\"/></Database></VectorModule>").getBytes(StandardCharsets.UTF_8));
		server = new TestServer(home);
		// maxUsers="3" is the limit test 5 runs into and the figure test 4 finds on the status
		// page.
		server.addModule(VectorModule2.class.getName(),
				new XmlConfig(new ByteArrayInputStream("<License maxUsers=\"3\"/>".getBytes(StandardCharsets.UTF_8)), null));
		// Shared by every test that needs a working key. Test 2 builds an expired key from a past
		// date instead.
		key = createKey("database=world&expiration=0");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	/** A client key from CreateClientKey for the given database (name or dbkey) and expiry. */
	private static String createKey(final String query) throws Exception
	{
		final TestServer.Reply reply = server.get("admin/PriroTorServer2_0/CreateClientKey?customer=7&type=1&" + query, TestServer.ADMIN);
		// The group is greedy within one line, so it runs to the last "</key>" on that line. A
		// reply without a key fails the assertion with the body as its message.
		final Matcher m = Pattern.compile("<key>(.*)</key>").matcher(reply.body);
		assertTrue(m.find(), reply.body);
		return m.group(1);
	}

	/** A protocol request: the length (or error code) of its first record and the bytes after the header. */
	private static Object[] call(final String command, final String query) throws Exception
	{
		try (InputStream in = new URL("http://127.0.0.1:" + server.port + "/prirotor/PriroTorServer2_0/" + command + "?" + query).openStream())
		{
			final byte[] reply = in.readAllBytes();
			// Everything after the first 10 bytes of header is decoded as UTF-8. A reply shorter
			// than 10 bytes throws here.
			return new Object[] { ResponseParser.readCode(reply), new String(reply, 10, reply.length - 10, StandardCharsets.UTF_8) };
		}
	}

	private static TreeSet<String> places(final GeoDatabase db) throws Exception
	{
		final GeoDataset dataset = db.getDataset("places");
		// Class Poi at level 0, in a box from (-100000, -100) to (1000, 1000). The box is wide
		// enough to take in "west" at x = -70000.
		final GeoIterator it = dataset.getIterator("Poi", new int[] { -100000, -100 }, new int[] { 1000, 1000 }, 0);
		final GeoObject o = it.createGeoObject();
		final TreeSet<String> result = new TreeSet<>();
		while (it.next(o))
		{
			final int[] p = new int[2];
			o.pointGeometry(p);
			// Each point becomes "name x y" in a TreeSet, so the comparison ignores the order the
			// clusters are read in.
			result.add(o.getSubobject("name").getString() + " " + p[0] + " " + p[1]);
		}
		return result;
	}

	@Test
	@Order(1)
	void remoteLoaderReadsTheObjectsOfTheLocalDatabase() throws Exception
	{
		final GeoDatabase local = GeoDatabase.create(database.getPath(), null);
		final GeoDatabase remote = GeoDatabase.create("http://127.0.0.1:" + server.port + "/prirotor/PriroTorServer2_0", key);
		try
		{
			// "places" and "live".
			assertEquals(2, remote.nDatasets());
			// Two of the points lie in the child clusters, which DatasetRead sends.
			assertEquals("[east 750 300, north 20 900, root 100 200, west -70000 5]", places(remote).toString());
			assertEquals(places(local), places(remote));
		}
		finally
		{
			remote.close();
			local.close();
		}
	}

	/** V1: a DatasetRead cut short by maxBytesPerRequest ends in an error, so the loader asks again for the clusters left out. */
	@Test
	@Order(6)
	void remoteLoaderReadsEverythingWhenRepliesAreCutShort() throws Exception
	{
		final File config = new File(home, "modules/PriroTorServer2_0/config/VectorModule.xml");
		// The attribute goes into the opening tag written in start(), so every DatasetRead exceeds
		// the limit. This test runs last (Order 6) because the setting stays in effect for every
		// later request.
		Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)
				.replace("<VectorModule>", "<VectorModule maxBytesPerRequest=\"1\">").getBytes(StandardCharsets.UTF_8));
		// reloadConfig makes the module read the edited file.
		assertEquals(200, server.get("admin/PriroTorServer2_0/ModuleStatus?reloadConfig=true", TestServer.ADMIN).status);
		final GeoDatabase remote = GeoDatabase.create("http://127.0.0.1:" + server.port + "/prirotor/PriroTorServer2_0", key);
		try
		{
			assertEquals("[east 750 300, north 20 900, root 100 200, west -70000 5]", places(remote).toString());
		}
		finally
		{
			remote.close();
		}
	}

	@Test
	@Order(2)
	void refusesOtherKeysExpiredKeysForgedHandlesAndUnknownDatasets() throws Exception
	{
		// This is a database key the server does not hold, so a client key made for it is refused
		// on DatabaseOpen with 999998.
		final byte[] otherDatabaseKey = new byte[16];
		otherDatabaseKey[0] = 1;
		final String otherKey = createKey("dbkey=" + ServerUtil.urlEncode(AuthEncoder.getInstance().encode(otherDatabaseKey)) + "&expiration=0");
		assertEquals(999998, call("DatabaseOpen", "key=" + ServerUtil.urlEncode(otherKey))[0]);
		// A date in the past, as against the expiration=0 used everywhere else.
		final Object[] expired = call("DatabaseOpen", "key=" + ServerUtil.urlEncode(createKey("database=world&expiration=2001-01-01T00:00Z")));
		assertEquals(999998, expired[0]);
		assertEquals("License key has expired.", expired[1]);
		// An encoded handle the server never issued is refused like a bad key.
		assertEquals(999998, call("DatasetOpen", "ds=places&handle=" + ServerUtil.urlEncode(AuthEncoder.getInstance().encode(new byte[32])))[0]);

		// The handle is the first line of the text after the header of a DatabaseOpen reply.
		final String handle = ((String) call("DatabaseOpen", "key=" + ServerUtil.urlEncode(key))[1]).split("\n")[0];
		assertEquals(999997, call("DatasetOpen", "ds=nothing&handle=" + handle)[0]);
	}

	/** A dynamic data source that adds one point, named by the request's "name". */
	public static final class Source implements DynamicDataSource
	{
		@Override
		public void config(final String database, final String dataset, final Properties properties, final double[] factors)
		{
		}

		@Override
		public int[] addData(final HttpServletRequest request, final WritableDataObject[] objects)
		{
			// next() comes first and opens the row the setters fill; only objects[0] is written.
			// Column 2 holds the name the test reads back.
			objects[0].next();
			objects[0].setInt(30);
			objects[0].setInt((short) 1, 40);
			objects[0].setString((short) 2, request.getParameter("name"));
			return new int[] { 30, 30, 40, 40 };
		}
	}

	@Test
	@Order(3)
	void dynamicDataHoldsTheRowsOfTheDataSource() throws Exception
	{
		final String handle = ((String) call("DatabaseOpen", "key=" + ServerUtil.urlEncode(key))[1]).split("\n")[0];
		final URL url = new URL("http://127.0.0.1:" + server.port + "/prirotor/PriroTorServer2_0/DatasetDynamic?ds=live&name=lamp&handle=" + handle);
		final ByteCursor record;
		try (InputStream in = url.openStream())
		{
			final byte[] reply = in.readAllBytes();
			// The first record's code equals everything after the 10-byte header, so the reply
			// holds exactly one record.
			assertEquals(reply.length - 10, ResponseParser.readCode(reply));
			record = new ByteCursor(reply, reply.length);
			// The cursor starts past the header, where the record begins.
			record.offset = 10;
		}

		// The record is taken in as the remote loader takes it.
		final GeoDatabase local = GeoDatabase.create(database.getPath(), null);
		try
		{
			final GeoDataset dataset = local.getDataset("live");
			new DynamicCallback(dataset).load(record);
			final GeoIterator it = dataset.getIterator("Poi", new int[] { 0, 0 }, new int[] { 100, 100 }, 0);
			final GeoObject o = it.createGeoObject();
			final TreeSet<String> names = new TreeSet<>();
			while (it.next(o))
			{
				names.add(o.getString((short) 2));
			}
			// "root" comes from the dataset as written, and "lamp" from the row Source added for
			// name=lamp.
			assertEquals("[lamp, root]", names.toString());
		}
		finally
		{
			local.close();
		}
	}

	@Test
	@Order(4)
	void statusAndKeyFormListTheDatabases() throws Exception
	{
		final TestServer.Reply status = server.get("admin/PriroTorServer2_0/ModuleStatus", TestServer.ADMIN);
		assertTrue(status.body.contains("Maximum allowed concurrent users: 3") && status.body.contains(">world</td>"), status.body);
		final TestServer.Reply form = server.get("admin/PriroTorServer2_0/CreateKey", TestServer.ADMIN);
		assertEquals(200, form.status);
		assertTrue(form.body.contains(">world</option>"), form.body);
		// Sent with expyear=0 and an empty databaseKeyBox; the reply need only name customer 9.
		final TestServer.Reply made = server.get("admin/PriroTorServer2_0/CreateKey?expyear=0&expmonth=1&expday=1&customer=9&type=1&databaseKeyBox=", TestServer.ADMIN);
		assertTrue(made.body.contains("Key for customer: 9"), made.body);
	}

	@Test
	@Order(5)
	void refusesMoreUsersThanTheLicenceAllowsAndListsThem() throws Exception
	{
		// Sessions are opened until the limit of three users is reached.
		int opened = 0;
		// Codes of 999990 and above count as refusals. Sessions opened by earlier tests may
		// already count toward the limit, so the loop runs until the first refusal instead of
		// opening exactly three.
		while ((int) call("DatabaseOpen", "key=" + ServerUtil.urlEncode(key))[0] < 999990)
		{
			opened++;
			// At most three opens may succeed.
			assertTrue(opened <= 3);
		}
		final TestServer.Reply users = server.get("admin/PriroTorServer2_0/ServerUsers", TestServer.ADMIN);
		assertTrue(users.body.contains("3 users."), users.body);
		assertTrue(users.body.contains("world"), users.body);
	}
}
