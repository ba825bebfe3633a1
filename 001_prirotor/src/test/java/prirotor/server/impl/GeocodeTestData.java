package prirotor.server.impl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * A small geocoding database (Derby) and the geocode module's configuration with a scheme "town"
 * over it, written into a server home folder: a country with the town Springfield in the root
 * partition, its streets in the partition "SPR" with point addresses, and the aliases "city" (live)
 * and "oldcity" (expired) for the scheme; and the scheme "roads" over the same database with the road
 * network of RouteTestNetwork instead of the point addresses: Main Street on road 1 (A to B, odd
 * numbers 1-21 on its left, even 2-22 on its right) and Station Road on road 4 (upward, 1-11 left,
 * 2-12 right), and road 2 of Main Street without numbers, whose Swedish name is Huvudgatan; and the scheme "lettered", an extension of "town" whose house numbers may hold letters.
 */
final class GeocodeTestData
{
	/** Element ids: the address level in the top byte. */
	static final int COUNTRY = 1, TOWN = (1 << 24) | 1, MAIN_STREET = (2 << 24) | 1, STATION_ROAD = (2 << 24) | 2;

	/** Where house number 12 of Main Street lies. */
	static final double X12 = 18.0601, Y12 = 59.3310;

	/**
	 * Holds only static helpers.
	 */
	private GeocodeTestData()
	{
	}

	/**
	 * Meant for a fresh home. The tables are created without checks, so a second call on the same
	 * folder fails on the existing tables.
	 */
	static void write(final File home) throws Exception
	{
		final String db = new File(home, "geodata/town").getAbsolutePath();
		// create=true makes Derby create the database on first connection.
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + db + ";create=true");
				Statement s = c.createStatement())
		{
			s.execute("create table metadata (crs varchar(32), version int)");
			s.execute("insert into metadata values ('EPSG:4326', 22)");
			s.execute("create table lang (id int, code varchar(3))");
			s.execute("insert into lang values (0, 'und'), (1, 'eng'), (2, 'swe')");
			s.execute("create table prefixes (id int, prefix varchar(32))");
			s.execute("create table partitions (name varchar(8), parent varchar(8), minLevel int, geolib int, prefixid int,"
				+ " useMemoryIndex boolean, xmin double, ymin double, xmax double, ymax double)");
			// Both boxes are x and y in degrees. Every street and point coordinate below lies
			// inside SPR's 18.0–18.1 E, 59.3–59.4 N.
			s.execute("insert into partitions values ('root', null, 0, 0, 0, true, 17.0, 59.0, 19.0, 60.0),"
				+ " ('SPR', 'root', 2, 1, 0, true, 18.0, 59.3, 18.1, 59.4)");
			// Each partition has its own main_, alias_ and subparts_ tables, named by the
			// partition's name.
			for (final String p : new String[] { "root", "SPR" })
			{
				s.execute("create table main_" + p + " (name varchar(64), id int, parent int, type int, code int, priority int, x double, y double)");
				s.execute("create table alias_" + p + " (name varchar(64), id int, parent int, type int, code int, priority int, x double, y double, aliasId int)");
				s.execute("create table subparts_" + p + " (id int, partition varchar(4))");
			}
			s.execute("create table points_SPR (aiid int, name varchar(8), x double, y double, sindex int, postcode varchar(8))");
			s.execute("create table links_SPR (firstNum varchar(8), lastNum varchar(8), side smallint, intermediate smallint, id int, aiid int)");
			// The id column holds the road numbers of RouteTestNetwork (1, 4 and 2). Side 1
			// carries the odd left range and side 0 the even right one; road 2 has empty numbers.
			insert(c, "insert into links_SPR values (?, ?, ?, 0, ?, ?)",
				new Object[] { "1", "21", 1, 1, MAIN_STREET }, new Object[] { "2", "22", 0, 1, MAIN_STREET },
				new Object[] { "1", "11", 1, 4, STATION_ROAD }, new Object[] { "2", "12", 0, 4, STATION_ROAD },
				new Object[] { "", "", 2, 2, MAIN_STREET });
			// The town's type 3136 and the streets' 4110 are the item types the address formatter
			// prints.
			insert(c, "insert into main_root values (?, ?, ?, ?, 0, 0, ?, ?)",
				new Object[] { "LAND", COUNTRY, 0, 1111, 18.0, 59.0 },
				new Object[] { "SPRINGFIELD", TOWN, COUNTRY, 3136, 18.05, 59.33 });
			// Links Springfield to partition SPR, where its streets are.
			insert(c, "insert into subparts_root values (?, ?)", new Object[] { TOWN, "SPR" });
			insert(c, "insert into main_SPR values (?, ?, ?, 4110, 0, 0, ?, ?)",
				new Object[] { "MAIN STREET", MAIN_STREET, TOWN, 18.0603, 59.3311 },
				new Object[] { "STATION ROAD", STATION_ROAD, TOWN, 18.07, 59.335 });
			insert(c, "insert into alias_SPR values (?, ?, ?, 4110, ?, 0, ?, ?, ?)",
				new Object[] { "HUVUDGATAN", MAIN_STREET, TOWN, 0x200 | 2, 18.0603, 59.3311, 1 });
			// 14B is there for the "lettered" scheme. The nearest-point checks rely on 12 lying
			// nearer than 14 and 14B.
			insert(c, "insert into points_SPR values (?, ?, ?, ?, ?, ?)",
				point(MAIN_STREET, "12", X12, Y12), point(MAIN_STREET, "14", 18.0605, 59.3312), point(MAIN_STREET, "14B", 18.0606, 59.3313),
				point(STATION_ROAD, "3", 18.0700, 59.3350));
		}

		final File config = new File(home, "modules/geocode2/config");
		config.mkdirs();
		final File roads = new File(home, "roads");
		roads.mkdirs();
		RouteTestNetwork.writeDataset(new File(roads, "roads"));
		// Derby's autoloaded driver, pointing at the database just written.
		final String database = "<Database driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\" connection=\"jdbc:derby:" + db + "\"/>";
		final String formats = "<AddressFormatter name=\"street\"><item type=\"4110\"/><separator weak=\"true\"> </separator>"
			+ "<item type=\"10000\"/><separator>, </separator><item type=\"3136\"/></AddressFormatter>"
			+ "<PartitionStyle partition=\"root\" formatter=\"street\"/>";
		// "lettered" names "town" as parent and sets only its numberFormat.
		write(new File(config, "GeocodeModule.xml"), "<GeocodeModule>"
			+ "<GeocodingScheme name=\"town\" crs=\"EPSG:4326\">" + database
			+ "<PointAddresses><CustomAttribute name=\"postcode\"/></PointAddresses>" + formats + "</GeocodingScheme>"
			+ "<GeocodingScheme name=\"roads\" crs=\"EPSG:4326\">" + database + "<RoadNetwork database=\"" + roads.getAbsolutePath()
			+ "\" dataset=\"roads\" class=\"Road\" idAttribute=\"ID\"/>" + formats + "</GeocodingScheme>"
			+ "<GeocodingScheme name=\"lettered\" parent=\"town\" numberFormat=\"NUMBERSOMEWHERE\"/></GeocodeModule>");
		// The expireDate of "oldcity" lies in the past, so only "city" is live.
		write(new File(config, "Aliases.xml"), "<Aliases>"
			+ "<Alias alias=\"city\" aliasFor=\"town\"/>"
			+ "<Alias alias=\"oldcity\" aliasFor=\"town\" expireDate=\"2000-01-01T00:00Z\"/>"
			+ "</Aliases>");
	}

	/** A point address row, with its tile in the spatial index as PointFinder computes it. */
	private static Object[] point(final int street, final String number, final double x, final double y)
	{
		// Worked numbers for X12 and Y12: 18.0601 / 180 * 32768 ≈ 3287.7 and 59.331 / 90 * 32768 ≈
		// 21601.8. That puts 3287 in the top 16 bits and 21601 in the low 16. The mask keeps a
		// negative y from filling the top bits.
		final int tile = (CoordinateGrid.floorToInt(x / 180 * 32768) << 16) | (CoordinateGrid.floorToInt(y / 90 * 32768) & 0xFFFF);
		// The postcode is "11" plus the number, "1112" for number 12.
		return new Object[] { street, number, x, y, tile, "11" + number };
	}

	/**
	 * One prepared statement serves all rows. Each row must give a value for every placeholder, in
	 * order.
	 */
	private static void insert(final Connection c, final String sql, final Object[]... rows) throws Exception
	{
		try (PreparedStatement st = c.prepareStatement(sql))
		{
			for (final Object[] row : rows)
			{
				for (int i = 0; i < row.length; i++)
				{
					// JDBC parameters count from 1.
					st.setObject(i + 1, row[i]);
				}
				st.executeUpdate();
			}
		}
	}

	private static void write(final File file, final String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
