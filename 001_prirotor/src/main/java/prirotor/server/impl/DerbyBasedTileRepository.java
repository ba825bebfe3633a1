package prirotor.server.impl;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Tile repository stored in an embedded Derby database.
 */
public final class DerbyBasedTileRepository implements TileRepository {

	private final String url;
	private final DerbyDbConnections connections;
	private static final Logger logger = Logger
			.getLogger("prirotor.server.mapmodule.tiling.cacher.DerbyBasedTileRepository");

	/**
	 * Creates a database connection for cacher. Note that it
	 * may create database files and tables that do not exist yet.
	 *
	 * @throws InstantiationException
	 *             thrown by `Class.newInstance()` of
	 *             `org.apache.derby.jdbc.EmbeddedDriver`
	 * @throws IllegalAccessException
	 *             thrown by `Class.newInstance()` of
	 *             `org.apache.derby.jdbc.EmbeddedDriver`
	 * @throws ClassNotFoundException
	 * 			thrown by `Class.forName()` of
	 *             `org.apache.derby.jdbc.EmbeddedDriver`
	 * @throws SQLException
	 *             connection might fail for several reasons.
	 */
	public DerbyBasedTileRepository(final @NonNull File cachePath, final String name, final int zoomStepCount)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		// The URL ends with ';' so that attributes such as "create=true" or "shutdown=true" can be
		// appended directly.
		this.url = "jdbc:derby:" + cachePath.getAbsolutePath() + "/" + name + ";";

		if (logger.isDebugEnabled()) {
			logger.debug("Using connection path " + this.url);
		}

		// Loads and registers the embedded Derby driver before DriverManager is asked for a
		// connection.
		Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();

		// The "+ create=true" at the end will create database if needed.
		final String createConnectionUrl = this.url + "create=true";
		// Tables must exist before the pool opens its first connection, because that connection
		// prepares statements against every table.
		DerbyTablesCreator.createTables(createConnectionUrl, name, zoomStepCount);

		this.connections = new DerbyDbConnections(createConnectionUrl, name, zoomStepCount);
	}

	/**
	 * Closes all connections and shuts the database down.
	 */
	@Override
	public final void close() {
		// Pooled connections are closed first, since the database is then shut down.
		this.connections.closeAll();
		try {
			// Reaching the body means shutdown did not throw, which for Derby means it did not
			// happen.
			try (Connection conn = DriverManager.getConnection(this.url + "shutdown=true")) {
				logger.warn("Failed to shutdown database connection.");
			}
		} catch (final SQLException e) {
			// Derby reports a successful shutdown by throwing an exception.
			logger.trace("Derby shutting down.", e);
		}
	}

	@Override
	public final boolean exists(final TileCoordinate coordinates) throws HttpStatusException {
		// Each operation below follows the same rule: release the connection on success and
		// discard it on an HttpStatusException, so a failed connection is never reused.
		final DerbyDbConnection connection = this.connections.acquire();
		try {
			final boolean result = DerbyTileActions.tileExists(connection, coordinates);
			this.connections.release(connection);
			return result;
		} catch (final HttpStatusException ex) {
			this.connections.discard(connection);
			throw new HttpStatusException(ex);
		}
	}

	@Override
	public final TileData read(final TileCoordinate coordinates) throws HttpStatusException {
		final DerbyDbConnection connection = this.connections.acquire();
		try {
			final TileData result = DerbyTileActions.getTile(connection, coordinates);
			this.connections.release(connection);
			return result;
		} catch (final HttpStatusException ex) {
			this.connections.discard(connection);
			throw new HttpStatusException(ex);
		}
	}

	@Override
	public final boolean existsSince(final TileCoordinate coordinates, final long timestamp) throws HttpStatusException {
		final DerbyDbConnection connection = this.connections.acquire();
		try {
			final boolean result = DerbyTileActions.isModifiedSince(connection, coordinates, timestamp);
			this.connections.release(connection);
			return result;
		} catch (final HttpStatusException ex) {
			this.connections.discard(connection);
			throw new HttpStatusException(ex);
		}
	}

	@Override
	public final void write(final TileCoordinate coordinates, final byte[] data) throws HttpStatusException {
		final DerbyDbConnection connection = this.connections.acquire();
		try {
			DerbyTileActions.putTile(connection, coordinates, data);
			this.connections.release(connection);
		} catch (final HttpStatusException ex) {
			this.connections.discard(connection);
			throw new HttpStatusException(ex);
		}
	}

}
