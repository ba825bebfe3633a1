/*
 * Tests the map module's tiling and map routes against one embedded server that is shared by all
 * tests. Before the server starts, setup writes the access module's config, with one key granting
 * the listed services, and a services file that registers the tile producer "green". After the
 * server starts, it fills the map module's config folder with alias files, images, two datasets
 * and map files, then adds MapModule2 with a tiling licence. Tests request tiles and maps over
 * HTTP with the key and check pixels, cache files, Derby rows and headers; others drive the
 * module's Vaadin panels directly. Tile caches under config/cache persist between tests, and two
 * tests add cacher services to the running module.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Window;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.GeoDatabaseTest;
import prirotor.map.GeoMapRenderTest;
import prirotor.server.mapmodule.MapModule2;

/**
 * The map module's tiles (licence allowTiling="true") at /prirotor/map2/: a tile producer "base"
 * whose map is plain green, 16 pixel tiles of 10 and 5 units, rendered 2 x 2 at a time; cachers on
 * it in a file repository ("files", include rectangle 0,0 - 40,40, XYZ api), a Derby repository
 * ("derby") and one with a background worker ("seeded", 0,0 - 20,20). Over datasets of their own: the
 * cacher "places" and the map producer "places", the points of GeoDatabaseTest's dataset, some in
 * child clusters, 10 units a pixel, and the map producer "world", a park 10 to 40 degrees on a side.
 */
class TileServiceTest
{
	/**
	 * Appended as the key parameter to every request for a service that keys.xml lists under this
	 * key.
	 */
	private static final String KEY = "tilekey";
	/**
	 * ARGB as getRGB returns it for the producers' background of 0 255 0.
	 */
	private static final int GREEN = 0xff00ff00;

	@TempDir
	static File home;

	private static TestServer server;
	private static MapModule2 module;
	private static TileCacherRegistry cachers;
	private static File config;

	@BeforeAll
	static void start() throws Exception
	{
		// The access config and the server's Services.xml are written before the server starts;
		// the map module's files are written afterwards, but before the module is added.
		final File access = new File(home, "modules/access/config");
		new File(access, "data").mkdirs();
		write(new File(access, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		write(new File(access, "data/keys.xml"), "<Keys><Key key=\"" + KEY + "\" user=\"alice\">"
			+ "<Service id=\"map2:tilecacher:files\"/><Service id=\"map2:tilecacher:derby\"/><Service id=\"map2:tilecacher:remote\"/>"
			+ "<Service id=\"map2:tilecacher:places\"/><Service id=\"map2:map:places\"/><Service id=\"map2:map:world\"/>"
			+ "<Service id=\"map2:tilecacher:served\"/><Service id=\"map2:tilecacher:layered\"/><Service id=\"map2:map:tiled\"/></Key></Keys>");
		new File(home, "config/data").mkdirs();
		// A single-zoom-step producer rendering 1 x 1 tiles of plain green; it is registered below
		// as a server service, so it can be restarted through the API.
		write(new File(home, "green.xml"), "<TileProducer name=\"green\" originX=\"0\" originY=\"0\" tileWidthPix=\"16\" tileHeightPix=\"16\" nX=\"1\" nY=\"1\""
			+ " imageFormat=\"png\"><ZoomStep tileWidthGeo=\"10\" tileHeightGeo=\"10\"/><GeoMap background=\"0 255 0\"/></TileProducer>");
		write(new File(home, "config/data/Services.xml"), "<PriroTorServices><Service module=\"map2\" service=\"tileproducer\" name=\"green\" file=\""
			+ new File(home, "green.xml").getAbsolutePath() + "\" enabled=\"true\"/></PriroTorServices>");
		server = new TestServer(home);

		config = new File(home, "modules/map2/config");
		config.mkdirs();
		// Each of the three alias files is empty.
		for (final String aliases : new String[] { "MapProducerAliases.xml", "WmsProducerAliases.xml", "TileCacherAliases.xml" })
			write(new File(config, aliases), "<Aliases/>");
		// Both images are 16 x 16 like the base tiles; the tests compare them byte for byte with
		// what the server sends.
		ImageIO.write(image(Color.BLUE), "png", new File(config, "outside.png"));
		ImageIO.write(image(Color.GRAY), "png", new File(config, "loading.png"));
		new File(config, "db").mkdir();
		new GeoMapRenderTest().writeDataset(new File(config, "db/geo"));
		GeoDatabaseTest.writeDataset(new File(config, "db"), "places", false);
		// Dataset units are 1/200000 degree; without fixMaxLevel="0" nothing is drawn at 10 units a pixel.
		final String points = "<GeoMap background=\"255 255 255\" width=\"100\" height=\"100\" geoCenterX=\"0.0025\" geoCenterY=\"0.0025\""
			+ " geoWidth=\"0.005\" lengthUnit=\"deg\"><PointSymbolLayer database=\"db\" dataset=\"places\" className=\"Poi\" color=\"0 0 255\""
			+ " width=\"5\" fixMaxLevel=\"0\"/></GeoMap>";
		// The same GeoMap is used by both the map producer and the tile producer "places". The
		// view is 0.005 degrees over 100 pixels, which is 0.00005 degrees, or 10 dataset units,
		// per pixel; it is centred on 0.0025 degrees, so it spans 0 to 1000 units.
		write(new File(config, "places.xml"), "<MapProducer name=\"places\">" + points + "</MapProducer>");
		// 100 degrees across 100 pixels, centred on 50, gives one degree per pixel over 0 to 100.
		write(new File(config, "world.xml"), "<MapProducer name=\"world\"><GeoMap width=\"100\" height=\"100\" geoCenterX=\"50\""
			+ " geoCenterY=\"50\" geoWidth=\"100\" lengthUnit=\"deg\" background=\"255 255 255\"><PolygonLayer database=\"db\" dataset=\"geo\""
			+ " className=\"Area\" color=\"0 160 0\" fixMaxLevel=\"0\"/></GeoMap></MapProducer>");
		// A view 20 units across 32 pixels, centred on 10, covers 0 to 20. Its tiles are fetched
		// over HTTP from this same server's cacher "layered", using the key.
		write(new File(config, "tiled.xml"), "<MapProducer name=\"tiled\"><GeoMap width=\"32\" height=\"32\" geoCenterX=\"10\" geoCenterY=\"10\""
			+ " geoWidth=\"20\" lengthUnit=\"m\" background=\"255 255 255\"><TiledRasterLayer url=\"http://127.0.0.1:" + server.port + "/prirotor/map2\""
			+ " name=\"layered\" key=\"" + KEY + "\"/></GeoMap></MapProducer>");
		// With cachePath "cache", each cacher stores its tiles under config/cache/<name>. Base
		// renders 16-pixel tiles in 2 x 2 batches; a tile is 10 units at zoom step 0 and 5 units
		// at zoom step 1, with the origin at 0.
		write(new File(config, "MapModule.xml"), "<MapModule cachePath=\"cache\">"
			+ "<MapProducer configuration=\"places.xml\"/><MapProducer configuration=\"world.xml\"/><MapProducer configuration=\"tiled.xml\"/>"
			+ "<TileProducer name=\"places\" originX=\"0\" originY=\"0\" tileWidthPix=\"100\" tileHeightPix=\"100\" nX=\"1\" nY=\"1\" imageFormat=\"png\">"
			+ "<ZoomStep tileWidthGeo=\"0.005\" tileHeightGeo=\"0.005\"/>" + points + "</TileProducer><TileCacher name=\"places\" producer=\"places\"/>"
			+ "<TileProducer name=\"base\" originX=\"0\" originY=\"0\" tileWidthPix=\"16\" tileHeightPix=\"16\" nX=\"2\" nY=\"2\" imageFormat=\"png\">"
			+ "<ZoomStep tileWidthGeo=\"10\" tileHeightGeo=\"10\"/><ZoomStep tileWidthGeo=\"5\" tileHeightGeo=\"5\"/>"
			+ "<GeoMap background=\"0 255 0\"/></TileProducer>"
			+ "<TileCacher name=\"files\" producer=\"base\" defaultImage=\"outside.png\" loadingImage=\"loading.png\">"
			+ "<IncludeRectangle name=\"home\" minX=\"0\" minY=\"0\" maxX=\"40\" maxY=\"40\"/><XYZApi offsetZ=\"0\"/></TileCacher>"
			+ "<TileCacher name=\"derby\" producer=\"base\" repository=\"derby\"/>"
			+ "<TileCacher name=\"seeded\" producer=\"base\"><IncludeRectangle minX=\"0\" minY=\"0\" maxX=\"20\" maxY=\"20\"/>"
			+ "<BackgroundWorker autoStart=\"false\"/></TileCacher><TileCacher name=\"served\" producer=\"green\"/>"
			+ "<TileCacher name=\"layered\" producer=\"base\"/>"
			+ "</MapModule>");
		module = (MapModule2) server.addModule("prirotor.server.mapmodule.MapModule2",
			ConfigBuilder.create("License").set("allowTiling", "true").node).module;
		// The test of the seeded cacher looks up its worker pool through this registry.
		cachers = module.tilingProducers.tileCacher;
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	@Test
	void fileCacheServesTheRenderedTileAgain() throws Exception
	{
		// This is where the file repository keeps tile 1,1 of zoom step 0; overwriting it changes
		// what the next request returns.
		final File tile = new File(config, "cache/files/ZoomStep0/xp1000/yp1000/xp1/Tile_xp1_yp1.png");
		assertRenderedThenCached("files", stored -> Files.write(tile.toPath(), stored));
		// Tiles 0 and 1 on each axis form one 2 x 2 batch, so rendering tile 1,1 also stores tile
		// 0,0.
		assertTrue(new File(tile.getParentFile().getParentFile(), "xp0/Tile_xp0_yp0.png").isFile(), "the whole 2 x 2 batch is stored");
	}

	@Test
	void derbyCacheServesTheRenderedTileAgain() throws Exception
	{
		// Opens the embedded Derby database under the cache folder. Exactly one updated row shows
		// that the first request stored tile 1,1 there.
		assertRenderedThenCached("derby", stored -> {
			try (Connection db = DriverManager.getConnection("jdbc:derby:" + new File(config, "cache/derby").getAbsolutePath());
				PreparedStatement update = db.prepareStatement("UPDATE \"derby0\" SET data = ? WHERE tx = 1 AND ty = 1"))
			{
				update.setBytes(1, stored);
				assertEquals(1, update.executeUpdate());
			}
		});
	}

	/**
	 * The first request renders the tile green; once the stored tile is replaced by a red one, the
	 * next request answers red, and a request If-Modified-Since its time answers 304.
	 */
	private static void assertRenderedThenCached(final String cacher, final Store replace) throws Exception
	{
		final String path = "map2/GetTile?name=" + cacher + "&tx=1&ty=1&zoomStep=0&key=" + KEY;
		final HttpURLConnection first = open(path);
		assertEquals(200, first.getResponseCode());
		final BufferedImage rendered = ImageIO.read(first.getInputStream());
		assertEquals(16, rendered.getWidth());
		// 8,8 is the centre of the 16-pixel tile.
		assertEquals(GREEN, rendered.getRGB(8, 8));

		// The second request can only answer red if it serves the stored tile instead of rendering
		// again.
		replace.put(png(Color.RED));
		final HttpURLConnection second = open(path);
		assertEquals(0xffff0000, ImageIO.read(second.getInputStream()).getRGB(8, 8));

		final HttpURLConnection third = open(path);
		// A conditional request dated with the second reply's Last-Modified value.
		third.setRequestProperty("If-Modified-Since", second.getHeaderField("Last-Modified"));
		assertEquals(304, third.getResponseCode());
	}

	@Test
	void tileOutsideTheIncludeRectangleIsTheDefaultImageAndNotRendered() throws Exception
	{
		// Tile 10 at zoom step 0 spans 100 to 110 units, beyond the include rectangle's maximum of
		// 40.
		final HttpURLConnection c = open("map2/GetTile?name=files&tx=10&ty=1&zoomStep=0&key=" + KEY);
		assertEquals(200, c.getResponseCode());
		assertArrayEquals(Files.readAllBytes(new File(config, "outside.png").toPath()), c.getInputStream().readAllBytes());
		// No folder exists for column 10, so nothing was rendered or stored for it.
		assertFalse(new File(config, "cache/files/ZoomStep0/xp1000/yp1000/xp10").exists());
	}

	@Test
	void slippyPathAndQueryAddressTheSameTile() throws Exception
	{
		// With offsetZ 0, the path's z, x and y map to zoomStep, tx and ty, so the two URLs must
		// return identical bytes. Base defines only zoom steps 0 and 1, so z 2 answers 400.
		final TestServer.Reply slippy = server.get("map2/tiles/files/1/3/2.png?key=" + KEY, null);
		assertEquals(200, slippy.status);
		assertEquals(server.get("map2/GetTile?name=files&tx=3&ty=2&zoomStep=1&key=" + KEY, null).body, slippy.body);
		assertEquals(400, server.get("map2/tiles/files/2/3/2.png?key=" + KEY, null).status, "no zoom step 2");
	}

	@Test
	void gridInfoAndLoadingImage() throws Exception
	{
		// TilesInfo is asked for the producer, with no key; the second zoom step's width is
		// printed as 5.0.
		final String info = server.get("map2/TilesInfo?name=base", null).body;
		assertTrue(info.contains("tileWidthPix=\"16\"") && info.contains("nX=\"2\"") && info.contains("tileWidthGeo=\"5.0\""), info);
		final String grid = server.get("map2/GetTilesInfo?name=files&outputFormat=json&key=" + KEY, null).body;
		assertTrue(grid.contains("tileWidthPix") && grid.contains("carre"), grid);
		// The extents are listed in zoom step order: 10 units, then 5.
		assertTrue(grid.contains("\"zoomStepExtents\":[{\"width\":10.0,\"height\":10.0},{\"width\":5.0,\"height\":5.0}]"), grid);
		// The loading image is fetched without a key and must equal the configured file byte for
		// byte.
		final HttpURLConnection loading = open("map2/GetLoadingImage?name=files");
		assertArrayEquals(Files.readAllBytes(new File(config, "loading.png").toPath()), loading.getInputStream().readAllBytes());
	}

	@Test
	void diagnosticsPagesShowTheCacherAndTheProducerWithTheirLinks() throws Exception
	{
		// In the HTML page, the links' ampersands appear escaped as &amp;.
		final TestServer.Reply page = server.get("map2/tiling/cacher/diagnostics_pages/html/files/index.html?key=" + KEY, null);
		assertEquals(200, page.status);
		assertTrue(page.body.contains("Tile cacher files") && page.body.contains("base (png)") && page.body.contains("home"), page.body);
		assertTrue(page.body.contains("GetTilesInfo?name=files&amp;outputFormat=xml&amp;key=" + KEY), page.body);
		final String producer = server.get("map2/mapproducer/diagnostics_pages/html/world/index.html?key=" + KEY, null).body;
		assertTrue(producer.contains("GetMap?name=world&amp;width=400&amp;height=300&amp;key=" + KEY), producer);
		// An unknown cacher name answers 404 even though no key is given.
		assertEquals(404, server.get("map2/tiling/cacher/diagnostics_pages/html/nothing/index.html", null).status);
	}

	@Test
	void objectsOfChildClustersAreDrawnOnGetMapAndOnATile() throws Exception
	{
		// GetMap at 100 x 100 and tile 0,0 of zoom step 0 (100 pixels over 0.005 degrees) show the
		// same view, so the same pixels are checked on both.
		for (final String path : new String[] { "GetMap?name=places&width=100&height=100", "GetTile?name=places&tx=0&ty=0&zoomStep=0" })
		{
			// A point's pixel is its unit value divided by 10 across, and 100 minus that down,
			// since image y grows downward. So root (100, 200) lands at 10,80, north at 2,10 and
			// east at 75,70. The mask drops alpha before comparing with the symbol's blue.
			final BufferedImage image = ImageIO.read(open("map2/" + path + "&key=" + KEY).getInputStream());
			// x, y 0 to 1000 units: root (100, 200) in the root cluster, north (20, 900) and east (750, 300) in its children
			for (final int[] p : new int[][] { { 10, 80 }, { 2, 10 }, { 75, 70 } })
				assertEquals(0x0000FF, image.getRGB(p[0], p[1]) & 0xFFFFFF, path + " at " + p[0] + ", " + p[1]);
		}
	}

	/**
	 * A tiled raster layer over the cacher "layered": at 20 units across 32 pixels both zoom steps
	 * are fine enough, and the coarser one, zoom step 0 (10 units a tile), is the one asked for.
	 */
	@Test
	void tiledRasterLayerAsksForTheZoomStepThatFitsTheView() throws Exception
	{
		// At 20 units over 32 pixels, the view has 0.625 units a pixel. Zoom step 0 has 10 over 16
		// = 0.625, and zoom step 1 has 5 over 16 = 0.3125.
		final BufferedImage image = ImageIO.read(open("map2/GetMap?name=tiled&width=32&height=32&key=" + KEY).getInputStream());
		assertEquals(GREEN, image.getRGB(16, 16));
		// Only a zoom step 0 folder appears in the layered cache, so zoom step 1 was never
		// requested.
		assertTrue(new File(config, "cache/layered/ZoomStep0").isDirectory());
		assertFalse(new File(config, "cache/layered/ZoomStep1").exists());
	}

	@Test
	void viewThousandsOfKilometresWideDrawsItsObjects() throws Exception
	{
		// 100 degrees, some 11000 km: the scale, about 4E8, times the width is past 2^31.
		final BufferedImage image = ImageIO.read(open("map2/GetMap?name=world&width=100&height=100&key=" + KEY).getInputStream());
		// Pixel 25,75 is 25 degrees east and 100 - 75 = 25 degrees north, inside the park's 10 to
		// 40 degrees.
		assertEquals(0x00A000, image.getRGB(25, 75) & 0xFFFFFF, "park");
	}

	@Test
	void remoteProducerFetchesItsTilesFromTheTilesRoute() throws Exception
	{
		final File remote = new File(config, "remote.xml");
		// The remote cacher's producer is base, reached back over HTTP on this same server.
		write(remote, "<TileCacher name=\"remote\" producer=\"base\" producerUrl=\"http://127.0.0.1:" + server.port + "/prirotor/map2\"/>");
		module.configureService("tilecacher", new MetaServiceRegistry.ServiceUpdate(
			new ServiceConfig("map2", "tilecacher", "remote", remote.getAbsolutePath(), true), true));
		// Tile -1,-1 at zoom step 1 spans -5 to 0 on each axis; negative tiles go through the same
		// route.
		final HttpURLConnection c = open("map2/GetTile?name=remote&tx=-1&ty=-1&zoomStep=1&key=" + KEY);
		assertEquals(200, c.getResponseCode());
		// 0,15 is the bottom-left pixel of the 16-pixel tile.
		assertEquals(GREEN, ImageIO.read(c.getInputStream()).getRGB(0, 15));
		assertTrue(new File(config, "cache/remote/ZoomStep1/xm1000/ym1000/xm2/Tile_xm2_ym2.png").isFile(), "the batch it belongs to");
	}

	/** M7: the Tile Cacher tab of the Configure Aliases window offers a tile cacher service added after it opened. */
	@Test
	void aliasesWindowOffersATileCacherAddedAsAService() throws Exception
	{
		// Takes the first AdminWindow among the module skin's open windows; get() throws if there
		// is none.
		final Window window = module.getSkin().getWindows().stream().filter(w -> w instanceof AdminWindow).findFirst().get();
		final File added = new File(config, "added.xml");
		write(added, "<TileCacher name=\"added\" producer=\"base\"/>");
		// The cacher is added only after the window already exists, so the tab must pick up the
		// new service.
		module.configureService("tilecacher", new MetaServiceRegistry.ServiceUpdate(
			new ServiceConfig("map2", "tilecacher", "added", added.getAbsolutePath(), true), true));
		final TabSheet tabs = UiLookup.find(window, TabSheet.class, null);
		assertEquals("Tile Cacher", tabs.getTab(1).getCaption());
		assertTrue(((ConfigureAliasesPanel) tabs.getTab(1).getComponent()).aliasTree.containsId("added"));
	}

	/** P4: a cacher on a tile producer service renders its tiles again once the service has been restarted. */
	@Test
	void cacherRendersOnARestartedTileProducerService() throws Exception
	{
		// The first request renders tile 0,0, so the producer is running before the restart.
		assertEquals(GREEN, ImageIO.read(open("map2/GetTile?name=served&tx=0&ty=0&zoomStep=0&key=" + KEY).getInputStream()).getRGB(8, 8));
		assertEquals("SERVICE RESTARTED", server.get("server/api/services/restart?service=map2:tileproducer:green", TestServer.API).body.trim());
		// Tile 1,0 has not been requested yet, so it has to be rendered by the restarted producer
		// rather than served from the cache.
		final HttpURLConnection c = open("map2/GetTile?name=served&tx=1&ty=0&zoomStep=0&key=" + KEY);
		assertEquals(200, c.getResponseCode());
		assertEquals(GREEN, ImageIO.read(c.getInputStream()).getRGB(8, 8));
	}

	@Test
	void backgroundWorkerSeedsItsRectangleAndCanBePausedAndResumed() throws Exception
	{
		final LocalTileCacher seeded = cachers.getCacher("seeded");
		final TileWorkerPool pool = seeded.workerPool;
		// The callback the panel is given does nothing.
		final ControlPanel controls = new ControlPanel(pool, () -> {});
		// Pause followed by Restart leaves the pool started but paused, which the next assertion
		// checks.
		UiLookup.find(controls, Button.class, "Pause").click();
		UiLookup.find(controls, Button.class, "Restart").click();
		assertTrue(pool.started && pool.isPaused());
		// Gives the workers 1.5 seconds in which they could have run; the count of tiles done must
		// stay 0.
		Thread.sleep(1500);
		assertEquals(0, pool.buildCoverageReport().computeSize().x, "nothing while paused");

		UiLookup.find(controls, Button.class, "Resume").click();
		// Polls every 100 ms, for up to 20 seconds, until the tiles done (x) reach the total (y).
		final long end = System.currentTimeMillis() + 20000;
		IntVector progress;
		while ((progress = pool.buildCoverageReport().computeSize()).x < progress.y && System.currentTimeMillis() < end)
			Thread.sleep(100);
		// The rectangle 0 to 20 holds 2 x 2 tiles of 10 units at zoom step 0 and 4 x 4 tiles of 5
		// units at zoom step 1.
		assertEquals(20, progress.y, "4 tiles at zoom step 0, 16 at 1");
		assertEquals(20, progress.x);
		// Tile 3,3 at zoom step 1 spans 15 to 20, the last tile inside the rectangle.
		assertNotNull(seeded.tileStore.getTile(new TileCoordinate(3, 3, 1)));
	}

	/**
	 * Lets each cache test replace its stored tile in its own way: as a file or as a Derby row.
	 */
	private interface Store
	{
		void put(byte[] tile) throws Exception;
	}

	/**
	 * Only opens the connection without sending, so callers can set headers before asking for the
	 * response code.
	 */
	private static HttpURLConnection open(final String path) throws Exception
	{
		return (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/prirotor/" + path).openConnection();
	}

	/**
	 * A 16 x 16 opaque image filled with one colour, the same size as the base tiles.
	 */
	private static BufferedImage image(final Color color)
	{
		final BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 16; y++)
				image.setRGB(x, y, color.getRGB());
		return image;
	}

	private static byte[] png(final Color color) throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image(color), "png", out);
		return out.toByteArray();
	}

	private static void write(final File file, final String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
