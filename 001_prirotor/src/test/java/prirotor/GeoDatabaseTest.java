package prirotor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.server.impl.BitReader;
import prirotor.server.impl.BitStreamWriter;
import prirotor.server.impl.ByteCursor;
import prirotor.server.impl.DataObjectRow;
import prirotor.server.impl.DataTable;
import prirotor.server.impl.DynamicCallback;
import prirotor.server.impl.ServerUtil;
import prirotor.server.impl.SimpleDatasetWriter;
import prirotor.server.impl.TableCompressor;
import prirotor.server.impl.TypeTable;

/**
 * Writes a small simple dataset with the project's writers (tables filled through
 * WritableDataObject, records through ServerUtil.buildClassIndex/writeBits/writeBitStream) into a
 * database folder and reads it back through GeoDatabase with the local loader: points with
 * attributes in the root and in two child clusters, a line and a polygon.
 */
public class GeoDatabaseTest
{
	@TempDir
	File db;

	/** With stops, a class of bus stops named by short strings, one stop in the west child. */
	private boolean stops;

	/** The records of the dataset written last, by position, and the whole file. */
	private final Map<Integer, byte[]> records = new HashMap<>();
	private byte[] file;

	static {
		// Runs once before any test; the writers and readers look types up in TypeTable.
		TypeTable.initialize();
	}

	@Test
	void readsPointsLinesPolygonsAndChildClusters() throws Exception
	{
		writeDataset("places", false);
		// A file that is not a dataset is left out, so nDatasets stays 1.
		Files.write(new File(db, "notes.txt").toPath(), "not a dataset".getBytes());

		GeoDatabase database = GeoDatabase.create(db.getPath(), null);
		try {
			assertEquals(1, database.nDatasets());
			assertEquals("places", database.getDatasetName(0));
			GeoDataset dataset = database.getDataset("places");
			assertEquals(3, dataset.nClasses());
			int[] min = {0, 0};
			// West, at x -70000, lies outside this window and is still expected among the points.
			int[] max = {1000, 1000};

			// Points: two in the root, one in each child cluster
			Map<String, int[]> points = new TreeMap<>();
			Map<String, Long> ids = new TreeMap<>();
			GeoIterator it = dataset.getIterator("Poi", min, max, 0);
			GeoObject o = it.createGeoObject();
			// The rank column is looked up by name. Other reads use fixed column numbers that
			// match addPoi and addShape: name 2, road name 3.
			short rank = dataset.classObjectByName("Poi").getAttributeId("rank");
			while (it.next(o)) {
				int[] p = new int[2];
				o.pointGeometry(p);
				String name = o.getSubobject("name").getString();
				points.put(name, new int[] {p[0], p[1], o.getInt(rank)});
				ids.put(name, o.getId());
			}
			assertEquals("[east, north, root, west]", points.keySet().toString());
			assertArrayEquals(new int[] {100, 200, 1}, points.get("root"));
			// Negative coordinates and ranks, and 2000000000 below, must come back unchanged.
			assertArrayEquals(new int[] {-70000, 5, -3}, points.get("west"));
			assertArrayEquals(new int[] {750, 300, 2000000000}, points.get("east"));

			// An object of a child cluster found again by its id
			GeoObject byId = dataset.getObject(dataset.getClassId("Poi"), ids.get("east"));
			assertEquals("east", byId.getString(dataset.classObjectByName("Poi").getAttributeId("name")));

			// The line and the polygon
			it = dataset.getIterator("Road", min, max, 0);
			o = it.createGeoObject();
			assertTrue(it.next(o));
			PointArray line = new PointArray();
			o.lineGeometry(line);
			assertEquals("[0, 0, 400, 10, 900, 990]", coords(line));
			assertEquals("High Street", o.getString((short) 3));

			it = dataset.getIterator("Area", min, max, 0);
			o = it.createGeoObject();
			assertTrue(it.next(o));
			PointArray ring = new PointArray();
			IntArray parts = new IntArray();
			o.complexGeometry(ring, parts);
			// The ring repeats its first point, and parts gives one part of 4 points.
			assertEquals("[10, 10, 90, 10, 90, 90, 10, 10]", coords(ring));
			assertEquals(1, parts.size());
			assertEquals(4, parts.get(0));
		}
		finally {
			database.close();
		}
	}

	/** A short string of an object in a child cluster is an entry of the dataset's string table, in the root. */
	@Test
	void readsShortStringsOfChildClusters() throws Exception
	{
		// Set before writeDataset, which adds the string table and the Stop class only when this
		// is true.
		stops = true;
		writeDataset("places", false);
		GeoDatabase database = GeoDatabase.create(db.getPath(), null);
		try {
			GeoIterator it = database.getDataset("places").getIterator("Stop", new int[] {-100000, -100}, new int[] {1000, 1000}, 0);
			GeoObject o = it.createGeoObject();
			assertTrue(it.next(o));
			// The row holds 2 and the table holds Market then Harbour; the value reads back as
			// Harbour.
			assertEquals("Harbour", o.getString((short) 2));
		}
		finally {
			database.close();
		}
	}

	/**
	 * The remote loader reads the same dataset from a loopback server that answers the vector
	 * routes (DatabaseOpen, DatasetOpen, DatasetRead) with the records of the file.
	 */
	@Test
	void readsThroughTheRemoteLoader() throws Exception
	{
		writeDataset("places", false);
		// Port 0 lets the system pick a free port, which the database URL then reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/db/DatabaseOpen", x -> reply(x, 0, 0, "h1\n1\nplaces\n".getBytes()));
		// DatasetOpen gets the whole file as payload; DatasetRead answers with single records by
		// position.
		server.createContext("/db/DatasetOpen", x -> reply(x, 1, 0, file));
		server.createContext("/db/DatasetRead", x -> {
			String query = x.getRequestURI().getRawQuery();
			// tileinfo holds '+'-separated groups of seven values. The seventh is the byte
			// position the record was written at (the key of records), and the sixth and seventh
			// go back in its header.
			String[] t = query.substring(query.indexOf("tileinfo=") + 9).split("\\+");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Only whole groups of seven are answered.
			for (int i = 0; i + 6 < t.length; i += 7) {
				byte[] record = records.get(Integer.valueOf(t[i + 6]));
				byte[] header = new byte[10];
				ServerUtil.encodeHeader(record.length, Integer.parseInt(t[i + 5]), Integer.parseInt(t[i + 6]), header);
				out.write(header);
				out.write(record);
			}
			x.sendResponseHeaders(200, out.size());
			x.getResponseBody().write(out.toByteArray());
			x.close();
		});
		server.start();
		GeoDatabase database = GeoDatabase.create("http://127.0.0.1:" + server.getAddress().getPort() + "/db", null);
		try {
			assertEquals("places", database.getDatasetName(0));
			GeoIterator it = database.getDataset("places").getIterator("Poi", new int[] {0, 0}, new int[] {1000, 1000}, 0);
			GeoObject o = it.createGeoObject();
			ArrayList<String> names = new ArrayList<>();
			while (it.next(o))
				names.add(o.getString((short) 2));
			java.util.Collections.sort(names);
			assertEquals("[east, north, root, west]", names.toString());
		}
		finally {
			database.close();
			server.stop(0);
		}
	}

	/** Answers with a record header (payload length, x, y) and the payload. */
	private static void reply(HttpExchange exchange, int x, int y, byte[] payload) throws IOException
	{
		byte[] header = new byte[10];
		ServerUtil.encodeHeader(payload.length, x, y, header);
		// The length includes the 10-byte header.
		exchange.sendResponseHeaders(200, payload.length + 10);
		OutputStream out = exchange.getResponseBody();
		out.write(header);
		out.write(payload);
		exchange.close();
	}

	@Test
	void readsInChunksWhenAChunkSizeIsGiven() throws Exception
	{
		writeDataset("places", false);
		// With "[1]" after the folder, the road must still come back with all three points.
		GeoDatabase database = GeoDatabase.create(db.getPath() + "[1]", null);
		try {
			GeoIterator it = database.getDataset("places").getIterator("Road", new int[] {0, 0}, new int[] {1000, 1000}, 0);
			GeoObject o = it.createGeoObject();
			assertTrue(it.next(o));
			PointArray line = new PointArray();
			o.lineGeometry(line);
			assertEquals(3, line.size());
		}
		finally {
			database.close();
		}
	}

	/**
	 * A dynamic record as the DatasetDynamic route writes it (ServerUtil.writeClassIndexFile)
	 * becomes child 0 of the root; its extent becomes the dataset's bounds.
	 */
	@Test
	void addsDynamicDataAsFirstChild() throws Exception
	{
		writeDataset("live", true);
		GeoDatabase database = GeoDatabase.create(db.getPath(), null);
		try {
			GeoDataset dataset = database.getDataset("live");
			assertTrue(dataset.isDynamicDataset());
			DataObjectRow points = new DataObjectRow(dataset.classObjectByName("Poi"));
			addPoi(new WritableDataObject(points, null), 30, 40, "bus 7", 12);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ServerUtil.writeClassIndexFile(new DataObjectRow[] {points}, dataset.classObjectByName("DatasetInfoItem"),
					10, 90, 20, 80, bytes);
			new DynamicCallback(dataset).load(new ByteCursor(bytes.toByteArray(), bytes.size()));

			GeoIterator it = dataset.getIterator("Poi", new int[] {0, 0}, new int[] {100, 100}, 0);
			GeoObject o = it.createGeoObject();
			ArrayList<String> names = new ArrayList<>();
			while (it.next(o))
				names.add(o.getString((short) 2));
			// The root point comes first; a dynamic dataset has no west or east records.
			assertEquals("[root, bus 7]", names.toString());
			assertArrayEquals(new int[] {10, 20}, dataset.getMinPoint());
			assertArrayEquals(new int[] {90, 80}, dataset.getMaxPoint());
		}
		finally {
			database.close();
		}
	}

	@Test
	void refusesAFileWithoutTheDatasetHeader() throws Exception
	{
		// Fourteen bytes that do not form a valid dataset file: the folder does not list it, and
		// opening it by name throws.
		Files.write(new File(db, "broken").toPath(), new byte[] {'e', 'v', 'a', 'r', 0, 0, 0, 0, 2, 0, 0, 0, 0, 0});
		GeoDatabase database = GeoDatabase.create(db.getPath(), null);
		try {
			assertEquals(0, database.nDatasets());
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> database.getDataset("broken"));
			assertTrue(e.getMessage().contains("Not a valid RAVE file"), e.getMessage());
		}
		finally {
			database.close();
		}
	}

	/** Table values of every column type come back as written, through each encoding branch. */
	@Test
	void tableCodecKeepsValuesOfEveryType() throws Exception
	{
		ClassObject cls = new ClassObject("T", (short) 0);
		String[] types = {"int", "int", "unsignedShort", "short", "byte", "boolean", "float", "double", "string"};
		for (int i = 0; i < types.length; i++)
			cls.addClassAttribute("a" + i, TypeTable.findClassObject(types[i]));
		DataObjectRow table = new DataObjectRow(cls);
		WritableDataObject w = new WritableDataObject(table, null);
		int n = 14;
		for (int i = 0; i < n; i++) {
			w.next();
			w.setInt(1000 * i - 5000);                                      // deltas, first value whole
			// Even rows lie near Integer.MIN_VALUE and odd rows near Integer.MAX_VALUE.
			w.setInt((short) 1, i % 2 == 0 ? Integer.MIN_VALUE + i : Integer.MAX_VALUE - i); // plain
			w.setShort((short) 2, (short) (60000 - i));                     // unsigned
			w.setShort((short) 3, (short) (i % 3 == 0 ? -30000 : 30000));   // deltas beyond the width
			w.setByte((short) 4, (byte) (i - 7));
			w.setBoolean((short) 5, i % 3 == 0);
			w.setFloat((short) 6, i / 3f);
			w.setDouble((short) 7, -i * 1e300);
			// Every fourth row is empty; the others hold a non-ASCII character.
			w.setString((short) 8, i % 4 == 0 ? "" : "s\u00e4" + i);
		}
		BitStreamWriter bits = new BitStreamWriter();
		table.writeTo(bits, TableCompressor.getInstance());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ServerUtil.writeBitStream(bits, new DataOutputStream(bytes));

		DataTable read = new DataTable();
		read.setSchema(cls);
		BitReader reader = new BitReader();
		reader.setData(bytes.toByteArray(), 0, bytes.size());
		read.read(reader);

		assertEquals(n, read.sizes[0]);
		DataObject o = new DataObject();
		for (int i = 0; i < n; i++) {
			o.bind(read, null, i);
			assertEquals(1000 * i - 5000, o.getInt());
			assertEquals(i % 2 == 0 ? Integer.MIN_VALUE + i : Integer.MAX_VALUE - i, o.getInt((short) 1));
			// 60000 - i is above Short.MAX_VALUE, so it is read as an int through the subobject
			// rather than as a short.
			assertEquals(60000 - i, o.getSubobject(2).getInt());
			assertEquals(i % 3 == 0 ? -30000 : 30000, o.getShort((short) 3));
			assertEquals(i - 7, o.getByte((short) 4));
			assertEquals(i % 3 == 0, o.getBoolean((short) 5));
			assertEquals(i / 3f, o.getFloat((short) 6));
			assertEquals(-i * 1e300, o.getDouble((short) 7));
			assertEquals(i % 4 == 0 ? "" : "s\u00e4" + i, o.getString((short) 8));
		}
	}

	private static String coords(PointArray points)
	{
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < points.size(); i++)
			sb.append(i > 0 ? ", " : "").append(points.getX(i)).append(", ").append(points.getY(i));
		return sb.append(']').toString();
	}

	// ------------------------------------------------------------------ the writer side

	/** A table of the class with the rows given as the values of its first columns. */
	private static DataObjectRow rows(ClassObject cls, int[]... values)
	{
		DataObjectRow table = new DataObjectRow(cls);
		WritableDataObject w = new WritableDataObject(table, null);
		for (int[] row : values) {
			w.next();
			for (short c = 0; c < row.length; c++) {
				// Byte columns (the subtile level) take setByte; every other column is set as an
				// int.
				if (table.columns[c] instanceof byte[])
					w.setByte(c, (byte) row[c]);
				else
					w.setInt(c, row[c]);
			}
		}
		return table;
	}

	private static void addPoi(WritableDataObject w, int x, int y, String name, int rank)
	{
		w.next();
		w.setInt(x);
		w.setInt((short) 1, y);
		w.setString((short) 2, name);
		w.setInt((short) 4, rank);
	}

	private static void addShape(WritableDataObject w, String name, int... xy)
	{
		w.next();
		WritableDataObject points = w.getWritableSubobject(0);
		// xy holds x,y pairs; an odd last value is dropped by the integer division.
		points.arrayResize(xy.length / 2);
		for (int i = 0; i < xy.length; i += 2) {
			WritableDataObject p = points.getWritableArrayValue(i / 2);
			p.setInt(xy[i]);
			p.setInt((short) 1, xy[i + 1]);
		}
		w.setString((short) 3, name);
	}

	/** A cluster record: the class index, then the table streams. */
	private static byte[] record(DataObjectRow... tables) throws IOException
	{
		ArrayList<DataObjectRow> list = new ArrayList<>();
		ArrayList<BitStreamWriter> streams = new ArrayList<>();
		for (DataObjectRow t : tables) {
			BitStreamWriter b = new BitStreamWriter();
			t.writeTo(b, TableCompressor.getInstance());
			list.add(t);
			streams.add(b);
		}
		BitStreamWriter index = ServerUtil.buildClassIndex(list, streams, null, TableCompressor.getInstance());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Record layout: the index length in bytes, the index, then each table's stream in the
		// order given.
		ServerUtil.writeBits(index.byteLength(), out);
		ServerUtil.writeBitStream(index, out);
		for (BitStreamWriter b : streams)
			ServerUtil.writeBitStream(b, out);
		out.flush();
		return bytes.toByteArray();
	}

	/** Writes the dataset of this test (without stops) into the folder, for the tests of the modules that serve it. */
	public static void writeDataset(File folder, String name, boolean dynamic) throws IOException
	{
		GeoDatabaseTest writer = new GeoDatabaseTest();
		// Points this instance at the folder. stops stays false, so no Stop class or string table
		// is written.
		writer.db = folder;
		writer.writeDataset(name, dynamic);
	}

	/**
	 * Writes the dataset file: header, root record (schema, dataset info, child table, a point,
	 * the line, the polygon, the subcluster table), then the records of the two children at the
	 * byte positions the subcluster table gives. A dynamic dataset has no child records; its root
	 * keeps one child place, covering it all, for the dynamic data.
	 */
	private void writeDataset(String name, boolean dynamic) throws IOException
	{
		final SimpleDatasetWriter schema = new SimpleDatasetWriter();
		final DataObjectRow classInfo = schema.classInfo;
		ClassObject coord2 = schema.defineClass("Coord2", "x", "int", "y", "int");
		ClassObject path = schema.defineClass("Coord2Path", "index", "array", "values", coord2);
		ClassObject ring = schema.defineClass("Coord2Ring", "index", "array", "values", coord2);
		ClassObject subtiles = schema.defineClass("SubtileInfo", "child", "int", "bounds", "int", "x", "int", "y", "int", "level", "byte");
		ClassObject info = schema.defineClass("DatasetInfoItem", "value", "int");
		ClassObject poi = schema.defineClass("Poi", "pos", coord2, "name", "string", "rank", "int");
		ClassObject road = schema.defineClass("Road", "line", path, "name", "string");
		ClassObject area = schema.defineClass("Area", "outline", ring, "name", "string");
		ClassObject stop = stops ? schema.defineClass("Stop", "pos", coord2, "name", TypeTable.getClassObjectByCode(-25)) : null;

		// Bounds (min x, max x, min y, max y), an unused item, the resolution 1/200000 on both axes
		DataObjectRow infoItems = rows(info, new int[] {-100000}, new int[] {1000}, new int[] {-100}, new int[] {1000},
				new int[] {0}, new int[] {1}, new int[] {1}, new int[] {200000}, new int[] {200000});
		// Child 0 covers the west half, child 1 the east half; both at level 0
		DataObjectRow subtileRows = dynamic
				? rows(subtiles, new int[] {1, 2, -100000, -100, 0}, new int[] {0, 0, 1000, 1000, 0})
				: rows(subtiles, new int[] {1, 2, -100000, -100, 0}, new int[] {2, 4, 500, 1000, 0},
						new int[] {0, 0, 500, -100, 0}, new int[] {0, 0, 1000, 1000, 0});
		DataObjectRow rootPoints = new DataObjectRow(poi);
		addPoi(new WritableDataObject(rootPoints, null), 100, 200, "root", 1);
		DataObjectRow roads = new DataObjectRow(road);
		addShape(new WritableDataObject(roads, null), "High Street", 0, 0, 400, 10, 900, 990);
		DataObjectRow areas = new DataObjectRow(area);
		addShape(new WritableDataObject(areas, null), "Park", 10, 10, 90, 10, 90, 90, 10, 10);

		DataObjectRow westPoints = new DataObjectRow(poi);
		WritableDataObject w = new WritableDataObject(westPoints, null);
		addPoi(w, -70000, 5, "west", -3);
		addPoi(w, 20, 900, "north", 7);
		DataObjectRow eastPoints = new DataObjectRow(poi);
		addPoi(new WritableDataObject(eastPoints, null), 750, 300, "east", 2000000000);
		// The string table (-15), dataset-wide in the root, and the stop referring to its entry 2
		DataObjectRow strings = new DataObjectRow(TypeTable.getClassObjectByCode(-15));
		w = new WritableDataObject(strings, null);
		for (String stopName : new String[] {"Market", "Harbour"}) {
			w.next();
			w.setString(stopName);
		}
		// The stop row is x, y and the string-table entry.
		byte[] west = stops ? record(westPoints, rows(stop, new int[] {-50000, 50, 2})) : record(westPoints);
		byte[] east = record(eastPoints);

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		BitStreamWriter h = new BitStreamWriter();
		h.writeValue(0x65766172, 32);
		// Only this field differs between dynamic and static datasets.
		h.writeValue(dynamic ? 0x6000000 : 0x2000000, 32);
		h.writeValue(2, 16);
		h.writeValue(0, 16);
		ServerUtil.writeBitStream(h, new DataOutputStream(header));

		// The root's size depends on the child positions it holds, so they are settled in turns
		byte[] root = new byte[0];
		int rootEnd = -1;
		// Each pass writes the root with the positions from the previous pass. The loop ends once
		// the root ends exactly at rootEnd, the position given to the west record; the first pass
		// starts from the header alone.
		while (rootEnd != header.size() + root.length) {
			rootEnd = header.size() + root.length;
			// A dynamic root keeps a single child place with position 0, since no child record is
			// written.
			DataObjectRow children = dynamic ? rows(TypeTable.getClassObjectByCode(-19), new int[] {1, 0})
					: rows(TypeTable.getClassObjectByCode(-19), new int[] {1, rootEnd}, new int[] {1, rootEnd + west.length});
			// With stops, the string table goes first in the root.
			root = stops ? record(strings, classInfo, infoItems, subtileRows, rootPoints, roads, areas, children)
					: record(classInfo, infoItems, subtileRows, rootPoints, roads, areas, children);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(header.toByteArray());
		bytes.write(root);
		// West then east follow the root in this order, matching the positions in the child table.
		if (!dynamic) {
			bytes.write(west);
			bytes.write(east);
			// Keyed by byte position in the file, as the child table gives them, so the remote
			// server can find each record.
			records.put(rootEnd, west);
			records.put(rootEnd + west.length, east);
		}
		file = bytes.toByteArray();
		// The whole file is kept for the DatasetOpen reply of the remote server.
		Files.write(new File(db, name).toPath(), file);
	}
}
