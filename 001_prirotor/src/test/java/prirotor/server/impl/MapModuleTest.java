/*
 * Runs one TestServer in a temporary home for the whole class and tests the map2 module's HTTP
 * routes and status windows against it. The @BeforeAll step writes everything to disk first: the
 * access module's keys, a Services.xml entry for the producer "red", and one producer file per
 * name under the map2 config. It then adds MapModule2. Every test shares that server and module,
 * so state one test leaves behind stays for the others. The alias test is an example: its aliases
 * are written to MapProducerAliases.xml. Successful maps are fetched through getMap, which decodes
 * the body with ImageIO, while refusals go through server.get so that their status can be read.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vaadin.ui.Window;

import prirotor.map.GeoMapRenderTest;
import prirotor.server.mapmodule.MapModule2;

/**
 * The map module's map producers (default licence) at /prirotor/map2/: "base" (png), "gif" and
 * "jpg", white maps with the example handler's red centre cross, and "plain", the same map
 * without the handler, and "features", a park (x, y 10..40, its name beside its middle) crossed by a
 * road along y = 25 and a well at (70, 60) drawn as a blue square, over a dataset of its own, one
 * pixel per unit. All are keyed.
 */
class MapModuleTest
{
	/**
	 * keys.xml grants this key every name in the start-up list plus "red", so any request that
	 * omits it is answered as a keyed producer's refusal.
	 */
	private static final String KEY = "mapkey";

	@TempDir
	static File home;

	/**
	 * Created in start and closed in stop, so its port and routes serve every test of the class.
	 */
	private static TestServer server;
	/**
	 * Kept only so windowsOpenWithTheirContent can reach the module's skin windows.
	 */
	private static MapModule2 module;

	@BeforeAll
	static void start() throws Exception
	{
		// Each name gets both a Service entry under the key and a producer file from the loop
		// below. The files for "features", "roads", "levels" and "km" are then overwritten with
		// their real configurations before the module reads them.
		final String[] names = { "base", "gif", "jpg", "plain", "features", "roads", "levels", "km" };
		final File access = new File(home, "modules/access/config");
		new File(access, "data").mkdirs();
		write(new File(access, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		// Service ids have the form module:service:name, for example "map2:map:base" for the
		// producer base.
		final StringBuilder keys = new StringBuilder("<Keys><Key key=\"" + KEY + "\" user=\"alice\">");
		for (final String name : names)
			keys.append("<Service id=\"map2:map:").append(name).append("\"/>");
		// "red" is added after the loop because it is a Services.xml producer, not one of the
		// module's own files, yet it still needs the key.
		write(new File(access, "data/keys.xml"), keys.append("<Service id=\"map2:map:red\"/></Key></Keys>").toString());
		new File(home, "config/data").mkdirs();
		// A plain 100 × 80 red map outside the module's config folder. It is served only because
		// Services.xml below names its absolute path and enables it.
		write(new File(home, "red.xml"), "<MapProducer name=\"red\"><GeoMap width=\"100\" height=\"80\" geoWidth=\"1000\" background=\"255 0 0\"/></MapProducer>");
		write(new File(home, "config/data/Services.xml"), "<PriroTorServices><Service module=\"map2\" service=\"map\" name=\"red\" file=\""
			+ new File(home, "red.xml").getAbsolutePath() + "\" enabled=\"true\"/></PriroTorServices>");
		// Built only after the access files and Services.xml exist, so the server finds them when
		// it is created.
		server = new TestServer(home);

		final File config = new File(home, "modules/map2/config");
		config.mkdirs();
		final StringBuilder producers = new StringBuilder("<MapModule>");
		for (final String name : names)
		{
			producers.append("<MapProducer configuration=\"").append(name).append(".xml\"/>");
			// gif and jpg take their own name as the image format and every other name gets png.
			// Only "plain" omits the centre-cross handler, which is what the cross test compares
			// against.
			write(new File(config, name + ".xml"), "<MapProducer name=\"" + name + "\" imageFormat=\"" + (name.matches("gif|jpg") ? name : "png") + "\">"
				+ "<GeoMap width=\"100\" height=\"80\" geoWidth=\"1000\" background=\"255 255 255\"/>"
				+ (name.equals("plain") ? "" : "<ParameterHandler class=\"prirotor.server.mapmodule.example.CenterCrossParameterHandler\" color=\"#FF0000\"/>")
				+ "</MapProducer>");
		}
		// Files.write does not create folders, so db must exist before the dataset and the layers'
		// database="db" can point into it.
		new File(config, "db").mkdir();
		new GeoMapRenderTest().writeDataset(new File(config, "db/geo"));
		// Shared attribute prefix for the four layers, so each differs only in className and its
		// own styling. For example, "Area" is used both for the green polygons and for the name
		// labels.
		final String layer = " database=\"db\" dataset=\"geo\" className=";
		// With geoCenter (50, 50), geoWidth 100 and width 100, a pixel spans one unit and pixel
		// (px, py) shows roughly the point (px, 100 − py). The park at 10..40 therefore fills rows
		// 60..90, and the road along y = 25 falls on row 75.
		write(new File(config, "features.xml"), "<MapProducer name=\"features\"><GeoMap width=\"100\" height=\"100\" geoCenterX=\"50\""
			+ " geoCenterY=\"50\" geoWidth=\"100\" lengthUnit=\"m\" background=\"255 255 255\">"
			+ "<PolygonLayer" + layer + "\"Area\" color=\"0 160 0\"/><LineLayer" + layer + "\"Road\" color=\"200 0 0\" width=\"3\"/>"
			+ "<PointSymbolLayer" + layer + "\"Poi\" color=\"0 0 255\" width=\"5\"/>"
			+ "<LabelLayer" + layer + "\"Area\" textAttribute=\"name\" font=\"SansSerif-BOLD-12\" textColor=\"0 0 0\"/></GeoMap></MapProducer>");
		new GeoMapRenderTest().writeDataset(new File(config, "db/levels"), true);
		// Derived from features.xml by text replacement. "features" becomes the producer name
		// "levels", and every quoted "geo" dataset reference becomes "levels", which is the
		// dataset written just above with the extra flag.
		write(new File(config, "levels.xml"), Files.readString(new File(config, "features.xml").toPath()).replace("features", "levels")
			.replace("\"geo\"", "\"levels\""));
		// Only lengthUnit carries the quoted value "m", so this single replacement turns the map's
		// unit into kilometres while keeping the dataset and layers.
		write(new File(config, "km.xml"), Files.readString(new File(config, "features.xml").toPath()).replace("features", "km")
			.replace("\"m\"", "\"km\""));
		RouteTestNetwork.writeDataset(new File(config, "db/roads"));
		// The roads map is centred on the route network's coordinates and spans 0.03 units across
		// its 100 pixels. It draws only the Road class of db/roads.
		write(new File(config, "roads.xml"), "<MapProducer name=\"roads\"><GeoMap width=\"100\" height=\"100\" geoCenterX=\"18.01\""
			+ " geoCenterY=\"59.005\" geoWidth=\"0.03\" background=\"255 255 255\"><LineLayer database=\"db\" dataset=\"roads\""
			+ " className=\"Road\" color=\"200 0 0\" width=\"3\" fixMaxLevel=\"0\"/></GeoMap></MapProducer>");
		// One MapProducer entry per name, written after every producer file, so the module sees
		// the final contents of the four rewritten files.
		write(new File(config, "MapModule.xml"), producers.append("</MapModule>").toString());
		// All three alias files start empty. The alias test later adds entries through the admin
		// route, and those entries persist in MapProducerAliases.xml.
		for (final String aliases : new String[] { "MapProducerAliases.xml", "WmsProducerAliases.xml", "TileCacherAliases.xml" })
			write(new File(config, aliases), "<Aliases/>");
		// Added last, once the server and every config file exist, with a licence node named
		// "License" built by ConfigBuilder.
		module = (MapModule2) server.addModule(MapModule2.class.getName(), ConfigBuilder.create("License").node).module;
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	@Test
	void getMapAnswersAnImageOfTheRequestedSizeInTheProducersFormat() throws Exception
	{
		for (final String name : new String[] { "base", "gif", "jpg" })
		{
			final BufferedImage image = getMap("name=" + name + "&key=" + KEY + "&width=41&height=31");
			assertEquals(41, image.getWidth(), name);
			assertEquals(31, image.getHeight(), name);
			// Pixel (20, 15) is the centre of a 41 × 31 image, where the cross leaves a gap. Only
			// the blue channel is tested, and only for being above 200, so jpg's lossy colours
			// still pass.
			assertTrue((image.getRGB(20, 15) & 0xff) > 200, name + ": white at the centre");
		}
		// Same request without the key: the keyed producer answers 403.
		assertEquals(403, server.get("map2/GetMap?name=base&width=41&height=31", null).status, "keyed producer without a key");
		// Width left out: the request is refused with 400 rather than drawn at some default width.
		assertEquals(400, server.get("map2/GetMap?name=base&key=" + KEY + "&height=31", null).status);
	}

	/** P4: a map service stopped through the services route is no longer served, and is again once started. */
	@Test
	void mapServiceStoppedAndStartedThroughTheServicesRoute() throws Exception
	{
		final String red = "name=red&key=" + KEY + "&width=41&height=31";
		// The red Services.xml map is pure red at its centre before it is stopped.
		assertEquals(0xFF0000, getMap(red).getRGB(20, 15) & 0xFFFFFF);
		assertEquals("SERVICE STOPPED", server.get("server/api/services/stop?service=map2:map:red", TestServer.API).body.trim());
		// While stopped, the producer is answered as unknown with 400, not as forbidden.
		assertEquals(400, server.get("map2/GetMap?" + red, null).status);
		assertEquals("SERVICE STARTED", server.get("server/api/services/start?service=map2:map:red", TestServer.API).body.trim());
		assertEquals(0xFF0000, getMap(red).getRGB(20, 15) & 0xFFFFFF);
	}

	@Test
	void centreCrossHandlerDrawsItsCross() throws Exception
	{
		// Pixel (17, 15) lies 3 pixels left of the centre (20, 15), on the cross's left arm. With
		// the handler it is red, and on "plain" it stays background white.
		assertEquals(0xFF0000, getMap("name=base&key=" + KEY + "&width=41&height=31").getRGB(17, 15) & 0xFFFFFF);
		assertEquals(0xFFFFFF, getMap("name=plain&key=" + KEY + "&width=41&height=31").getRGB(17, 15) & 0xFFFFFF);
	}

	@Test
	void getMapDrawsTheLayersOfTheDatasetWhereTheyLie() throws Exception
	{
		final BufferedImage image = getMap("name=features&key=" + KEY + "&width=100&height=100");
		// Pixel (12, 88) is the point (12, 12) inside the park. Row 75 holds the road along y =
		// 25. Pixel (71, 41) lies inside the 5-pixel square drawn around the well at (70, 60).
		assertEquals(0x00A000, image.getRGB(12, 88) & 0xFFFFFF, "park");
		assertEquals(0xC80000, image.getRGB(70, 75) & 0xFFFFFF, "road");
		assertEquals(0x0000FF, image.getRGB(71, 41) & 0xFFFFFF, "symbol at the well");
		// Pixel (70, 65) is the point (70, 35): right of the park, 10 rows above the road and away
		// from the well, so nothing covers the background.
		assertEquals(0xFFFFFF, image.getRGB(70, 65) & 0xFFFFFF);
		// The label layer is the only one drawn in black, so black pixels in rows 50..74 show the
		// park's name beside its middle at row 75.
		int black = 0;
		for (int x = 0; x < 100; x++)
			for (int y = 50; y < 75; y++)
				black += (image.getRGB(x, y) & 0xFFFFFF) == 0 ? 1 : 0;
		assertTrue(black > 10, "label above the park's middle");
	}

	/** The features of a dataset with a DatasetInfo row (a tenth of a unit per dataset unit on both axes) lie where they lie. */
	@Test
	void getMapDrawsADatasetWithADatasetInfoRow() throws Exception
	{
		final BufferedImage image = getMap("name=levels&key=" + KEY + "&width=100&height=100");
		// Same pixels as the features map, so the dataset's own unit scaling must bring the
		// features back to the same places.
		assertEquals(0x00A000, image.getRGB(12, 88) & 0xFFFFFF, "park");
		assertEquals(0x0000FF, image.getRGB(71, 41) & 0xFFFFFF, "symbol at the well");
	}

	/** In a map whose unit is the kilometre a pixel still spans one dataset unit: level 0, which the dataset has. */
	@Test
	void getMapInKilometresDrawsTheLevelOfItsDatasetUnits() throws Exception
	{
		assertEquals(0x00A000, getMap("name=km&key=" + KEY + "&width=100&height=100").getRGB(12, 88) & 0xFFFFFF, "park");
	}

	/** A map in degrees (the unit its dataset gives, EPSG 9122) at 1:50 000 spans 1 400 m, about 0.0126 degrees. */
	@Test
	void getMapAtAScaleOverADatasetInDegrees() throws Exception
	{
		// The expected pixels assume the view spans the 1 400 m that 1:50 000 gives over 100
		// pixels, not the producer's default 0.03 units.
		final BufferedImage image = getMap("name=roads&key=" + KEY + "&width=100&height=100&scale=50000");
		assertEquals(0xC80000, image.getRGB(50, 30) & 0xFFFFFF, "Middle Road");
		assertEquals(0xC80000, image.getRGB(30, 10) & 0xFFFFFF, "Main Street");
	}

	@Test
	void windowsOpenWithTheirContent()
	{
		final StringBuilder names = new StringBuilder();
		// Windows that show status are refreshed so that building their content is exercised. The
		// assertion fixes both the names and their order.
		for (final Window window : module.getSkin().getWindows())
		{
			names.append(window.getName()).append(' ');
			if (window instanceof MapModuleStatusWindow)
				((MapModuleStatusWindow) window).refresh();
			if (window instanceof DiagnosticsPagesWindow)
				((DiagnosticsPagesWindow) window).refresh();
		}
		assertEquals("module_status configure_aliases background_worker background_workers diagnostics_pages ", names.toString());
	}

	@Test
	void getMapInfoDescribesTheProducer() throws Exception
	{
		final TestServer.Reply reply = server.get("map2/GetMapInfo?name=base&key=" + KEY, null);
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("<mapInfo") && reply.body.contains("<name>base</name>"), reply.body);
		// Without the key, the reply names ACCESS_DENIED in its body.
		assertTrue(server.get("map2/GetMapInfo?name=base", null).body.contains("ACCESS_DENIED"), "keyed producer without a key");
	}

	@Test
	void mapPageShowsTheMapWithMoveLinks() throws Exception
	{
		final TestServer.Reply reply = server.get("map2/MapPage?name=base&key=" + KEY + "&width=200&height=100", null);
		assertEquals(200, reply.status, reply.body);
		// The page's image source repeats the query with each & escaped as &amp; in the HTML.
		assertTrue(reply.body.contains("src=\"GetMap?name=base&amp;key=" + KEY + "&amp;width=200&amp;height=100"), reply.body);
		assertTrue(reply.body.contains(">Zoom in</a>"), reply.body);
	}

	/** M3: at 1:5 000 000 and 600 pixels (past 2^31 as an int product) East moves half a view east. */
	@Test
	void mapPageMovesHalfAWideViewEast() throws Exception
	{
		// 600 × 5 000 000 = 3 000 000 000, above 2^31 − 1, so an int product of width and scale
		// would overflow.
		final String body = server.get("map2/MapPage?name=base&key=" + KEY + "&width=600&height=400&scale=5000000", null).body;
		// Captures the x of the East link, which keeps y at 0.0 and the scale unchanged.
		final Matcher east = Pattern.compile("x=([^&]+)&amp;y=0.0&amp;scale=5000000\">East</a>").matcher(body);
		assertTrue(east.find(), body);
		// 420 000 equals 300 pixels × 0.28 mm × 5 000 000, that is, half the 600-pixel width at
		// this scale. The delta of 1 allows for rounding.
		assertEquals(420000, Double.parseDouble(east.group(1)), 1);
	}

	/** M3: Zoom out of a world view (1:1 500 000 000, past 2^30) doubles the scale instead of wrapping to 1:1. */
	@Test
	void mapPageZoomsOutOfAWorldView() throws Exception
	{
		final String body = server.get("map2/MapPage?name=base&key=" + KEY + "&scale=1500000000", null).body;
		// Doubling 1 500 000 000 gives 3 000 000 000, which does not fit an int, so the link must
		// carry the full value.
		assertTrue(body.contains("&amp;scale=3000000000\">Zoom out</a>"), body);
	}

	@Test
	void diagnosticsPageShowsTheProducer() throws Exception
	{
		final TestServer.Reply reply = server.get("map2/mapproducer/diagnostics_pages/html/base/index.html?key=" + KEY, null);
		assertEquals(200, reply.status, reply.body);
		assertTrue(reply.body.contains("Map producer base"), reply.body);
		// An unknown producer name gets 404 from the diagnostics pages rather than an empty page.
		assertEquals(404, server.get("map2/mapproducer/diagnostics_pages/html/nothing/index.html", null).status);
	}

	@Test
	void aliasAddedByTheAdminServletServesGetMap() throws Exception
	{
		// The admin route adds partner as an alias of base. The request that follows has no key,
		// yet an image of the asked width comes back.
		assertEquals(200, server.get("admin/map2/mapAliases?command=add&alias=partner&aliasFor=base", TestServer.ADMIN).status);
		assertEquals(41, getMap("name=partner&width=41&height=31").getWidth());
		// An alias whose expire date has already passed is still accepted by the admin route, but
		// GetMap refuses it with 400.
		assertEquals(200, server.get("admin/map2/mapAliases?command=add&alias=old&aliasFor=base&expire=2001-01-01", TestServer.ADMIN).status);
		assertEquals(400, server.get("map2/GetMap?name=old&width=41&height=31", null).status);
		// The added alias is written through to the alias file on disk.
		assertTrue(Files.readString(new File(home, "modules/map2/config/MapProducerAliases.xml").toPath()).contains("partner"));
	}

	private static BufferedImage getMap(final String query) throws Exception
	{
		// HttpURLConnection.getInputStream throws on an error status, so this helper is used only
		// where an image is expected, and refusals are read through server.get.
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/prirotor/map2/GetMap?" + query).openConnection();
		final byte[] body;
		try (InputStream in = c.getInputStream())
		{
			body = in.readAllBytes();
		}
		// ImageIO.read returns null when no reader accepts the bytes. The assertion then shows the
		// body as text, for example an error message.
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
		assertNotNull(image, new String(body, StandardCharsets.UTF_8));
		return image;
	}

	private static void write(final File file, final String text) throws Exception
	{
		// Files.write creates or replaces the file but not its folders, which is why start calls
		// mkdirs before each write.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
