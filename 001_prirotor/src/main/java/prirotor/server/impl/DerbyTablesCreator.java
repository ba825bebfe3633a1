package prirotor.server.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Creates a set of tables in a specified database.
 */
public final class DerbyTablesCreator {
	private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.tiling.cacher.DerbyTablesCreator");

	/**
	 * Creates a set of tables in a database described by given connection string.
	 *
	 * @param connectionUrl database connection string.
	 * @param tableNamePrefix name prefix of created tables.
	 * @param tableCount number of created tables.
	 * @throws SQLException could be thrown while working with database.
	 */
	public static void createTables(
			final @NonNull String connectionUrl,
			final @NonNull String tableNamePrefix,
			final int tableCount) throws SQLException  {
		final Connection connection = DriverManager.getConnection(connectionUrl);
		try {
			final Statement statement = connection.createStatement();
			try {
				createTable(statement, tableNamePrefix, tableCount);
			} finally {
				DbUtils.closeQuietly(statement);
			}
		} finally {
			DbUtils.closeQuietly(connection);
		}
	}

	private static void createTable(
			final @NonNull Statement statement,
			final @NonNull String tableNamePrefix,
			final int tableCount) throws SQLException {
		// Tables are numbered 0 to tableCount-1, one per zoom step.
		for (int i = 0; i < tableCount; ++i) {
			try {
				// Checking first avoids the exception path; X0Y32 below still covers a table
				// created concurrently.
				if (!tableExists(statement.getConnection(), tableNamePrefix, i)) {
					statement.execute("CREATE TABLE " + DerbyDbConnection.tableName(tableNamePrefix, i)
						+ "(tx INT NOT NULL, ty INT NOT NULL,"
						+ "created TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
						+ "data BLOB(1M) NOT NULL,"
						+ "PRIMARY KEY(tx, ty))");
				}
			} catch (final SQLException ex) {
				if (!ex.getSQLState().equals("X0Y32")) { // X0Y32 is for "Table exists" which is not an error for us.
					throw ex;
				}
			}
		}
	}

	private static boolean tableExists(
			final @NonNull Connection connection,
			final @NonNull String nameBase,
			final int id
	) {
		try {
			final DatabaseMetaData metaData = connection.getMetaData();
			final String name4match = DerbyDbConnection.tableName(nameBase, id);
			// Strips the surrounding quotes so the metadata lookup matches the exact
			// case-sensitive name.
			final String tableNameWithoutTicks = name4match.substring(1, name4match.length() - 1);
			try (ResultSet tables = metaData.getTables(null, null, tableNameWithoutTicks, null)) {
				if (tables.next()) {
					logger.debug("Table " + tableNameWithoutTicks + " already exists. Skipping creating it again.");
					return true;
				}
			}
			return false;
		} catch (final SQLException ex) {
			logger.info("Could not decide if table already exists. Try to create one", ex);
			// Reporting false leads to a CREATE attempt, and an "exists" error from that attempt
			// is ignored.
			return false; // Maybe still need to create it. Let's just do this.
		}
	}
}
