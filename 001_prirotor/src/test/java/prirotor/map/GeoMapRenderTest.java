package prirotor.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.ClassObject;
import prirotor.SharedResources;
import prirotor.WritableDataObject;
import prirotor.misc.XmlConfig;
import prirotor.server.impl.DataObjectRow;
import prirotor.server.impl.GeoDatasetResolver;
import prirotor.server.impl.ImageEncoderFactory;
import prirotor.server.impl.MapRenderer;
import prirotor.server.impl.MapSettings;
import prirotor.server.impl.SimpleDatasetWriter;
import prirotor.server.impl.TypeTable;

/** A map read from its XML draws the layers of a dataset, in order, into an image. */
public class GeoMapRenderTest
{
	@TempDir
	File dir;

	static {
		// Runs once when the class loads, before any test writes or reads a dataset.
		TypeTable.initialize();
	}

	/** Renders the layers over the dataset, one pixel per unit: map (x, y) lands on pixel (x, 100 - y). */
	private BufferedImage render(final String layers) throws Exception
	{
		final File db = new File(dir, "db");
		// The directory is the database db and the file geo is the dataset the layers name in
		// their XML.
		db.mkdir();
		writeDataset(new File(db, "geo"));
		final File file = new File(dir, "map.xml");
		// 100 pixels across geoWidth 100 centred on (50, 50) is one pixel per unit over 0..100;
		// image rows run down, hence y becomes 100 - y. $park refers to the Color resource below.
		Files.write(file.toPath(), ("<GeoMap width=\"100\" height=\"100\" geoCenterX=\"50\" geoCenterY=\"50\""
				+ " geoWidth=\"100\" lengthUnit=\"m\" background=\"255 255 255\">"
				+ "<Resources><Color name=\"park\" value=\"0 160 0\"/></Resources>" + layers
				+ "</GeoMap>").getBytes(StandardCharsets.UTF_8));

		final SharedResources shared = SharedResources.create("test");
		// Shared resources are made per render so each test starts with none held over from
		// another.
		final GeoMap map = new GeoMap(new XmlConfig(file.getAbsolutePath(), "GeoMap"), new MapSettings(),
				new GeoDatasetResolver(), shared);
		try {
			final MapRenderer renderer = new MapRenderer(map);
			// A layer that is not ready shows up here rather than as a wrong pixel further down.
			assertTrue(renderer.allLayersReady());
			// The image goes through the PNG encoder and back, so the encoder's output is what
			// gets checked.
			final byte[] png = ImageEncoderFactory.forFormat("png").encodeToBytes(renderer.render());
			return ImageIO.read(new ByteArrayInputStream(png));
		}
		finally {
			// The map is closed before the shared resources it was built on.
			map.close();
			shared.close(true);
		}
	}

	@Test
	void drawsPolygonAndLineLayersOfADatasetIntoAPng() throws Exception
	{
		final BufferedImage image = render(
				"<PolygonLayer name=\"areas\" database=\"db\" dataset=\"geo\" className=\"Area\" color=\"$park\"/>"
				+ "<LineLayer name=\"roads\" database=\"db\" dataset=\"geo\" className=\"Road\" color=\"200 0 0\" width=\"3\"/>");

		// The colours of "0 160 0", "200 0 0" and the background "255 255 255".
		final int green = 0x00A000, red = 0xC80000, white = 0xFFFFFF;
		// the park, x 10..40 and y 10..40
		assertEquals(green, rgb(image, 25, 65));
		assertEquals(green, rgb(image, 12, 88));
		// the road along y = 25, three pixels wide, drawn over the park and beyond it
		assertEquals(red, rgb(image, 25, 75));
		assertEquals(red, rgb(image, 70, 74));
		assertEquals(red, rgb(image, 70, 76));
		assertEquals(white, rgb(image, 70, 72));
		assertEquals(white, rgb(image, 70, 65));
		assertEquals(white, rgb(image, 45, 50));
	}

	@Test
	void polygonLayerDrawsTheAreasAfterOneWithoutPoints() throws Exception
	{
		// Set before render so writeDataset puts the area without points ahead of the park.
		emptyArea = true;
		final BufferedImage image = render("<PolygonLayer name=\"areas\" database=\"db\" dataset=\"geo\" className=\"Area\" color=\"$park\"/>");
		assertEquals(0x00A000, rgb(image, 25, 65));
	}

	@Test
	void labelsOfTwoLayersTakeDifferentCornersOfTheSamePoint() throws Exception
	{
		// Both label the park at its middle (25, 25), pixel (25, 75); the Hershey layer's higher
		// priority gives it the first corner, north east, and the other label moves north west.
		final BufferedImage image = render(
				"<LabelLayer name=\"names\" database=\"db\" dataset=\"geo\" className=\"Area\" textAttribute=\"name\""
				+ " font=\"SansSerif-BOLD-12\" textColor=\"0 0 0\"/>"
				+ "<HersheyLabelLayer name=\"marks\" font=\"resource:///prirotor/res/futural.jhf\" fontWidth=\"0.8\""
				+ " fontHeight=\"0.8\" database=\"db\" dataset=\"geo\" className=\"Area\" staticText=\"XX\""
				+ " textColor=\"0 0 255\" priority=\"20\"/>");

		// North east of pixel (25, 75) is x above 25 and y below 75; the blue text must be there
		// and not to the west.
		assertTrue(count(image, 0x0000FF, 26, 55, 60, 74) > 10);
		assertEquals(0, count(image, 0x0000FF, 0, 55, 25, 74));
		assertTrue(count(image, 0x000000, 0, 55, 25, 74) > 10);
		// The black label stays north west: nothing east of x 25 or below row 75.
		assertEquals(0, count(image, 0x000000, 26, 55, 99, 99));
		assertEquals(0, count(image, 0x000000, 0, 76, 99, 99));
	}

	/** Pixels of the colour in the box from (x0, y0) to (x1, y1). */
	private static int count(final BufferedImage image, final int rgb, final int x0, final int y0, final int x1, final int y1)
	{
		int n = 0;
		// Both corners are inclusive.
		for (int x = x0; x <= x1; x++)
			for (int y = y0; y <= y1; y++)
				if (rgb(image, x, y) == rgb)
					n++;
		return n;
	}

	private static int rgb(final BufferedImage image, final int x, final int y)
	{
		// Drops the alpha byte so pixels compare against plain RGB values.
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	// ---------------------------------------------------------------- a dataset in one record

	/** Dataset units per map unit. */
	private int unit;
	/** The name of the point class. */
	public String poiName = "Poi";
	/** Writes an area without points before the park. */
	private boolean emptyArea;

	/** Sets the items of an int array. */
	private static void setInts(final WritableDataObject array, final int... values)
	{
		// Resized first so that every index up to values.length - 1 has an item to write.
		array.arrayResize(values.length);
		for (int i = 0; i < values.length; i++)
			array.getWritableArrayValue(i).setInt(values[i]);
	}

	private void addShape(final DataObjectRow table, final String name, final int... xy)
	{
		final WritableDataObject w = new WritableDataObject(table, null);
		// Each call starts a new row of its own.
		w.next();
		final WritableDataObject points = w.getWritableSubobject(0);
		// The coordinates come in x, y pairs; with none the shape has no points, as the emptyArea
		// row has.
		points.arrayResize(xy.length / 2);
		for (int i = 0; i < xy.length; i += 2) {
			final WritableDataObject p = points.getWritableArrayValue(i / 2);
			// The one-argument setInt writes x, the first attribute of Coord2; attribute 1 is y.
			// Both are scaled by unit.
			p.setInt(xy[i] * unit);
			p.setInt((short) 1, xy[i + 1] * unit);
		}
		w.setString((short) 3, name);
	}

	/**
	 * Writes a simple dataset with no child clusters: the header, then the root record with the
	 * schema, the dataset info (bounds 0..100, one unit per dataset unit), a park, a road and a well at (70, 60).
	 */
	public void writeDataset(final File file) throws IOException
	{
		writeDataset(file, false);
	}

	/**
	 * With levels the same map is written with a DatasetInfo row instead: root level 3, a tenth of
	 * a unit per dataset unit on both axes (the coordinates ten times as large) and the Poi class
	 * at most at level 3.
	 */
	public void writeDataset(final File file, final boolean levels) throws IOException
	{
		// With levels one map unit is ten dataset units, so the park's corner (10, 10) is stored
		// as (100, 100).
		unit = levels ? 10 : 1;
		final SimpleDatasetWriter schema = new SimpleDatasetWriter();
		final ClassObject coord2 = schema.defineClass("Coord2", "x", "int", "y", "int");
		final ClassObject path = schema.defineClass("Coord2Path", "index", "array", "values", coord2);
		final ClassObject ring = schema.defineClass("Coord2Ring", "index", "array", "values", coord2);
		// IntList exists only in the levels schema, where DatasetInfo uses it for resolutions and
		// bounds.
		final ClassObject ints = levels ? schema.defineClass("IntList", "index", "array", "values", "int") : null;
		final ClassObject info = !levels ? schema.defineClass("DatasetInfoItem", "value", "int") : schema.defineClass("DatasetInfo", "rootLevel", "short",
				"dimension", "short", "resolutionNumerator", ints, "resolutionDenominator", ints, "longName", "string", "classMaxLevels",
				schema.defineClass("ClassLevelList", "index", "array", "values", schema.defineClass("ClassLevel", "classId", "short", "maxLevel", "byte")),
				"properties", schema.defineClass("PropertyList", "index", "array", "values", schema.defineClass("Property", "name", "string", "value", "string")),
				"bounds", ints);
		final ClassObject area = schema.defineClass("Area", "outline", ring, "name", "string");
		final ClassObject road = schema.defineClass("Road", "line", path, "name", "string");
		final ClassObject poi = schema.defineClass(poiName, "pos", coord2, "name", "string");

		final DataObjectRow infoItems = new DataObjectRow(info);
		final WritableDataObject iw = new WritableDataObject(infoItems, null);
		// min x, max x, min y, max y, unused, factor numerators, factor denominators
		for (final int v : levels ? new int[0] : new int[] { 0, 100, 0, 100, 0, 1, 1, 1, 1 }) {
			iw.next();
			iw.setInt(v);
		}
		if (levels) {
			iw.next();
			iw.setShort(info.getAttributeId("rootLevel"), (short) 3);
			iw.setShort(info.getAttributeId("dimension"), (short) 2);
			setInts(iw.getWritableSubobject(info.getAttributeId("resolutionNumerator")), 1, 1);
			setInts(iw.getWritableSubobject(info.getAttributeId("resolutionDenominator")), 10, 10);
			// The 0..100 map in dataset units, ten times as large.
			setInts(iw.getWritableSubobject(info.getAttributeId("bounds")), 0, 0, 1000, 1000);
			final WritableDataObject max = iw.getWritableSubobject(info.getAttributeId("classMaxLevels"));
			max.arrayResize(1);
			// Limits the Poi class to level 3, the root level set above.
			max.getWritableArrayValue(0).setShort(poi.getId());
			max.getWritableArrayValue(0).setByte((short) 1, (byte) 3);
		}
		final DataObjectRow areas = new DataObjectRow(area);
		if (emptyArea)
			addShape(areas, "Nothing");
		// The ring is closed: the last point repeats the first.
		addShape(areas, "Park", 10, 10, 40, 10, 40, 40, 10, 40, 10, 10);
		final DataObjectRow roads = new DataObjectRow(road);
		// Runs across the full width of the map.
		addShape(roads, "Main Road", 0, 25, 100, 25);
		final DataObjectRow pois = new DataObjectRow(poi);
		final WritableDataObject pw = new WritableDataObject(pois, null);
		pw.next();
		// The well at map (70, 60), scaled like the shapes.
		pw.setInt(70 * unit);
		pw.setInt((short) 1, 60 * unit);
		pw.setString((short) 2, "Well");

		schema.write(file, infoItems, areas, roads, pois);
	}
}
