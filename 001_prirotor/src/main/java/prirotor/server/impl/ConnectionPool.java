package prirotor.server.impl;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Pool of JDBC connections to one database. The driver class is loaded through the given class
 * loader (the server's plug-in loader), so drivers need not be on the web app's class path; without
 * a driver name the one registered for the URL is used.
 */
public final class ConnectionPool extends ObjectPool
{
	/** Unused connections are closed after 10 minutes. */
	private static final int IDLE_MILLIS = 10 * 60 * 1000;
	private static final int CLEANUP_MILLIS = 60 * 1000;

	public final String url;
	/** The driver that opens the connections. */
	public final Driver dataSource;

	public ConnectionPool(String driver, String url, int size)
	{
		// Loads a named driver through the loader of this class, so the driver must be visible to
		// that loader.
		this(driver, url, ConnectionPool.class.getClassLoader(), size);
	}

	public ConnectionPool(String driver, String url, ClassLoader loader, int size)
	{
		super(size, IDLE_MILLIS, CLEANUP_MILLIS);
		this.url = url;
		try {
			// Without a driver name, a driver for the URL must already be registered. The
			// SQLException then becomes an IllegalArgumentException.
			if (driver == null)
				dataSource = DriverManager.getDriver(url);
			else
				dataSource = (Driver) Class.forName(driver, true, loader).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | SQLException | ClassCastException e) {
			throw new IllegalArgumentException("Can not load the database driver " + (driver == null ? "for " + url : driver) + ": " + e, e);
		}
	}

	@Override
	public final Connection acquire()
	{
		return (Connection) super.acquire();
	}

	@Override
	protected final Object createResource()
	{
		try {
			// Empty properties: any user or password has to be part of the URL.
			final Connection c = dataSource.connect(url, new Properties());
			// A JDBC driver returns null for a URL it does not handle, rather than throwing.
			if (c == null)
				throw new IllegalStateException("The driver " + dataSource.getClass().getName() + " does not accept " + url);
			return c;
		} catch (SQLException e) {
			throw new IllegalStateException("Failed to connect to " + url + ": " + e.getMessage(), e);
		}
	}

	@Override
	protected final void closeResource(Object o)
	{
		try {
			((Connection) o).close();
		} catch (SQLException e) {
			// the connection is dropped either way
		}
	}
}
