/*
 * Starts one test server in a temporary home, configures an access key and a map2 module with
 * three WMS producers ("base", "world" and "globe"), then checks that WMS over HTTP. start()
 * writes every config file; the server is built before the map2 files because world.xml needs its
 * port, and the module is added only after all its files exist. All tests share the static server
 * and KEY. GetMap replies are decoded as images, while GetCapabilities and error replies are
 * parsed as namespace-aware XML.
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
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import prirotor.map.GeoMapRenderTest;

/**
 * The map module's WMS (licence allowWms="true") at /prirotor/map2/WMS, over two producers from
 * MapModule.xml: "base", whose map only has the example handler's red centre cross, and "world",
 * whose two WMS layers draw "base" from this server over loopback.
 */
class WmsServletTest
{
	/**
	 * Granted the services map2:wms:base, world and globe in keys.xml; every request sends it as
	 * the key parameter.
	 */
	private static final String KEY = "wmskey";

	@TempDir
	static File home;

	private static TestServer server;

	@BeforeAll
	static void start() throws Exception
	{
		final File access = new File(home, "modules/access/config");
		new File(access, "data").mkdirs();
		write(new File(access, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		write(new File(access, "data/keys.xml"), "<Keys><Key key=\"" + KEY + "\" user=\"alice\">"
			+ "<Service id=\"map2:wms:base\"/><Service id=\"map2:wms:world\"/><Service id=\"map2:wms:globe\"/></Key></Keys>");
		// Created before the map2 config is written, because baseUrl below needs server.port.
		server = new TestServer(home);

		final File config = new File(home, "modules/map2/config");
		config.mkdirs();
		write(new File(config, "MapModule.xml"), "<MapModule maxImageSide=\"1000\">"
			+ "<WmsProducer configuration=\"base.xml\"/><WmsProducer configuration=\"world.xml\"/><WmsProducer configuration=\"globe.xml\"/></MapModule>");
		// Each alias file is written as an empty Aliases element.
		for (final String aliases : new String[] { "MapProducerAliases.xml", "WmsProducerAliases.xml", "TileCacherAliases.xml" })
		{
			write(new File(config, aliases), "<Aliases/>");
		}
		write(new File(config, "base.xml"), "<WmsProducer name=\"base\"><GeoMap crs=\"EPSG:4326\"/>"
			+ "<ParameterHandler class=\"prirotor.server.mapmodule.example.CenterCrossParameterHandler\" color=\"#ff0000\"/>"
			+ "</WmsProducer>");
		// The &amp; is there because the URL goes inside an XML attribute, where the parser reads
		// it back as a plain &.
		final String baseUrl = "http://127.0.0.1:" + server.port + "/prirotor/map2/WMS?NAME=base&amp;key=" + KEY;
		// The two Projection bounds are what the capabilities test reads; 1.3.0 gives EPSG:4326
		// latitude first, so its minx becomes 55.
		write(new File(config, "world.xml"), "<WmsProducer name=\"world\"><GeoMap crs=\"EPSG:4326\">"
			+ "<WmsLayer name=\"roads\" url=\"" + baseUrl + "\" layers=\"_All_\" crs=\"EPSG:4326\" transparent=\"TRUE\"/>"
			+ "<WmsLayer name=\"rivers\" url=\"" + baseUrl + "\" layers=\"_All_\" crs=\"EPSG:4326\" transparent=\"TRUE\"/>"
			+ "</GeoMap>"
			+ "<Projection crs=\"EPSG:4326\" minX=\"5\" minY=\"55\" maxX=\"25\" maxY=\"70\"/>"
			+ "<Projection crs=\"EPSG:3857\" minX=\"556597\" minY=\"7361866\" maxX=\"2782987\" maxY=\"11068716\"/>"
			+ "</WmsProducer>");
		new File(config, "db").mkdir();
		// Fills db/geo, which globe's PolygonLayer reads through database "db" and dataset "geo".
		new GeoMapRenderTest().writeDataset(new File(config, "db/geo"));
		write(new File(config, "globe.xml"), "<WmsProducer name=\"globe\"><GeoMap crs=\"EPSG:4326\" lengthUnit=\"deg\" background=\"255 255 255\">"
			+ "<PolygonLayer database=\"db\" dataset=\"geo\" className=\"Area\" color=\"0 160 0\" fixMaxLevel=\"0\"/></GeoMap></WmsProducer>");
		// The licence node sets allowWms to true.
		server.addModule("prirotor.server.mapmodule.MapModule2", ConfigBuilder.create("License").set("allowWms", "true").node);
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	@Test
	void capabilitiesOfEachVersionNameTheLayersAndSystems() throws Exception
	{
		// Each row holds a version, the root element's expected local name, and the element that
		// names the reference systems (SRS before 1.3.0, CRS in 1.3.0).
		final String[][] versions = { { "1.1.0", "WMT_MS_Capabilities", "SRS" }, { "1.1.1", "WMT_MS_Capabilities", "SRS" },
			{ "1.3.0", "WMS_Capabilities", "CRS" } };
		for (final String[] v : versions)
		{
			final TestServer.Reply reply = server.get("map2/WMS?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=" + v[0] + "&NAME=world&key=" + KEY, null);
			assertEquals(200, reply.status, reply.body);
			final Document doc = parse(reply.body);
			assertEquals(v[1], doc.getDocumentElement().getLocalName());
			assertEquals(v[0], doc.getDocumentElement().getAttribute("version"));
			// Entries 1 and 2 are world's two layers in the order declared; entry 0 is skipped.
			assertEquals(List.of("roads", "rivers"), texts(doc, "Name").subList(1, 3));
			assertEquals(List.of("EPSG:4326", "EPSG:3857"), texts(doc, v[2]));
		}
		// 1.3.0 gives EPSG:4326 bounds latitude first
		final Document doc = parse(server.get("map2/WMS?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.3.0&NAME=world&key=" + KEY, null).body);
		assertEquals("55", ((org.w3c.dom.Element) doc.getElementsByTagNameNS("*", "BoundingBox").item(0)).getAttribute("minx"));
	}

	@Test
	void getMapDrawsTheMapAtTheRequestedSize() throws Exception
	{
		// The BBOX is in 1.3.0 latitude-first order, so it covers lon 5 to 25 and lat 55 to 70.
		// The image centre is (32, 24), and the test expects opaque red two pixels right of it.
		final BufferedImage image = getMap("NAME=base&VERSION=1.3.0&LAYERS=_All_&CRS=EPSG:4326&BBOX=55,5,70,25&WIDTH=64&HEIGHT=48&FORMAT=image/png&TRANSPARENT=TRUE");
		assertEquals(64, image.getWidth());
		assertEquals(48, image.getHeight());
		assertEquals(0xffff0000, image.getRGB(32 + 2, 24));
		assertEquals(0, image.getRGB(0, 0) >>> 24, "transparent background");
	}

	/** A park 10 to 40 degrees on a side on a world map 64 pixels wide: a scale of some 2.2E9, past an int. */
	@Test
	void getMapOfTheWholeWorldInDegreesDrawsItsObjects() throws Exception
	{
		final BufferedImage image = getMap("NAME=globe&VERSION=1.1.1&LAYERS=_All_&SRS=EPSG:4326&BBOX=-180,-90,180,90&WIDTH=64&HEIGHT=32&FORMAT=image/png");
		// Pixel centre (36.5, 11.5) on 360 by 180 degrees over 64 by 32 pixels maps to about 25.3
		// E and 25.3 N, where the test expects the polygon's green 0,160,0.
		assertEquals(0x00A000, image.getRGB(36, 11) & 0xFFFFFF);
	}

	@Test
	void wmsLayerDrawsFromThisWmsOverLoopback() throws Exception
	{
		// BGCOLOR is white and roads is transparent, so the corner stays opaque white while only
		// base's cross is drawn.
		final BufferedImage image = getMap("NAME=world&VERSION=1.1.1&LAYERS=roads&SRS=EPSG:4326&BBOX=5,55,25,70&WIDTH=64&HEIGHT=48&FORMAT=png&BGCOLOR=0xFFFFFF");
		int red = 0;
		for (int x = 32 - 4; x <= 32 + 4; x++)
		{
			for (int y = 24 - 4; y <= 24 + 4; y++)
			{
				final int rgb = image.getRGB(x, y);
				// A pixel counts as red when its red channel is above 200 and its green channel is
				// below 100, checked over a 9 by 9 window instead of one exact pixel.
				red += ((rgb >> 16) & 0xff) > 200 && ((rgb >> 8) & 0xff) < 100 ? 1 : 0;
			}
		}
		assertTrue(red > 0, "the cross of base at the centre");
		assertEquals(0xffffffff, image.getRGB(0, 0));
	}

	/** A view of a fraction of a degree: the layer asks for that view and draws the answer over the whole image. */
	@Test
	void wmsLayerDrawsAViewSmallerThanAGeoUnit() throws Exception
	{
		// The view is 0.4 by 0.3 degrees.
		final BufferedImage image = getMap("NAME=world&VERSION=1.1.1&LAYERS=roads&SRS=EPSG:4326&BBOX=5.2,55.2,5.6,55.5&WIDTH=64&HEIGHT=48&FORMAT=png&BGCOLOR=0xFFFFFF");
		assertEquals(0xffff0000, image.getRGB(32 + 2, 24), "the cross of base at the centre");
	}

	@Test
	void badRequestsAnswerAServiceExceptionReport() throws Exception
	{
		final String map = "map2/WMS?NAME=world&key=" + KEY + "&REQUEST=GetMap&VERSION=1.3.0&FORMAT=image/png&";
		// The cases are an undeclared layer, a width of 1001 (one past maxImageSide 1000), and an
		// unsupported CRS.
		final String[][] cases = {
			{ "LAYERS=lakes&CRS=EPSG:4326&BBOX=55,5,70,25&WIDTH=64&HEIGHT=48", "Unknown layer lakes" },
			{ "LAYERS=roads&CRS=EPSG:4326&BBOX=55,5,70,25&WIDTH=1001&HEIGHT=48", "Too large" },
			{ "LAYERS=roads&CRS=EPSG:1&BBOX=55,5,70,25&WIDTH=64&HEIGHT=48", "CRS is not supported" },
		};
		for (final String[] c : cases)
		{
			final Document doc = parse(server.get(map + c[0], null).body);
			assertEquals("ServiceExceptionReport", doc.getDocumentElement().getNodeName());
			final String text = doc.getElementsByTagName("ServiceException").item(0).getTextContent();
			assertTrue(text.contains(c[1]), text);
		}
		// A request with an unsupported format and no BBOX must report the code attribute
		// InvalidFormat.
		final Document doc = parse(server.get("map2/WMS?NAME=world&key=" + KEY + "&REQUEST=GetMap&VERSION=1.1.1&LAYERS=roads&FORMAT=image/tiff", null).body);
		assertEquals("InvalidFormat", doc.getElementsByTagName("ServiceException").item(0).getAttributes().getNamedItem("code").getNodeValue());
	}

	private static BufferedImage getMap(final String query) throws Exception
	{
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/prirotor/map2/WMS?REQUEST=GetMap&key=" + KEY + "&" + query).openConnection();
		final byte[] body;
		// getInputStream throws on an HTTP error status, so a failed request fails the test there.
		try (InputStream in = c.getInputStream())
		{
			body = in.readAllBytes();
		}
		// ImageIO.read returns null for a body that is not an image, and the assertion then shows
		// that body as text.
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
		assertNotNull(image, new String(body, StandardCharsets.UTF_8));
		return image;
	}

	private static Document parse(final String xml) throws Exception
	{
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed so that getLocalName and getElementsByTagNameNS("*", ...) match elements inside
		// the 1.3.0 capabilities namespace.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static List<String> texts(final Document doc, final String element)
	{
		final List<String> texts = new ArrayList<>();
		// Collects the text of matching elements in document order, at any depth, in any
		// namespace.
		final NodeList nodes = doc.getElementsByTagNameNS("*", element);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			texts.add(nodes.item(i).getTextContent());
		}
		return texts;
	}

	private static void write(final File file, final String text) throws Exception
	{
		// Creates or truncates the file; its parent directory must already exist, which is why
		// start() calls mkdirs first.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
