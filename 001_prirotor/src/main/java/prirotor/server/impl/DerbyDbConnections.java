package prirotor.server.impl;

import java.sql.SQLException;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Manages Derby database connections for cacher.
 *
 * <p>
 * Methods on this class synchronize to internal data-structures in order to
 * support concurrent access.
 *
 */
public final class DerbyDbConnections {
	private static final Logger logger = Logger
		.getLogger("prirotor.server.mapmodule.tiling.cacher.DerbyDbConnections");

	private final LinkedList<DerbyDbConnection> freeConnections = new LinkedList<>();

	private final String url;
	private final String dbName;
	private final int zoomStepCount;

	/**
	 * Max number of open database connections.
	 * <p>
	 * Further parallel requests for database connections are waited for.
	 */
	private static final int DERBY_MAX_CACHER_DATABASE_CONNECTIONS = 10;

	/**
	 * Counts open connections, both free and handed out; it is capped at
	 * DERBY_MAX_CACHER_DATABASE_CONNECTIONS.
	 */
	private int connectionCount = 0;

	/**
	 * Creates internal connection pool and connects internal object
	 * to specified underlying Derby database.
	 *
	 * @param url connection url.
	 * @param caption caption/name for underlying database.
	 * @param zoomSteps number of supported zoom steps.
	 * @throws SQLException if database creation fails.
	 */
	public DerbyDbConnections(
			final @NonNull String url,
			final @NonNull String caption,
			final int zoomSteps) throws SQLException {
		this.url = url;
		this.dbName = caption;
		this.zoomStepCount = zoomSteps;

		// We prepare the first connection here to propagate creation errors.
		this.freeConnections.add(new DerbyDbConnection(this.url, this.dbName, this.zoomStepCount));
		this.connectionCount += 1;
	}

	/**
	 * Retrieves a cacher database connection for use.
	 * <p>
	 * If there is no available connection it will block until a connection is available,
	 * therefore its return value is never <b>null</b>.
	 *
	 * @return the database connection.
	 */
	@NonNull
	public final synchronized DerbyDbConnection acquire() {
		while (true) {
			logger.trace("Getting database connection.");

			if (!this.freeConnections.isEmpty()) {
				logger.trace("Found free connection.");
				return this.freeConnections.removeFirst();
			}
			// If opening a connection fails while others are handed out, the caller falls through
			// to waiting; if no connection is open at all, it receives an exception.
			if (this.connectionCount < DERBY_MAX_CACHER_DATABASE_CONNECTIONS) {
				try {
					logger.debug("Creating new connection.");
					final DerbyDbConnection result = new DerbyDbConnection(this.url, this.dbName, this.zoomStepCount);
					this.connectionCount += 1;
					return result;
				} catch (final SQLException ex) {
					logger.error("Can not create new connection to database " + this.dbName, ex);
					if (this.connectionCount == 0) {
						throw new IllegalStateException("Can not create new connection to database " + this.dbName, ex);
					}
				}
			}
			logger.debug("Waiting for free connection.");
			try {
				// wait() releases this monitor; release() wakes waiters with notifyAll, and the
				// loop then re-checks the free list.
				wait();
			} catch (final InterruptedException ex) {
				// well, good, we can retry the same thing.
				logger.debug("Interrupted while waiting for free connection.", ex);
			}
			logger.debug("Notified while waiting for free connection.");
		}
	}

	/**
	 * Sets a (previously provided to the cacher thread) connection to be re-used.
	 *
	 * @param connection to open database.
	 */
	public final synchronized void release(final @NonNull DerbyDbConnection connection) {
		this.freeConnections.add(connection);
		notifyAll();
	}

	/**
	 * Closes a client's connection instead of returning it to the pool, so that a new
	 * connection can be opened in its place.
	 * <p>
	 * This is meant to be used after an SQL error on the connection.
	 *
	 * @param connection to open database.
	 */
	public final synchronized void discard(final @NonNull DerbyDbConnection connection) {
		// Freeing a slot lets acquire() open a replacement connection, and waiting threads are
		// notified here.
		this.connectionCount -= 1;
		logger.debug("Renewing database connection " + this.dbName);
		connection.close();
		notifyAll();
	}

	/**
	 * This is used to clear active connections while terminating the application.
	 * Note that this object will not be useful any more after calling this method.
	 */
	public final synchronized void closeAll() {
		// Only idle connections are closed; connections still handed out are left to their
		// holders.
		while (!this.freeConnections.isEmpty()) {
			final DerbyDbConnection connection = this.freeConnections.removeFirst();
			connection.close();
		}
	}

}
