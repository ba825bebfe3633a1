/*
 * Wraps one JDBC connection to the tile database and the prepared statements used on it. The
 * constructor turns auto-commit off, so each caller must call commit after its work. It prepares
 * one INSERT and one UPDATE per table index up front, while the SELECT statements are built lazily
 * per zoom step and cached in maps. The close method closes every statement, commits, closes the
 * connection and sets it to null, so a second close only logs a warning.
 */
package prirotor.server.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Stores a single connection to Derby database.
 *
 * It also provides some of the statements involved in querying database to be
 * used locally.
 *
 */
final class DerbyDbConnection {
	static final Logger logger = Logger
			.getLogger("prirotor.server.mapmodule.tiling.cacher.DerbyDbConnection");

	final String tablePrefix;
	/**
	 * Indexed by table index, from 0 to tableCount - 1; DerbyTileActions.putTile indexes it
	 * directly by zoom step.
	 */
	final PreparedStatement[] insertStatements;
	private final PreparedStatement[] updateStatements;
	/**
	 * Filled lazily by DerbyTileActions.getTile, keyed by zoom step, and closed in close.
	 */
	final HashMap<Integer, PreparedStatement> lookupStatements = new HashMap<>();
	private final HashMap<Integer, PreparedStatement> modifiedStatements = new HashMap<>();
	/**
	 * Null once close has run; close checks it to detect a repeated call.
	 */
	Connection connection;

	public DerbyDbConnection(final @NonNull String url, final @NonNull String tablePrefix,
			final int tableCount) throws SQLException {
		this.tablePrefix = tablePrefix;

		try {
			this.connection = DriverManager.getConnection(url);
			this.connection.setAutoCommit(false);
			this.connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			this.insertStatements = new PreparedStatement[tableCount];
			this.updateStatements = new PreparedStatement[tableCount];
			// With tableCount 3 and prefix "T", this prepares statements for the tables "T0", "T1"
			// and "T2".
			for (int i = 0; i < tableCount; i++) {
				this.insertStatements[i] = this.connection
						.prepareStatement("INSERT INTO " + tableName(this.tablePrefix, i)
									+ " (tx, ty, data) " + "values (?, ?, ?)");
				this.updateStatements[i] = this.connection
						.prepareStatement("UPDATE " + tableName(this.tablePrefix, i)
								+ " SET data = ?, created = ? WHERE tx = ? AND ty = ?");
			}
		} catch (SQLException ex) {
			// Closes the partly built object before passing the error on to the caller.
			close();
			throw ex;
		}
	}

	public final void commit() throws SQLException {
		this.connection.commit();
	}

	/**
	 * For prefix "Tiles" and id 2 this returns "Tiles2" wrapped in double quotes;
	 * DerbyTablesCreator uses the same name when creating the tables.
	 */
	@NonNull
	public static String tableName(final @NonNull String namePrefix, final int parametersId) {
		// Encapsulates table name in double-quotes since upper-case letters have no
		// meaning in Derby when used without double-quotes.
		return "\"" + namePrefix + parametersId + "\"";
	}

	@NonNull
	public final PreparedStatement modifiedStatement(final int z) throws SQLException {
		final Integer key = Integer.valueOf(z);
		PreparedStatement result = this.modifiedStatements.get(key);
		// Only the first call for a zoom step prepares a statement; later calls return that same
		// object, so its parameters are shared by every user of this connection.
		if (result == null) {
			// Building a SELECT statement for the creation time query.
			logger.debug("Building  \"modified\" statement.");
			result = this.connection.prepareStatement("SELECT created FROM "
					+ tableName(this.tablePrefix, z) + " WHERE tx = ? AND ty = ?");
			this.modifiedStatements.put(key, result);
		}
		return result;
	}

	public final void close() {
		if (this.connection == null) {
			logger.warn("#close invoked when the connection is already closed.");
			return;
		}
		for (final PreparedStatement i : this.insertStatements) {
			closeStatement(i);
		}
		for (final PreparedStatement u : this.updateStatements) {
			closeStatement(u);
		}
		for (final PreparedStatement lookup : this.lookupStatements.values()) {
			closeStatement(lookup);
		}
		for (final PreparedStatement modified : this.modifiedStatements.values()) {
			closeStatement(modified);
		}
		try {
			// Commits pending work before closing; a failure is logged and closing still goes on.
			this.connection.commit();
		} catch (final SQLException ex) {
			logger.error("Error committing to connection.", ex);
		}
		try {
			this.connection.close();
		} catch (final SQLException ex) {
			logger.error("Error closing connection.", ex);
		}
		this.connection = null;
	}

	private static void closeStatement(final @Nullable PreparedStatement statement) {
		// Null entries are skipped, so arrays that were only partly filled can still be closed.
		if (statement != null) {
			try {
				statement.close();
			} catch (final SQLException ex) {
				logger.error("Error closing statement: " + statement.toString(), ex);
			}
		}
	}

}
