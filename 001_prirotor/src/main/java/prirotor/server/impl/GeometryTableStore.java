/*
 * Stores polygons in a database table, one row per polygon holding its category, tile id and a
 * geometry built from well-known text. The constructor reads connection settings from the config
 * node, opens a connection pool and creates the table if it does not exist. cleanTile removes a
 * tile's rows. Each session from openSession collects polygons into one multi-row insert, which
 * finish sends as a single statement. All sessions share the table name and geometry function
 * chosen in the constructor.
 */
package prirotor.server.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import prirotor.misc.ConfigNode;

public final class GeometryTableStore extends PolygonWriter {
	private final String connectionString;
	private final String driver;
	private final String dbEngine;
	final String table;
	final String geomFunction;

	final ConnectionPool connectionPool;

	public GeometryTableStore(final ConfigNode node) throws ConfigException {
		connectionString = node.getValue("connectionString");
		driver = node.getValue("driver");
		dbEngine = node.getValue("dbEngine", "mysql");
		@SuppressWarnings("unused") final String CRSID = node.getValue("CRSID", "4326");
		table = node.getValue("table");
		// mysql, the default engine, gets GeomFromText; any other engine value gets the ST_
		// prefixed name.
		geomFunction = dbEngine.equals("mysql") ? " GeomFromText" : "ST_GeomFromText";
		connectionPool = driver == null ? new ConnectionPool(null, connectionString, 1)
				: new ConnectionPool(driver, connectionString, getClass().getClassLoader(), 1);

		Connection con = null;
		Statement stmt = null;
		try {
			try {
				con = connectionPool.acquire();
				con.setAutoCommit(true);
				stmt = con.createStatement();
				// The if-not-exists clause makes this repeatable on every construction; an
				// SQLException becomes a ConfigException, so connection problems surface while the
				// configuration is loading.
				stmt.executeUpdate("create table if not exists "+table+" (category varchar(200) not null," +
						" tileid varchar(50), geometry GEOMETRY not null);");
			} finally {
				if (stmt != null)
					stmt.close();
				if (con != null)
					connectionPool.release(con);
			}
		} catch (final SQLException e) {
			throw new ConfigException("Failed to connect to database: "+e);
		}
	}

	@Override
	public final void cleanTile(final String tileName) {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = connectionPool.acquire();
			// Only the tile id is bound as a parameter; the table name comes from configuration.
			stmt = con.prepareStatement("delete from " + table + " where tileid=?");
			stmt.setString(1, tileName);
			stmt.executeUpdate();
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (final SQLException e) {
					e.printStackTrace();
				}
			}
			if (con != null)
				connectionPool.release(con);
		}
	}

	private static String replaceChars(final String s, final char c, final String replace) {
		final int index = s.indexOf(c);
		if (index < 0) return s;
		// Replaces every occurrence by recursing on the remainder; for example, with c as a single
		// quote, a'b'c becomes a\'b\'c. Recursion depth grows with the number of occurrences.
		return s.substring(0, index) + replace + replaceChars(s.substring(index + 1), c, replace);
	}

	protected static String escapeSql(String str) {
		// Backslashes are doubled first; if this ran later, it would also double the backslashes
		// added by the following replacements.
		str = replaceChars(str, '\\', "\\\\");
		str = replaceChars(str, '\0', "\\0");
		str = replaceChars(str, '\t', "\\t");
		str = replaceChars(str, '\n', "\\n");
		str = replaceChars(str, '\r', "\\r");

		str = replaceChars(str, '\'', "\\'");
		str = replaceChars(str, '"', "\\\"");
		return str;
	}

	/**
	 * A writer is single-use: finish sets the buffer to null, so any later store or finish hits a
	 * null builder.
	 */
	public final class BulkInsertWriter extends CacheSession {
		private StringBuilder sql;
		private int polygonCount = 0;
		private int ringCount = 0;
		private final GeometryTableStore outer;

		BulkInsertWriter() {
			outer = GeometryTableStore.this;
			sql = new StringBuilder();
			sql.append( "insert into " + table + " (category, tileId, geometry) values " );
		}

		@Override
		public final void store(
				final ArrayList<double[]> xs, final ArrayList<double[]> ys,
				final String category, final String tileName) {
			if (polygonCount != 0)
				sql.append(',');
			polygonCount++;
			// The first ring of each polygon is its outer boundary and the rest are holes, so a
			// polygon whose xs holds three rings adds 2.
			ringCount += xs.size() - 1;

			sql.append("('"); // begin row
			sql.append(escapeSql(category));
			sql.append("','");
			sql.append(escapeSql(tileName));
			// Each call appends one row such as ('cat','t1',ST_GeomFromText('POLYGON((0.0 0.0,1.0
			// 0.0,1.0 1.0,0.0 0.0))')), separated from the previous row by a comma.
			sql.append("',").append(outer.geomFunction).append("('POLYGON("); // begin geometry

			for (int i = 0; i < xs.size(); i++) {
				if (i != 0) sql.append(',');
				appendPolygonRing(sql, xs.get(i), ys.get(i));
			}

			sql.append(")')) "); // end geometry
		}

		/**
		 * Writes each point as x, a space, then y, with commas between points; the loop runs over
		 * xs, so ys must be at least as long.
		 */
		private static void appendPolygonRing(final StringBuilder sql, final double[] xs, final double[] ys) {
			sql.append('(');
			for (int i = 0; i < xs.length; i++) {
				if (i > 0)
					sql.append(',');
				sql.append(xs[i]);
				sql.append(' ');
				sql.append(ys[i]);
			}
			sql.append(')');
		}

		@Override
		public final void finish() {
			// If store was never called, the values list is empty when the statement is sent.
			sql.append( ";" );

			Connection con = null;
			Statement stmt = null;
			try {
				con = connectionPool.acquire();
				con.setAutoCommit(true);
				stmt = con.createStatement();
				stmt.executeUpdate(sql.toString());
				System.out.println("Written " + polygonCount + " polygons with a total of " + ringCount + " inner rings.");
			} catch (final SQLException e) {
				throw new RuntimeException("Failed to write SQL: "+e);
			} finally {
				sql = null;
				try {
					if (stmt != null)
						stmt.close();
					if (con != null)
						connectionPool.release(con);
				} catch (final SQLException e) {
					System.out.println("Failed to close: "+e);
				}
			}
		}
	}

	@Override
	public final CacheSession openSession(final String tileId) {
		// The tile id is not used; every call starts a fresh, empty insert statement.
		return new BulkInsertWriter();
	}
}
