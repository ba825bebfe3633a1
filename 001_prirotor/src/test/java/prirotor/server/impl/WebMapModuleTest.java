/*
 * Exercises the WebMap module 2 over HTTP on a TestServer whose home is a temporary folder. The
 * setup writes the module's configuration, symbol, loading image and dataset files, starts the
 * server, and adds the module with a licence that has no attributes. It then puts in an alias and
 * allowed sites through the admin routes. Tests send requests, with a Referer or without one,
 * through get and check the status, content type and body. Some tests drive the module's Vaadin
 * windows through UiLookup instead. The server, module and home are static and shared, and a few
 * tests add sites or aliases of their own on top of those from the setup.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vaadin.ui.Button;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Table;
import com.vaadin.ui.Window;

import prirotor.GeoDatabaseTest;
import prirotor.misc.XmlConfig;
import prirotor.server.webmapmodule.WebMapModule2;

/**
 * The WebMap module 2 added to the web app the way a licence adds it, with the web maps "city" (an
 * applet map over the database folder data/world with the symbol file pin.png, and the tiles of an
 * external tile service) and "town" (the tiles of the map module beside it), the alias "partner"
 * of city and the allowed sites put in through the admin routes; city's diagnostics page is on.
 * "harbour" has a loading image and the tiles of the module's own tile service (a cacher with a
 * producer of its own: the module's producer registry is empty). "bay" is a web map service kept in
 * the folder of its database. "reef" has a session timeout that is no number.
 */
class WebMapModuleTest
{
	/**
	 * The page sent as Referer in most requests; it begins with the prefix allowed for city and
	 * town, so those maps accept it.
	 */
	private static final String GOOD = "http://good.example.com/map.html";

	/**
	 * A static field gives one folder for the whole class, which the setup fills and every test
	 * reads.
	 */
	@TempDir
	static File home;

	private static TestServer server;
	private static WebMapModule2 module;
	/**
	 * The PNG signature's first four bytes; the resource test compares the served file with them
	 * byte for byte.
	 */
	private static byte[] pin = { (byte) 0x89, 'P', 'N', 'G' };

	@BeforeAll
	static void start() throws Exception
	{
		// WebMapModule.xml names pin.png, loading.gif and data/world by relative paths, so those
		// files are written into this folder.
		final File config = new File(home, "modules/webmap2/config");
		new File(config, "data/world").mkdirs();
		// The dataset "places" is written with the writer of the dataset engine's own test.
		GeoDatabaseTest.writeDataset(new File(config, "data/world"), "places", false);
		Files.write(new File(config, "pin.png").toPath(), pin);
		// The file holds only this text, and the loading image tests compare the reply with the
		// same text.
		Files.write(new File(config, "loading.gif").toPath(), "GIF89a".getBytes(StandardCharsets.UTF_8));
		// Only city's page is enabled, so the diagnostics test expects 403 for town.
		Files.write(new File(config, "DiagnosticsPages.xml").toPath(),
				"<DiagnosticsPages><DiagnosticsPage name=\"city\" enabled=\"true\"/></DiagnosticsPages>".getBytes(StandardCharsets.UTF_8));
		// city has an applet map and external tiles, with a session timeout that the JSON handle
		// repeats. town has neighbour tiles. harbour has a 16 by 16 pixel producer with a green
		// background, and reef has a session timeout that is no number.
		Files.write(new File(config, "WebMapModule.xml").toPath(), ("<WebMapModule><WebMaps>"
				+ "<WebMap name=\"city\" copyright=\"(c) City\" sessionTimeout=\"60000\"><AppletMap><GeoMap width=\"400\" height=\"300\">"
				+ "<Resources><Symbol name=\"pin\" file=\"pin.png\"/></Resources>"
				+ "<PointSymbolLayer database=\"data/world\" dataset=\"places\" className=\"Poi\" image=\"$pin\" color=\"150 180 255\"/>"
				+ "</GeoMap></AppletMap><TiledMap><ExternalTileService name=\"citytiles\" url=\"http://tiles.example.com/map2\"/></TiledMap></WebMap>"
				+ "<WebMap name=\"town\"><TiledMap><NeighbourTileService name=\"towntiles\"/></TiledMap></WebMap>"
				+ "<WebMap name=\"harbour\"><TiledMap loadingImage=\"loading.gif\"><EmbeddedTileService><TileCacher name=\"harbourtiles\" loadingImage=\"loading.gif\"><XYZApi/>"
				+ "<TileProducer originX=\"0\" originY=\"0\" tileWidthPix=\"16\" tileHeightPix=\"16\" nX=\"1\" nY=\"1\" imageFormat=\"png\">"
				+ "<ZoomStep tileWidthGeo=\"10\" tileHeightGeo=\"10\"/><GeoMap background=\"0 255 0\"/></TileProducer>"
				+ "</TileCacher></EmbeddedTileService></TiledMap></WebMap>"
				+ "<WebMap name=\"reef\" sessionTimeout=\"15 min\"><AppletMap><GeoMap width=\"400\" height=\"300\"/></AppletMap></WebMap>"
				+ "</WebMaps></WebMapModule>").getBytes(StandardCharsets.UTF_8));
		// database "." names the folder this file lies in, which also holds the dataset places.
		Files.write(new File(config, "data/world/bay.xml").toPath(), ("<WebMap name=\"bay\"><AppletMap><GeoMap width=\"400\" height=\"300\">"
				+ "<PointSymbolLayer database=\".\" dataset=\"places\" className=\"Poi\"/></GeoMap></AppletMap></WebMap>").getBytes(StandardCharsets.UTF_8));
		new File(home, "config/data").mkdirs();
		// Registers bay as an enabled webmap service of the module webmap2, so it is loaded beside
		// the maps of WebMapModule.xml.
		Files.write(new File(home, "config/data/Services.xml").toPath(), ("<PriroTorServices><Service module=\"webmap2\" service=\"webmap\" name=\"bay\" file=\""
				+ new File(config, "data/world/bay.xml").getAbsolutePath() + "\" enabled=\"true\"/></PriroTorServices>").getBytes(StandardCharsets.UTF_8));
		server = new TestServer(home);
		// The result of addModule carries the module instance, which the window tests read.
		module = (WebMapModule2) server.addModule(WebMapModule2.class.getName(), new XmlConfig(new ByteArrayInputStream("<License/>".getBytes(StandardCharsets.UTF_8)), null)).module;
		admin("aliases?command=add&alias=partner&aliasFor=city");
		admin("allowedsites?command=add&alias=city&prefix=http://good.example.com/");
		// The expiry is already past, so pages under old.example.com get the "no longer" refusal.
		admin("allowedsites?command=add&alias=city&prefix=http://old.example.com/&expire=2001-01-01");
		// partner gets a site of its own; city's site does not carry over, as the refusal test
		// shows.
		admin("allowedsites?command=add&alias=partner&prefix=http://partner.example.com/");
		admin("allowedsites?command=add&alias=town&prefix=http://good.example.com/");
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	private static void admin(final String command) throws Exception
	{
		// The command is the assertion message, so a failing setup step names its route.
		assertEquals(200, server.get("admin/webmap2/" + command, TestServer.ADMIN).status, command);
	}

	/** A request to the module from a page: its status, content type and body. */
	private static Object[] get(final String path, final String page) throws Exception
	{
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/prirotor/webmap2/" + path).openConnection();
		if (page != null)
		{
			// The Referer is set only when a page is given; the allowed-site checks read it.
			c.setRequestProperty("Referer", page);
		}
		final int status = c.getResponseCode();
		// For a status of 400 or more, HttpURLConnection throws from getInputStream, so the error
		// stream is read instead. That stream can be null when there is no body, which gives an
		// empty array.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
		{
			return new Object[] { status, c.getContentType(), in == null ? new byte[0] : in.readAllBytes() };
		}
	}

	private static String text(final Object[] reply)
	{
		// Bodies are decoded as UTF-8.
		return new String((byte[]) reply[2], StandardCharsets.UTF_8);
	}

	@Test
	void handleOfAMapOrAnAliasNamesItsTiles() throws Exception
	{
		final Object[] city = get("GetHandle?name=city&outputFormat=json", GOOD);
		assertEquals(200, city[0]);
		// trim lets the comparison ignore whitespace around the JSON.
		assertEquals("{\"name\":\"citytiles\",\"url\":\"http://tiles.example.com/map2/\",\"copyright\":\"(c) City\",\"sessionTimeout\":60000}",
				text(city).trim());
		// The alias has sites of its own.
		final Object[] partner = get("GetHandle?name=partner&outputFormat=json", "http://partner.example.com/a/b.html");
		assertEquals(200, partner[0]);
		assertTrue(text(partner).contains("\"name\":\"citytiles\""), text(partner));
		// town's neighbour tile service gives a relative URL, one folder up.
		assertTrue(text(get("GetHandle?name=town&outputFormat=json", GOOD)).contains("\"url\":\"../map2/\""));
	}

	@Test
	void handleIsRefusedToOtherAndExpiredSites() throws Exception
	{
		final Object[] other = get("GetHandle?name=city&outputFormat=json", "http://evil.example.com/map.html");
		assertEquals(403, other[0]);
		assertTrue(text(other).contains("May not be used from this page."), text(other));
		// GOOD is allowed for city but not for the alias partner, so the two sets of sites are
		// kept apart.
		assertEquals(403, get("GetHandle?name=partner&outputFormat=json", GOOD)[0]);
		final Object[] expired = get("GetHandle?name=city&outputFormat=json", "http://old.example.com/map.html");
		assertEquals(403, expired[0]);
		assertTrue(text(expired).contains("May no longer be used from this page."), text(expired));
		// An unknown map name is answered with 400, not 403.
		assertEquals(400, get("GetHandle?name=nothing", GOOD)[0]);
	}

	@Test
	void imageIsFilledWithTheColourOrTransparent() throws Exception
	{
		// %23 is '#', so the colour sent is #ff0000.
		final Object[] red = get("GetImage?width=3&height=2&color=%23ff0000", null);
		assertEquals("image/png", red[1]);
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream((byte[]) red[2]));
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		// The bottom-right pixel (2, 1) is opaque red as ARGB.
		assertEquals(0xffff0000, image.getRGB(2, 1));
		// With no parameters, the alpha byte (bits 24 to 31, taken out by >>> 24) of pixel (0, 0)
		// is 0, so the image is transparent.
		assertEquals(0, ImageIO.read(new ByteArrayInputStream((byte[]) get("GetImage", null)[2])).getRGB(0, 0) >>> 24);
		final Object[] jpeg = get("GetImage?width=3&height=2&color=%23ff0000&format=jpg", null);
		assertEquals(200, jpeg[0]);
		assertEquals("image/jpeg", jpeg[1]);
		assertEquals(3, ImageIO.read(new ByteArrayInputStream((byte[]) jpeg[2])).getWidth());
		// An unknown format and a zero width are both refused with 400.
		assertEquals(400, get("GetImage?format=bmp", null)[0]);
		assertEquals(400, get("GetImage?width=0", null)[0]);
	}

	@Test
	void appletMapNamesTheServedDatabaseAndFiles() throws Exception
	{
		// Asking through the alias returns city's configuration.
		final Object[] reply = get("GetWebMapConfig?name=partner", null);
		assertEquals(200, reply[0]);
		final XmlConfig map = new XmlConfig(new ByteArrayInputStream((byte[]) reply[2]), "GeoMap");
		assertEquals("(c) City", map.getValue("copyright"));
		final String address = map.getSubNode("Resources").getSubNode("Symbol").getValue("file");
		// The symbol file comes back as this address, which is fetched again below through
		// GetWebMapResource.
		assertEquals("http://i.iii/0/pin.png", address);
		final XmlConfig layer = (XmlConfig) map.getSubNode("PointSymbolLayer");
		// The database folder is replaced by the map name followed by "/0", the same value
		// DatabaseOpen takes as db in the applet tests.
		assertEquals("city/0", layer.getValue("database"));
		assertEquals("$pin", layer.getValue("image"));
		assertEquals("150 180 255", layer.getValue("color"));

		assertArrayEquals(pin, (byte[]) get("GetWebMapResource?name=city&url=" + address, null)[2]);
		// An address with another number than the one given out finds no file, so the reply is
		// 404.
		assertEquals(404, get("GetWebMapResource?name=city&url=http://i.iii/9/x.png", null)[0]);
		// town has only a tiled map, so it has no applet configuration.
		assertEquals(400, get("GetWebMapConfig?name=town", null)[0]);
	}

	/** A web map whose session timeout is no number is left out; the others still load. */
	@Test
	void webMapWithABadSessionTimeoutIsLeftOut() throws Exception
	{
		// reef is refused while city still loads, so one bad map does not stop the others.
		assertEquals(400, get("GetWebMapConfig?name=reef", null)[0]);
		assertEquals(200, get("GetWebMapConfig?name=city", null)[0]);
	}

	/** The name of a dataset is no file, though the dataset's file lies beside the map. */
	@Test
	void datasetBesideTheMapKeepsItsName() throws Exception
	{
		final XmlConfig map = new XmlConfig(new ByteArrayInputStream((byte[]) get("GetWebMapConfig?name=bay", null)[2]), "GeoMap");
		assertEquals("bay/0", map.getSubNode("PointSymbolLayer").getValue("database"));
		assertEquals("places", map.getSubNode("PointSymbolLayer").getValue("dataset"));
	}

	@Test
	void diagnosticsPageRendersOnlyWhenTurnedOn() throws Exception
	{
		final Object[] city = get("diagnostics_pages/html/city/index.html?key=k1", null);
		assertEquals(200, city[0]);
		assertTrue(text(city).contains("<h1>Web map city</h1>"), text(city));
		// The key k1 is carried into the page's GetHandle link, with ampersands escaped for HTML.
		assertTrue(text(city).contains("GetHandle?name=city&amp;key=k1&amp;"), text(city));
		// The page it rendered may take a handle.
		final String page = "http://127.0.0.1:" + server.port + "/prirotor/webmap2/diagnostics_pages/html/city/index.html";
		// The page's own address is accepted as the Referer for a handle.
		assertEquals(200, get("GetHandle?name=city", page)[0]);
		assertEquals(403, get("diagnostics_pages/html/town/index.html", null)[0]);
	}

	@Test
	void appletOpensTheMapDatabaseFromAnAllowedPageOnly() throws Exception
	{
		// The key joins map name, a value and the page with "|"; the page part is checked against
		// city's allowed sites.
		final Object[] allowed = get("PriroTorServer2_0/DatabaseOpen?db=city/0&key=" + ServerUtil.urlEncode("city|k|" + GOOD), null);
		// A handle: the header gives the length of the lines that follow it.
		assertEquals(((byte[]) allowed[2]).length - 10, ResponseParser.readCode((byte[]) allowed[2]));
		final Object[] other = get("PriroTorServer2_0/DatabaseOpen?db=city/0&key=" + ServerUtil.urlEncode("city|k|http://evil.example.com/"), null);
		final byte[] refusal = (byte[]) other[2];
		// 999998 is the refusal code, and the reason follows the 10-byte header.
		assertEquals(999998, ResponseParser.readCode(refusal));
		assertEquals("May not be used from this page.", new String(refusal, 10, refusal.length - 10, StandardCharsets.UTF_8));
	}

	@Test
	void appletReadsTheMapDatasetWithItsHandle() throws Exception
	{
		final byte[] session = (byte[]) get("PriroTorServer2_0/DatabaseOpen?db=city/0&key=" + ServerUtil.urlEncode("city|k|" + GOOD), null)[2];
		// The handle's line is already encoded for a query.
		final String handle = new String(session, 10, session.length - 10, StandardCharsets.UTF_8).split("\n")[0];
		// DatasetOpen sends the file's 12-byte header and its root cluster, which lies behind it.
		final byte[] open = (byte[]) get("PriroTorServer2_0/DatasetOpen?ds=places&handle=" + handle, null)[2];
		// On success the header gives the length of what follows it.
		assertEquals(open.length - 10, ResponseParser.readCode(open));
		// An unknown dataset gives 999997.
		assertEquals(999997, ResponseParser.readCode((byte[]) get("PriroTorServer2_0/DatasetOpen?ds=nothing&handle=" + handle, null)[2]));
	}

	@Test
	void loadingImageOfATiledMap() throws Exception
	{
		assertEquals("GIF89a", text(get("GetLoadingImage?name=harbour", null)));
		// town has no loading image (404); an unknown map name gives 400.
		assertEquals(404, get("GetLoadingImage?name=town", null)[0]);
		assertEquals(400, get("GetLoadingImage?name=nothing", null)[0]);
	}

	@Test
	void ownTileServiceServesTheTilesOfItsMap() throws Exception
	{
		// harbour has no allowed site from the setup, so one is added here before a handle is
		// asked for.
		admin("allowedsites?command=add&alias=harbour&prefix=http://good.example.com/");
		final String handle = text(get("GetHandle?name=harbour&outputFormat=json", GOOD));
		assertTrue(handle.contains("\"name\":\"harbourtiles\",\"url\":\"map2/\""), handle);
		// Its tiles are checked against the access module's keys as map2:tilecacher:harbourtiles,
		// which needs a key until the service is exempted (the handle gives none).
		final String tiles = "map2/GetTile?name=harbourtiles&tx=0&ty=0&zoomStep=0";
		assertEquals(403, get(tiles, GOOD)[0]);
		// Before this call the tile request gets 403; after it, the same request gets 200.
		server.server().getAccessConfig().setPublished("map2:tilecacher:harbourtiles", false);
		final Object[] tile = get(tiles, GOOD);
		assertEquals(200, tile[0], text(tile));
		// Pixel (8, 8) lies inside the 16 by 16 tile and shows the producer's green background.
		assertEquals(0xff00ff00, ImageIO.read(new ByteArrayInputStream((byte[]) tile[2])).getRGB(8, 8));
		// The other map2 routes of the service: the same tile by its XYZ path, the grid, the loading image.
		final Object[] slippy = get("map2/tiles/harbourtiles/0/0/0.png", GOOD);
		assertEquals(200, slippy[0], text(slippy));
		assertEquals(0xff00ff00, ImageIO.read(new ByteArrayInputStream((byte[]) slippy[2])).getRGB(8, 8));
		final String info = text(get("map2/GetTilesInfo?name=harbourtiles", GOOD));
		// The grid info names the tile width of 16 pixels.
		assertTrue(info.contains("tileWidthPix") && info.contains("16"), info);
		// The loading image is served without a Referer.
		assertEquals("GIF89a", text(get("map2/GetLoadingImage?name=harbourtiles", null)));
	}

	@Test
	void clientScriptIsServed() throws Exception
	{
		final Object[] script = get("ravegeowebmap.js", null);
		assertEquals(200, script[0]);
		assertTrue(text(script).contains("prirotor.WebMap = {}"), text(script));
	}

	@Test
	void scriptBundleHasARequiredScriptBeforeTheOneThatNeedsIt() throws Exception
	{
		// Development mode bundles the scripts under src/webmap/js; the version is read from
		// build/webmap/uuid.version.txt in the working directory.
		final File version = new File("build/webmap/uuid.version.txt");
		// Records whether the test wrote the version file, so the finally block removes only what
		// the test made.
		final boolean made = !version.exists();
		if (made)
		{
			version.getParentFile().mkdirs();
			// This version takes the place of PRIROTOR_WEB_MAP_VERSION in the bundle, as the check
			// below shows.
			Files.write(version.toPath(), "1.2.3".getBytes(StandardCharsets.UTF_8));
		}
		try
		{
			final File js = new File(home, "js/prirotor");
			js.mkdirs();
			// WebMap.js asks for prirotor.Tools through a #REQUIRE line; Tools.js gives that name.
			Files.write(new File(js, "WebMap.js").toPath(), "// #REQUIRE(prirotor.Tools)\nprirotor.WebMap.version = 'PRIROTOR_WEB_MAP_VERSION';".getBytes(StandardCharsets.UTF_8));
			// Tools.js is copied from the stubs project, found relative to the working directory.
			Files.write(new File(js, "Tools.js").toPath(), Files.readAllBytes(new File("../stubs/src/main/resources/prirotor/server/webmapmodule/tools.js").toPath()));
			final java.io.StringWriter out = new java.io.StringWriter();
			// A dynamic proxy stands in for the response: getWriter returns a writer into the
			// StringWriter, and every other method returns null.
			final javax.servlet.http.HttpServletResponse reply = (javax.servlet.http.HttpServletResponse) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { javax.servlet.http.HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getWriter") ? new java.io.PrintWriter(out) : null);
			// The request is null and the folder passed is home/js, the parent of the prirotor
			// script folder.
			new WebMapServlet(js.getParentFile(), "prirotor.WebMap", false).doGet(null, reply);
			final String bundle = out.toString();
			assertTrue(bundle.startsWith("if (typeof(prirotor) == \"undefined\") prirotor = {};"), bundle);
			final int tools = bundle.indexOf("prirotor.extensions = {}");
			// Tools' text must come before WebMap's, and WebMap's must carry the version read from
			// the file.
			assertTrue(tools > 0 && tools < bundle.indexOf("prirotor.WebMap.version = '1.2.3';"), bundle);
			// The #REQUIRE lines are removed from the bundle.
			assertTrue(!bundle.contains("#REQUIRE"), bundle);
		}
		finally
		{
			if (made)
			{
				version.delete();
				version.getParentFile().delete();
				// File.delete leaves a folder that is not empty, so build and build/webmap stay if
				// they held other files.
				version.getParentFile().getParentFile().delete();
			}
		}
	}

	@Test
	void aliasIsRemovedThroughTheAdminRoute() throws Exception
	{
		admin("aliases?command=add&alias=gone&aliasFor=city");
		assertEquals(200, get("GetWebMapConfig?name=gone", null)[0]);
		admin("aliases?command=remove&alias=gone");
		assertEquals(400, get("GetWebMapConfig?name=gone", null)[0]);
		// Removing the alias also rewrites Aliases.xml, which still holds partner from the setup.
		final String saved = new String(Files.readAllBytes(new File(home, "modules/webmap2/config/Aliases.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("partner") && !saved.contains("gone"), saved);
	}

	@Test
	void allowedSiteIsRemovedInTheAllowedSitesWindow() throws Exception
	{
		admin("allowedsites?command=add&alias=partner&prefix=http://gone.example.com/");
		// The new site works before it is removed, so the later 403 comes from the removal.
		assertEquals(200, get("GetHandle?name=partner", "http://gone.example.com/a.html")[0]);
		final Window window = module.getSkin().getWindows().stream().filter(w -> "allowed_sites".equals(w.getName())).findFirst().get();
		// Choosing partner in the list fills the table with that alias's sites: the setup's one
		// and the one just added.
		UiLookup.find(window, ListSelect.class, null).setValue("partner");
		final Table sites = UiLookup.find(window, Table.class, null);
		assertEquals(2, sites.size());
		// Selects the row with item id 1, which is the gone site, as the remaining site and the
		// saved file show.
		sites.setValue(1);
		UiLookup.find(window, Button.class, "Remove").click();
		assertEquals(1, sites.size());
		assertEquals(403, get("GetHandle?name=partner", "http://gone.example.com/a.html")[0]);
		// The removal is written to AccessInfo.xml, and partner's first site stays in it.
		final String saved = new String(Files.readAllBytes(new File(home, "modules/webmap2/config/AccessInfo.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("partner.example.com") && !saved.contains("gone.example.com"), saved);
	}

	/** The status tab lists the module's maps, sorted, under their heading. */
	@Test
	void statusTabNamesTheMaps()
	{
		final Window window = module.getSkin().getWindows().stream().filter(w -> "module_status".equals(w.getName())).findFirst().get();
		((WebMapModuleStatusWindow) window).refresh();
		final StringBuilder text = new StringBuilder();
		// The window's first component is a container whose children are all cast to Label.
		for (final java.util.Iterator<com.vaadin.ui.Component> it = ((com.vaadin.ui.ComponentContainer) window.getComponentIterator().next()).getComponentIterator(); it.hasNext();)
			text.append(((com.vaadin.ui.Label) it.next()).getValue()).append('|');
		// The maps are listed in sorted order, and reef is missing because it failed to load.
		assertTrue(text.toString().endsWith("Configured Map Producers|<ul><li>bay</li><li>city</li><li>harbour</li><li>town</li></ul>|"), text.toString());
	}
}
