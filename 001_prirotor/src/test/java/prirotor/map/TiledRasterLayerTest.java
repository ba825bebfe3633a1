package prirotor.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import prirotor.SharedResources;
import prirotor.misc.XmlConfig;
import prirotor.server.impl.GeoDatasetResolver;
import prirotor.server.impl.MapRenderer;
import prirotor.server.impl.MapSettings;

/**
 * A map with a TiledRasterLayer draws the tiles of a loopback tile server into its image. The grid
 * has its origin at 0, 0 and 50-pixel tiles, 50 units wide on the finest level and 100 on the
 * next; the map is 100 pixels square, so at 100 units across it shows the four finest tiles.
 */
class TiledRasterLayerTest
{
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00, GREY = 0x808080;

	@TempDir
	File dir;

	private HttpServer http;
	private String base;
	/** The paths and queries of the tile requests, in order. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private SharedResources shared;

	@BeforeEach
	void start() throws Exception
	{
		// Port 0 takes any free port; base is built from the port actually bound.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		// a tile cacher's routes, the grid in the XML form of GetTilesInfo
		http.createContext("/map2/GetTilesInfo", ex -> send(ex, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<tilesInfo><originX>0.0</originX><originY>0.0</originY><tileWidthPix>50</tileWidthPix>"
				+ "<tileHeightPix>50</tileHeightPix><nominalToMeter>1.0</nominalToMeter><projection>carre</projection>"
				+ "<zoomStepExtents><zoomStepExtent><width>50.0</width><height>50.0</height></zoomStepExtent>"
				+ "<zoomStepExtent><width>100.0</width><height>100.0</height></zoomStepExtent></zoomStepExtents>"
				+ "</tilesInfo>").getBytes(StandardCharsets.UTF_8)));
		http.createContext("/map2/GetTile", ex -> {
			// find, not matches, because the query also carries name= and other parameters; tx and
			// ty may be negative.
			final Matcher m = Pattern.compile("tx=(-?\\d+)&ty=(-?\\d+)&zoomStep=(\\d+)").matcher(ex.getRequestURI().getQuery());
			m.find();
			tile(ex, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
		});
		// a TMS tile map whose tile sets are listed coarsest first, as TMS orders them
		http.createContext("/tms/map.xml", ex -> send(ex, "text/xml", ("<TileMap version=\"1.0.0\"><SRS>EPSG:3857</SRS>"
				+ "<BoundingBox minx=\"0\" miny=\"0\" maxx=\"100\" maxy=\"100\"/><Origin x=\"0\" y=\"0\"/>"
				+ "<TileFormat width=\"50\" height=\"50\" mime-type=\"image/png\" extension=\"png\"/><TileSets profile=\"local\">"
				+ "<TileSet href=\"" + base + "/tms/1\" units-per-pixel=\"2\" order=\"0\"/>"
				+ "<TileSet href=\"" + base + "/tms/0\" units-per-pixel=\"1\" order=\"1\"/>"
				+ "</TileSets></TileMap>").getBytes(StandardCharsets.UTF_8)));
		http.createContext("/tms/", ex -> {
			// The first number in the path is the level, then x and y.
			final Matcher m = Pattern.compile("/tms/(\\d)/(\\d+)/(\\d+)\\.png").matcher(ex.getRequestURI().getPath());
			m.matches();
			tile(ex, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(1)));
		});
		http.start();
	}

	@AfterEach
	void stop()
	{
		http.stop(0);
		if (shared != null) {
			shared.close(true);
		}
	}

	/**
	 * Level 0 tile (tx, ty) is red, green, blue or yellow by quadrant, level 1 tiles are grey; the
	 * tile cacher has no tile (1, 1) of level 0.
	 */
	private void tile(final HttpExchange ex, final int tx, final int ty, final int level) throws IOException
	{
		final String uri = ex.getRequestURI().toString();
		requests.add(uri);
		// Only the tile cacher route misses this tile; the TMS route serves it yellow.
		if (level == 0 && tx == 1 && ty == 1 && uri.startsWith("/map2")) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		final BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		final Graphics g = image.getGraphics();
		// Index is floorMod(tx, 2) + 2 * floorMod(ty, 2): (0, 0) red, (1, 0) green, (0, 1) blue,
		// (1, 1) yellow. floorMod keeps negative tiles within 0..3.
		g.setColor(new Color(level > 0 ? GREY : new int[] { RED, GREEN, BLUE, YELLOW }[Math.floorMod(tx, 2) + 2 * Math.floorMod(ty, 2)]));
		g.fillRect(0, 0, 50, 50);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, "image/png", png.toByteArray());
	}

	private static void send(final HttpExchange ex, final String type, final byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		// The length is exact; the 404 above uses -1 for no body.
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private GeoMap map(final String layer) throws Exception
	{
		final File file = new File(dir, "map.xml");
		Files.write(file.toPath(), ("<GeoMap width=\"100\" height=\"100\" geoCenterX=\"50\" geoCenterY=\"50\""
				+ " geoWidth=\"100\" lengthUnit=\"m\" background=\"255 255 255\">" + layer + "</GeoMap>")
				.getBytes(StandardCharsets.UTF_8));
		// Kept in a field so stop closes it even when an assertion fails.
		shared = SharedResources.create("test");
		return new GeoMap(new XmlConfig(file.getAbsolutePath(), "GeoMap"), new MapSettings(), new GeoDatasetResolver(), shared);
	}

	private static int rgb(final BufferedImage image, final int x, final int y)
	{
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	void drawsTheTilesOfATileCacherAndFallsBackOnACoarserTile() throws Exception
	{
		final GeoMap map = map("<TiledRasterLayer name=\"roads\" url=\"" + base + "/map2\"/>");
		try {
			final MapRenderer renderer = new MapRenderer(map);
			// 200 units across: the coarser level, all grey
			map.setGeoCenter(100, 0);
			map.setGeoSize(200, 200);
			BufferedImage image = renderer.render();
			assertEquals(GREY, rgb(image, 75, 25));
			assertEquals(GREY, rgb(image, 25, 75));
			requests.forEach(r -> assertTrue(r.startsWith("/map2/GetTile?name=roads&") && r.endsWith("&zoomStep=1"), r));
			requests.clear();

			// 100 units across: the four finest tiles, (1, 1) missing and stood in for by the grey one
			map.setGeoCenter(50, 50);
			map.setGeoSize(100, 100);
			image = renderer.render();
			// Pixel (25, 75) is map (25, 25), tile (0, 0); (75, 75) is tile (1, 0); (25, 25) is
			// tile (0, 1); (75, 25) is tile (1, 1).
			assertEquals(RED, rgb(image, 25, 75));
			assertEquals(GREEN, rgb(image, 75, 75));
			assertEquals(BLUE, rgb(image, 25, 25));
			assertEquals(GREY, rgb(image, 75, 25));
			// No level 1 request follows the clear, so the grey for tile (1, 1) comes from the
			// coarser tile fetched by the first render.
			requests.forEach(r -> assertTrue(r.endsWith("&zoomStep=0"), r));
		}
		finally {
			map.close();
		}
	}

	@Test
	void drawsTheTileSetOfATmsTileMapThatFitsTheScale() throws Exception
	{
		final GeoMap map = map("<TiledRasterLayer name=\"tms\"><TileMapResource url=\"" + base + "/tms/map.xml\"/></TiledRasterLayer>");
		try {
			final MapRenderer renderer = new MapRenderer(map);
			// 200 units across: the coarser set, only within the bounding box 0..100
			map.setGeoCenter(100, 0);
			map.setGeoSize(200, 200);
			BufferedImage image = renderer.render();
			// Pixel (25, 25) is map (50, 50), inside the bounding box; (75, 75) is map (150, -50),
			// outside it, so the background shows.
			assertEquals(GREY, rgb(image, 25, 25));
			assertEquals(0xFFFFFF, rgb(image, 75, 75));
			requests.forEach(r -> assertTrue(r.startsWith("/tms/1/"), r));
			requests.clear();

			map.setGeoCenter(50, 50);
			map.setGeoSize(100, 100);
			image = renderer.render();
			assertEquals(RED, rgb(image, 25, 75));
			assertEquals(GREEN, rgb(image, 75, 75));
			assertEquals(BLUE, rgb(image, 25, 25));
			// Unlike the tile cacher, the TMS route has tile (1, 1).
			assertEquals(YELLOW, rgb(image, 75, 25));
			requests.forEach(r -> assertTrue(r.startsWith("/tms/0/"), r));
		}
		finally {
			map.close();
		}
	}
}
