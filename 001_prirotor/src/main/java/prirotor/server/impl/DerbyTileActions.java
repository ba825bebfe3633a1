package prirotor.server.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Implements all the low-level actions that is needed to work with Derby-based
 * tile storage.
 */
public final class DerbyTileActions {
	private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.tiling.cacher.DerbyTileActions");

	/**
	 * Checks if tile exists in a specified cache.
	 *
	 * @param connection database connection.
	 * @param position tile's position.
	 * @return <b>true</b> if tile exists, <b>false</b> - otherwise.
	 * @throws HttpStatusException could be thrown while working with database.
	 */
	public static boolean tileExists(
			final @NonNull DerbyDbConnection connection,
			final @NonNull TileCoordinate position) throws HttpStatusException {
		boolean result = false;
		ResultSet resultSet = null;
		try {
			// Reuses the "modified" query, since an existing row is all that is checked here.
			PreparedStatement statement = connection.modifiedStatement(position.zoomStep);

			// Look up the row of the tile.
			statement.setInt(1, position.tx);
			statement.setInt(2, position.ty);
			resultSet = statement.executeQuery();
			result = resultSet.next();
			// Commits even read-only work, because autocommit is off and otherwise the transaction
			// would stay open.
			connection.commit();
		} catch (final SQLException ex) {
			throw new HttpStatusException(ex);
		} finally {
			closeResultSet(resultSet, "tileExists");
		}
		return result;
	}

	/**
	 * Retrieves tile's image data from a sequel database if it exists in the database.
	 *
	 * @param connection database connection.
	 * @param position tile's position.
	 * @return tile's image data.
	 * @throws HttpStatusException could be thrown while working with database.
	 */
	@Nullable
	public static TileData getTile(
			final @NonNull DerbyDbConnection connection,
			final @NonNull TileCoordinate position) throws HttpStatusException {
		ResultSet resultSet = null;
		try {
			final Integer key = Integer.valueOf(position.zoomStep);
			// Lookup statements are cached per zoom step in the connection's map on first use.
			PreparedStatement statement = connection.lookupStatements.get(key);
			if (statement == null) {
				// Building a SELECT statement for getTile query.
				DerbyDbConnection.logger.debug("Building \"lookup\" statement.");
				statement = connection.connection.prepareStatement(
						"SELECT data, created FROM "
					+ DerbyDbConnection.tableName(connection.tablePrefix, position.zoomStep) + " WHERE tx = ? AND ty = ?");
				connection.lookupStatements.put(key, statement);
			}

			// Get the relevant data (image byte array) of the relevant tile.
			statement.setInt(1, position.tx);
			statement.setInt(2, position.ty);
			resultSet = statement.executeQuery();
			TileData result = null;
			// Returns null when no row exists for the coordinates.
			if (!resultSet.next()) {
				result = null;
			} else {
				final byte[] data = resultSet.getBytes(1);
				final Timestamp created = resultSet.getTimestamp(2);
				result = new TileData(data, created.getTime());
			}
			connection.commit();
			return result;
		} catch (final SQLException ex) {
			throw new HttpStatusException("Failed to get tile.", ex);
		} finally {
			closeResultSet(resultSet, "getTile");
		}
	}

	/**
	 * Checks if tile has been modified after a specified timestamp.
	 *
	 * @param connection database connection.
	 * @param position tile's position.
	 * @param time time to compare tile's timestamp with.
	 * @throws HttpStatusException could be thrown while working with database.
	 */
	public static boolean isModifiedSince(
			final @NonNull DerbyDbConnection connection,
			final @NonNull TileCoordinate position,
			final long time) throws HttpStatusException {
		boolean result = false;
		ResultSet resultSet = null;
		try {
			PreparedStatement statement = connection.modifiedStatement(position.zoomStep);

			// Get the creation time of the tile.
			statement.setInt(1, position.tx);
			statement.setInt(2, position.ty);
			resultSet = statement.executeQuery();
			result = true; // A tile that is not stored counts as modified.
			if (resultSet.next()) {
				final Timestamp created = resultSet.getTimestamp(1);
				// Strictly later only: equal timestamps count as not modified; for example time
				// 1000 and created 1000 give false.
				result = (time < created.getTime());
			}
			connection.commit();
		} catch (final SQLException ex) {
			throw new HttpStatusException(ex);
		} finally {
			closeResultSet(resultSet, "isModifiedSince");
		}
		return result;
	}

	private static void closeResultSet(final @Nullable ResultSet resultSet, final @NonNull String methodName) {
		try {
			DbUtils.close(resultSet);
		} catch (final SQLException ex) {
			logger.error("Error closing result for #" + methodName + ".", ex);
		}
	}

	/**
	 * Sends tile's image data intended to store in a database to a database.
	 *
	 * @param connection database connection.
	 * @param position tile's position.
	 * @param data tile's image data to store in the database.
	 * @throws HttpStatusException could be thrown while working with database.
	 */
	public static void putTile(
			final @NonNull DerbyDbConnection connection,
			final @NonNull TileCoordinate position,
			final @NonNull byte[] data) throws HttpStatusException {
		try {
			// Insert the tile into the table of its zoom step.
			PreparedStatement insertStatement = connection.insertStatements[position.zoomStep];
			insertStatement.setInt(1, position.tx);
			insertStatement.setInt(2, position.ty);
			insertStatement.setBytes(3, data);

			insertStatement.executeUpdate();
			connection.commit();
		} catch (final SQLException ex) {
			throw new HttpStatusException(ex);
		}
	}

}
