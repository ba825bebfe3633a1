package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.data.Item;
import com.vaadin.terminal.ExternalResource;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Table;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.GeoDatabaseTest;
import prirotor.server.webmap5module.WebMap5Module;

/**
 * The WebMap5 module added the way the LEF licence adds it, with the vector tile service "tiles"
 * over the dataset "places" of GeoDatabaseTest, the resource service "res" (folder "icons"), the
 * geometry service "geo" (a Derby names table, given as a service of the server) and the maps
 * "demo" (two vector layers on "places" and a raster layer) and "other". Keys in the access
 * module: "mapkey" may log in and use demo and every service, "otherkey" may only use the map
 * other, "sitekey" may log in and use demo from https://good.example/ only.
 */
class WebMap5ModuleTest
{
	@TempDir
	static File home;

	private static TestServer server;
	private static WebMap5Module module;
	private static File icons;

	@BeforeAll
	static void start() throws Exception
	{
		final File access = new File(home, "modules/access/config");
		new File(access, "data").mkdirs();
		write(new File(access, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		// "pairkey" (dave) may use only the map "pair". In allowedReferrer the Java "\\." puts
		// "\." into the pattern, a literal dot.
		write(new File(access, "data/keys.xml"), "<Keys><Key key=\"mapkey\" user=\"alice\">"
			+ "<Service id=\"webmap5:login:wm5\"/><Service id=\"webmap5:map:demo\"/><Service id=\"webmap5:vectortile:tiles\"/>"
			+ "<Service id=\"webmap5:resource:res\"/><Service id=\"webmap5:geometry:geo\"/></Key>"
			+ "<Key key=\"otherkey\" user=\"bob\"><Service id=\"webmap5:map:other\"/></Key>"
			+ "<Key key=\"sitekey\" user=\"carol\" allowedReferrer=\"https://good\\.example/.*\">"
			+ "<Service id=\"webmap5:login:wm5\"/><Service id=\"webmap5:map:demo\"/></Key>"
			+ "<Key key=\"pairkey\" user=\"dave\"><Service id=\"webmap5:map:pair\"/></Key></Keys>");

		// The dataset is written with the writer of the dataset engine's own test.
		final File data = new File(home, "geodata");
		new File(data, "world").mkdirs();
		GeoDatabaseTest.writeDataset(new File(data, "world"), "places", false);
		// Two datasets of one structure whose point classes have different names
		new prirotor.map.GeoMapRenderTest().writeDataset(new File(data, "world/wells"));
		final prirotor.map.GeoMapRenderTest twin = new prirotor.map.GeoMapRenderTest();
		twin.poiName = "Shop";
		twin.writeDataset(new File(data, "world/shops"));

		// ";create=true" creates the Derby database at geodata/names, beside geo.xml, whose
		// connection points at $HERE/names.
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + new File(data, "names").getAbsolutePath() + ";create=true");
				Statement s = c.createStatement())
		{
			s.execute("create table names (id varchar(8), name varchar(64), type varchar(8), country varchar(3), admin1 varchar(8),"
				+ " admin2 varchar(8), prio int, latitude double, longitude double, isprimary boolean)");
			// The two springfields share priority 4 and differ only by country, so the bare name
			// is ambiguous. stockholm is the PPLC under SE that the hierarchy query lists.
			s.execute("insert into names values ('1', 'sweden', 'APCLI', 'SE', '', '', 1, 62.0, 15.0, true),"
				+ " ('3', 'stockholm', 'PPLC', 'SE', 'AB', '', 5, 59.33, 18.07, true),"
				+ " ('4', 'springfield', 'PPL', 'US', 'IL', '', 4, 39.8, -89.65, true), ('5', 'springfield', 'PPL', 'AU', 'QLD', '', 4, -27.65, 152.9, true)");
			s.execute("create table areas (id varchar(8), jsoncoords varchar(2000))");
			// Area id '1' matches the "sweden" row of names; this is the polygon areageom returns.
			s.execute("insert into areas values ('1', '[[[55.3,11.1],[55.3,24.2],[69.1,24.2],[55.3,11.1]]]')");
		}
		write(new File(data, "geo.xml"), "<GeometryService driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\" connection=\"jdbc:derby:$HERE/names\"/>");
		new File(home, "config/data").mkdirs();
		// The geometry service is registered here with the server, not in WebMap5Module.xml.
		write(new File(home, "config/data/Services.xml"), "<PriroTorServices><Service module=\"webmap5\" service=\"geometry\" name=\"geo\" file=\""
			+ new File(data, "geo.xml").getAbsolutePath() + "\" enabled=\"true\"/></PriroTorServices>");

		final File config = new File(home, "modules/webmap5/config");
		// icons lies inside the module's config folder next to res.xml, which the "../res.xml"
		// request must not reach.
		icons = new File(config, "icons");
		icons.mkdirs();
		// Only the leading bytes of a PNG signature plus filler. The test compares bytes, not a
		// decoded image.
		Files.write(new File(icons, "pin.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		write(new File(config, "tiles.xml"), "<VectorTileService database=\"" + new File(data, "world").getAbsolutePath() + "\">"
			+ "<Dataset name=\"places\" dataset=\"places\"/><Dataset name=\"wells\" dataset=\"wells\"/><Dataset name=\"shops\" dataset=\"shops\"/></VectorTileService>");
		write(new File(config, "res.xml"), "<WebMapService><ResourceFolder name=\"icons\" dir=\"icons\"/></WebMapService>");
		// The title holds a non-ASCII character to check escaping. The color value carries its own
		// quotes and stays a string, while zoom and width stay numbers.
		write(new File(config, "demo.xml"), "<WebMapConfig crs=\"EPSG:4326\">"
			+ "<Param name=\"title\" value=\"Demo k\u00e4rta\"/><Param name=\"zoom\" value=\"3\"/>"
			+ "<Layer name=\"poi\" type=\"vector\" service=\"tiles\" dataset=\"places\">"
			+ "<Style class=\"Poi\"><Param name=\"color\" value=\"'#ff0000'\"/></Style></Layer>"
			+ "<Layer name=\"roads\" type=\"vector\" service=\"tiles\" dataset=\"places\" maxLevel=\"2\">"
			+ "<Style class=\"Road\"><Param name=\"width\" value=\"2\"/></Style></Layer>"
			+ "<Layer name=\"base\" type=\"raster\" url=\"https://tiles.example/{z}/{x}/{y}.png\"/></WebMapConfig>");
		// There is no Style here, so this layer's class table holds every class of the dataset.
		write(new File(config, "other.xml"), "<WebMapConfig><Layer name=\"all\" type=\"vector\" service=\"tiles\" dataset=\"places\"/></WebMapConfig>");
		write(new File(config, "pair.xml"), "<WebMapConfig><Layer name=\"wells\" type=\"vector\" service=\"tiles\" dataset=\"wells\"><Style class=\"Poi\"/></Layer>"
			+ "<Layer name=\"shops\" type=\"vector\" service=\"tiles\" dataset=\"shops\"><Style class=\"Shop\"/></Layer></WebMapConfig>");
		write(new File(config, "WebMap5Module.xml"), "<WebMap5Module>"
			+ "<VectorTileServiceRef name=\"tiles\" file=\"tiles.xml\"/><WebMapServiceRef name=\"res\" file=\"res.xml\"/>"
			+ "<WebMapConfigRef name=\"demo\" file=\"demo.xml\"/><WebMapConfigRef name=\"other\" file=\"other.xml\"/>"
			+ "<WebMapConfigRef name=\"pair\" file=\"pair.xml\"/></WebMap5Module>");

		server = new TestServer(home);
		// No licence config is passed. The module instance is kept for the window tests.
		module = (WebMap5Module) server.addModule(WebMap5Module.class.getName(), null).module;
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	private static void write(final File file, final String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static TestServer.Reply get(final String path) throws Exception
	{
		return server.get("webmap5/" + path, null);
	}

	private static int count(final String text, final String part)
	{
		// Limit -1 keeps trailing empty strings, so an occurrence at the very end still counts;
		// quote makes the part literal. For example, "ab,ab" split on "ab" gives ["", ",", ""], a
		// count of 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/**
	 * The map's script: both vector layers share one class table of the classes their styles
	 * name, written once; parameters keep their types, other characters than ASCII are escaped.
	 */
	@Test
	void mapScriptIsGeneratedFromTheMapXml() throws Exception
	{
		final TestServer.Reply reply = get("maps?key=mapkey&map=demo");
		assertEquals(200, reply.status, reply.body);
		final String script = reply.body;
		// The shared table t0 is declared once at the start of the script, and both layers refer
		// to it.
		assertTrue(script.startsWith("(function(M){var t0;t0={p:true,Poi:{i:"), script);
		assertTrue(script.endsWith("});})(window.mivalor.WebMap);"), script);
		assertTrue(script.contains(",Road:{i:") && !script.contains("Area:"), script);
		assertEquals(2, count(script, "classes:t0"), script);
		assertTrue(script.contains("M.addMap('demo',{"), script);
		assertTrue(script.contains("title:'Demo k\\u00e4rta'") && script.contains("zoom:3") && script.contains("crs:'EPSG:4326'"), script);
		// The tile path is built from the service and dataset names. root is the same tile id that
		// vectorTileOfTheDatasetRoot requests.
		assertTrue(script.contains("url:'vtiles/tiles/places/'") && script.contains("root:'4194304'"), script);
		assertTrue(script.contains("styles:{Poi:{color:'#ff0000'}}") && script.contains("styles:{Road:{width:2}}"), script);
		assertTrue(script.contains("maxLevel:2") && script.contains("url:'https://tiles.example/{z}/{x}/{y}.png'"), script);

		// One layer without styles: its table holds every class and stands where it is used
		final String other = get("maps?key=otherkey&map=other").body;
		assertTrue(other.contains("classes:{p:true,Poi:{i:") && other.contains("Area:{i:") && !other.contains("var "), other);
	}

	/** Layers over datasets whose classes differ in name only each get the class their style names. */
	@Test
	void datasetsWithClassesOfOtherNamesDoNotShareATable() throws Exception
	{
		final String script = get("maps?key=pairkey&map=pair").body;
		assertTrue(script.contains("classes:{p:true,Poi:{i:6,") && script.contains("classes:{p:true,Shop:{i:6,"), script);
	}

	@Test
	void mapsAreListedAndRefusedByKey() throws Exception
	{
		assertEquals("demo", get("maps?key=mapkey&listMaps").body);
		assertEquals("other", get("maps?key=otherkey&listMaps").body);
		assertEquals(403, get("maps?key=otherkey&map=demo").status);
		// Neither map nor listMaps is given.
		assertEquals(503, get("maps?key=mapkey").status);
	}

	/** The client script, then the bootstrap, then the maps' scripts queued for the client. */
	@Test
	void scriptServletSendsClientBootstrapAndMaps() throws Exception
	{
		final String script = get("script/webmap.js?key=mapkey&maps=demo").body;
		assertTrue(script.startsWith("/*\n * Stand-in for the WebMap5 browser client"), script);
		// The index is above 0 because the client script comes before the bootstrap.
		final int bootstrap = script.indexOf("(function(i){(function(c){c.baseUrl=\"http://127.0.0.1:" + server.port + "/prirotor/webmap5\";c.status=\"LOADING\";");
		assertTrue(bootstrap > 0, script);
		assertTrue(script.contains("c.key=\"mapkey\";") && script.contains("c.version=\"6.12.0\";"), script);
		// The tail is compared with a separate maps request, so the map script must come out the
		// same on each request.
		assertTrue(script.endsWith("window.mivalor.Connection.delayedInit.push(function(){" + get("maps?key=mapkey&map=demo").body + "});"), script);

		assertTrue(get("script/webmap.js?key=mapkey&maps=other").body.contains("c.message=\"Unknown or not allowed map: other\";"));
		assertTrue(get("script/webmap.js?key=otherkey").body.contains("c.status=\"FAILED\";c.message=\"Key 'otherkey' is not allowed to use WebMap5\";"));
		// The referrer check answers through the script's status, not with an HTTP error.
		assertTrue(withReferrer("script/webmap.js?key=sitekey", "https://evil.example/").contains("c.message=\"Not allowed on this site.\";"));
		assertTrue(withReferrer("script/webmap.js?key=sitekey", "https://good.example/page").contains("c.status=\"LOADING\";"));
	}

	private static String withReferrer(final String path, final String referrer) throws Exception
	{
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/prirotor/webmap5/" + path).openConnection();
		c.setRequestProperty("Referer", referrer);
		// getInputStream throws on an error status, so these requests must answer 200 and report
		// failure in the body.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * The root tile of "places": a count word, then (class id, offset) per table; the tables of
	 * the subtiles and of the classes in the root, each starting with its column and row counts.
	 */
	@Test
	void vectorTileOfTheDatasetRoot() throws Exception
	{
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/prirotor/webmap5/vtiles/tiles/places/4194304?key=mapkey").openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("application/octet-stream", c.getContentType());
		final byte[] tile = c.getInputStream().readAllBytes();
		// DataInputStream reads big-endian ints.
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(tile));
		final int tables = in.readInt();
		final int[] ids = new int[tables];
		final int[] offsets = new int[tables];
		for (int i = 0; i < tables; i++)
		{
			ids[i] = in.readInt();
			// Offsets count from the start of the tile bytes, which is how ints() uses them.
			offsets[i] = in.readInt();
		}
		// The subtiles (SubtileInfo2), then Poi, Road and Area; the names are in the tables, so
		// there is no string table
		assertArrayEquals(new int[] { -19, 5, 6, 7 }, ids);
		// 7 columns and one row per child; one point in the root
		assertArrayEquals(new int[] { 7, 2 }, ints(tile, offsets[0], 2));
		assertEquals(1, ints(tile, offsets[1], 2)[1]);

		assertEquals(403, get("vtiles/tiles/places/4194304?key=otherkey").status);
		// A tile id that is not a number gives 400, and an unknown dataset gives 404.
		assertEquals(400, get("vtiles/tiles/places/root?key=mapkey").status);
		assertEquals(404, get("vtiles/tiles/nothing/4194304?key=mapkey").status);
	}

	private static int[] ints(final byte[] data, final int offset, final int n) throws Exception
	{
		// The stream is limited to n ints from offset. readInt throws EOFException if the tile
		// ends sooner.
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, n * 4));
		final int[] values = new int[n];
		for (int i = 0; i < n; i++)
			values[i] = in.readInt();
		return values;
	}

	@Test
	void resourceFilesAreServedFromTheirFolderOnly() throws Exception
	{
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port
			+ "/prirotor/webmap5/GetResource?key=mapkey&name=res&folder=icons&file=pin.png").openConnection();
		assertEquals("image/png", c.getContentType());
		assertArrayEquals(Files.readAllBytes(new File(icons, "pin.png").toPath()), c.getInputStream().readAllBytes());
		// A path leaving the folder gets 404, as if the file did not exist.
		assertEquals(404, get("GetResource?key=mapkey&name=res&folder=icons&file=../res.xml").status);
		assertEquals(403, get("GetResource?key=otherkey&name=res&folder=icons&file=pin.png").status);
	}

	@Test
	void locationQueriesAnswerFromTheGeometryService() throws Exception
	{
		// The query uses single-quoted strings, not strict JSON. Stockholm finds the lower-case
		// "stockholm" row, while Atlantis finds nothing and gets [0].
		final String q = URLEncoder.encode("{names:['Stockholm','Atlantis'],id:'7'}", "UTF-8");
		assertEquals("{\"id\":\"7\",\"table\":[[1,59.33,18.07],[0]]}", get("pointgeom/geo?key=mapkey&q=" + q).body);
		assertEquals("{\"table\":[[1,[[[55.3,11.1],[55.3,24.2],[69.1,24.2],[55.3,11.1]]]]]}",
			get("areageom/geo?key=mapkey&q=" + URLEncoder.encode("{names:['Sweden']}", "UTF-8")).body);
		assertEquals("Name,Code,ParentName,ParentCode,Latitude,Longitude\nstockholm,,sweden,SE,59.33,18.07\n",
			get("hierarchy/geo?key=mapkey&type=PPLC&parentType=APCLI&host=SE").body);
		assertEquals(403, get("pointgeom/geo?key=otherkey&q=" + q).status);
		// A q that is not an object fails with 500.
		assertEquals(500, get("pointgeom/geo?key=mapkey&q=names").status);
	}

	/** A name asked for twice: the place of equal priority that makes the first ambiguous still answers the second. */
	@Test
	void namesAskedForTwiceAreResolvedEach() throws Exception
	{
		final String q = URLEncoder.encode("{names:['Springfield','Springfield,US','Springfield,AU']}", "UTF-8");
		final String body = get("pointgeom/geo?key=mapkey&q=" + q).body;
		assertTrue(body.endsWith(",[1,39.8,-89.65],[1,-27.65,152.9]]}") && body.startsWith("{\"table\":[[2,"), body);
	}

	/** The keys that may log in, and for the chosen one its maps with links to their pages. */
	@Test
	void keysWindowLinksTheMapsOfTheChosenKey() throws Exception
	{
		final KeyCheckWindow window = new KeyCheckWindow(module);
		final ComboBox keys = UiLookup.find((ComponentContainer) window.getContent(), ComboBox.class, null);
		ServiceKey mapkey = null;
		final ArrayList<String> captions = new ArrayList<String>();
		for (final Object key : keys.getItemIds())
		{
			captions.add(keys.getItemCaption(key));
			if ("mapkey".equals(((ServiceKey) key).key))
				mapkey = (ServiceKey) key;
		}
		// Only keys holding webmap5:login:wm5 are offered: alice's and carol's, not bob's.
		assertTrue(captions.contains("alice > mapkey") && captions.contains("carol > sitekey") && !captions.contains("bob > otherkey"), captions.toString());

		keys.setValue(mapkey);
		// Choosing a key fills the table with that key's maps, and mapkey has only demo.
		final Table table = window.tables.get("Keys");
		assertEquals(1, table.size());
		final Item row = table.getItem(table.getItemIds().iterator().next());
		assertEquals("demo", ((Label) row.getItemProperty("NAME").getValue()).getValue());
		assertEquals("../webmap5/diagnostics_pages/index.html?map=demo&key=mapkey",
			((ExternalResource) ((Link) row.getItemProperty("LINK").getValue()).getResource()).getURL());
	}

	/** The status window lists the module's services and maps, each section under its heading. */
	@Test
	void statusWindowNamesTheServicesAndMaps()
	{
		// get() throws if no window is named module_status.
		final Window window = module.getSkin().getWindows().stream().filter(w -> "module_status".equals(w.getName())).findFirst().get();
		((WebMap5ModuleStatusPanel) window).refresh();
		final String text = captions(window);
		assertTrue(text.contains("Configured WebMap Services|res|Resource folder: ") && text.contains("Configured Geometry Services|geo  (connection: jdbc:derby:"), text);
		assertTrue(text.contains("Configured Vector Tile Services|tiles  (Path: ") && text.contains("|places|"), text);
		assertTrue(text.contains("Configured Maps|") && text.contains("|demo|Path: ") && text.contains("|other|Path: "), text);
	}

	/** The labels' values and trees' item captions under the container, each followed by "|". */
	private static String captions(final ComponentContainer container)
	{
		final StringBuilder text = new StringBuilder();
		for (final java.util.Iterator<com.vaadin.ui.Component> it = container.getComponentIterator(); it.hasNext();)
		{
			final com.vaadin.ui.Component c = it.next();
			if (c instanceof Label)
				text.append(((Label) c).getValue()).append('|');
			else if (c instanceof Tree)
				for (final Object id : ((Tree) c).getItemIds())
					text.append(((Tree) c).getItemCaption(id)).append('|');
			else if (c instanceof ComponentContainer)
				text.append(captions((ComponentContainer) c));
		}
		return text.toString();
	}
}
