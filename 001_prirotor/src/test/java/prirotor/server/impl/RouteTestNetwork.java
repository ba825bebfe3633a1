package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import prirotor.ClassObject;
import prirotor.WritableDataObject;

/**
 * A routing scheme over a small road dataset in degrees (route units of 1e-5 degrees near 18 E, 59 N):
 *
 * <pre>
 *   A --1-- B --2-- C      1, 2 Main Street (90 km/h); 2 one-way from C to B for cars
 *   |       |       |      3 North Road, 4 Middle Road, 5 East Road (50 km/h), drawn upward
 *   3       4       5      6, 7 Side Road (30 km/h)
 *   |       |       |      8 Lonely Lane, far from the rest and joined to nothing
 *   D --6-- E --7-- F
 * </pre>
 *
 * The roads are written as a dataset with the project's writers, and the scheme as a RoutingScheme
 * element of the module's RouteModule.xml (routes kept in the folder kept beside config), which the
 * module reads when it starts; the
 * transportation types are "car" (130 km/h) and "walk" (5 km/h, no one-way streets).
 */
final class RouteTestNetwork
{
	/**
	 * D's corner in route units: 18.00000 E and 59.00000 N.
	 */
	static final int X0 = 1800000, Y0 = 5900000;

	private RouteTestNetwork()
	{
	}

	/** A point in the coordinates of the data, "x,y" in degrees, dx and dy route units east and north of D. */
	static String place(final int dx, final int dy)
	{
		// x comes before y, each multiplied by 1e-5. For example, place(1000, 1000) is B.
		return (X0 + dx) * 1e-5 + "," + (Y0 + dy) * 1e-5;
	}

	/** Writes the dataset and the module configuration with the scheme of that name into the folder of module route1. */
	static void install(final File rootDir, final String name) throws IOException
	{
		// The folder name must be route1, the module path used in the URLs of RouteModuleTest.
		final File dir = new File(new File(rootDir, "modules"), "route1");
		new File(dir, "geodata").mkdirs();
		new File(dir, "config").mkdirs();
		writeDataset(new File(new File(dir, "geodata"), "roads"));
		// Both datasets are always written; "city" also holds 16400 fillers.
		writeDataset(new File(new File(dir, "geodata"), "city"), 16400);
		// instanceNo 0 names the sub-folder 000 under routeDirectory, which is taken relative to
		// config.
		Files.write(new File(new File(dir, "config"), "RouteModule.xml").toPath(), ("<RouteModule routeLifetime=\"8\""
				+ " instanceNo=\"0\" logAccess=\"false\" routeDirectory=\"../kept\">" + scheme(name, "roads") + scheme("city", "city")
				+ "</RouteModule>").getBytes(StandardCharsets.UTF_8));
	}

	private static String scheme(final String name, final String dataset)
	{
		// database is taken relative to config. class and every attribute must match the Road
		// class and the column names defined in writeDataset.
		return "<RoutingScheme name=\"" + name + "\" database=\"../geodata\""
				+ " dataset=\"" + dataset + "\" class=\"Road\" coordType=\"1\" nLevels=\"1\" nameAttribute=\"NAME\" idAttribute=\"ID\""
				+ " zStartAttribute=\"Z_START\" zEndAttribute=\"Z_END\" searchRadius=\"200\" qualityVsSpeed=\"4\">"
				+ "<speed attribute=\"SPEED\" default=\"50\"/><dirTravel attribute=\"ONEWAY\"/>"
				+ "<funcClass attribute=\"CLASS\" default=\"5\"/>"
				+ "<TransportationType name=\"car\" maxSpeed=\"130\"/>"
				+ "<TransportationType name=\"walk\" maxSpeed=\"5\" obeyDirTravel=\"false\"/>"
				+ "</RoutingScheme>";
	}

	// ---------------------------------------------------------------- the road dataset in one record

	/** A road from (x1, y1) to (x2, y2) in route units from D; oneWay as ONEWAY: 2 only against its points. */
	private static void addRoad(final WritableDataObject w, final int id, final int x1, final int y1, final int x2,
			final int y2, final String name, final int speed, final int funcClass, final int oneWay)
	{
		// Starts a new record; the fields that follow fill it.
		w.next();
		final WritableDataObject points = w.getWritableSubobject(0);
		points.arrayResize(2);
		points.getWritableArrayValue(0).setInt(X0 + x1);
		// Field 1 of Coord2 is y; the call without an index sets x.
		points.getWritableArrayValue(0).setInt((short) 1, Y0 + y1);
		points.getWritableArrayValue(1).setInt(X0 + x2);
		points.getWritableArrayValue(1).setInt((short) 1, Y0 + y2);
		// Columns: line 0-2, NAME 3-4, then one each.
		w.setString((short) 3, name);
		int column = 5;
		// The order must match the Road fields after NAME: ID (5), Z_START (6), Z_END (7), SPEED
		// (8), ONEWAY (9), CLASS (10). Both z values are 0.
		for (final int v : new int[] { id, 0, 0, speed, oneWay, funcClass })
			w.setInt((short) column++, v);
	}

	/**
	 * Writes a simple dataset with no child clusters: the header, then the root record with the schema, the
	 * coordinate system, the dataset info and the roads.
	 */
	static void writeDataset(final File file) throws IOException
	{
		writeDataset(file, 0);
	}

	/** The dataset with as many more short roads, end to end in rows of a thousand, south-west of D. */
	static void writeDataset(final File file, final int fillers) throws IOException
	{
		final SimpleDatasetWriter schema = new SimpleDatasetWriter();
		final ClassObject coord2 = schema.defineClass("Coord2", "x", "int", "y", "int");
		final ClassObject path = schema.defineClass("Coord2Path", "index", "array", "values", coord2);
		schema.defineClass("Coord2Ring", "index", "array", "values", coord2);
		final ClassObject csEntry = schema.defineClass("CsEntry", "name", "string", "code", "string");
		final ClassObject csList = schema.defineClass("CsList", "index", "array", "values", csEntry);
		final ClassObject cs = schema.defineClass("CoordinateSystem", "cs", csList, "units", csList);
		final ClassObject info = schema.defineClass("DatasetInfoItem", "value", "int");
		final ClassObject road = schema.defineClass("Road", "line", path, "NAME", "string", "ID", "int",
				"Z_START", "int", "Z_END", "int", "SPEED", "int", "ONEWAY", "int", "CLASS", "int");

		// EPSG:4326, as DatasetClassIndex reads it
		final DataObjectRow csRow = new DataObjectRow(cs);
		final WritableDataObject csw = new WritableDataObject(csRow, null);
		csw.next();
		final WritableDataObject csItems = csw.getWritableSubobject(0);
		csItems.arrayResize(1);
		csItems.getWritableArrayValue(0).setString("EPSG");
		// A string takes two columns, like NAME at 3-4, so code starts at column 2.
		csItems.getWritableArrayValue(0).setString((short) 2, "4326");
		final WritableDataObject units = csw.getWritableSubobject(5);
		units.arrayResize(1);
		units.getWritableArrayValue(0).setString("degree");
		// RouteModuleTest reads this code back as the route's length unit.
		units.getWritableArrayValue(0).setString((short) 2, "9122");
		final DataObjectRow infoItems = new DataObjectRow(info);
		final WritableDataObject iw = new WritableDataObject(infoItems, null);
		// min x, max x, min y, max y, unused, factor numerators, factor denominators (1e-5 degrees)
		for (final int v : new int[] { X0 - 10000, X0 + 10000, Y0 - 10000, Y0 + 10000, 0, 1, 1, 100000, 100000 }) {
			iw.next();
			iw.setInt(v);
		}
		final DataObjectRow roads = new DataObjectRow(road);
		final WritableDataObject rw = new WritableDataObject(roads, null);
		addRoad(rw, 1, 0, 1000, 1000, 1000, "Main Street", 90, 2, 0);
		// ONEWAY 2 on a road drawn from B to C allows cars only from C to B.
		addRoad(rw, 2, 1000, 1000, 2000, 1000, "Main Street", 90, 2, 2);
		addRoad(rw, 3, 0, 0, 0, 1000, "North Road", 50, 4, 0);
		addRoad(rw, 4, 1000, 0, 1000, 1000, "Middle Road", 50, 4, 0);
		addRoad(rw, 5, 2000, 0, 2000, 1000, "East Road", 50, 4, 0);
		addRoad(rw, 6, 0, 0, 1000, 0, "Side Road", 30, 4, 0);
		addRoad(rw, 7, 1000, 0, 2000, 0, "Side Road", 30, 4, 0);
		addRoad(rw, 8, 5000, 5000, 6000, 5000, "Lonely Lane", 50, 4, 0);
		for (int k = 0; k < fillers; k++)
			addRoad(rw, 100 + k, -9000 + k % 1000 * 5, -9000 + k / 1000 * 5, -8995 + k % 1000 * 5, -9000 + k / 1000 * 5, "Lane", 50, 4, 0);

		// Order: coordinate system, then dataset info, then roads.
		schema.write(file, csRow, infoItems, roads);
	}
}
