/*
 * Pools JDBC connections to a geocoder database and builds prepared statements from a fixed table
 * of SQL templates. fromConfig reads the driver, connection string and credentials, and open
 * returns one shared pool per url, user and partitioning flag, held weakly. Callers get a
 * statement through prepareStatement, which caches it on the connection, or through
 * prepareUncached; both check out a connection with acquire. The connection stays out until
 * releaseStatement or closeAndRelease hands it back through release. acquire, release and
 * closeIdle synchronize on the pool, and acquire waits on it when ten connections exist and none
 * is free.
 */
package prirotor.server.impl;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public final class GeocoderDatabase {
    private boolean suffixPartitioning;
    private final String url;
    private final String user;
    private final String password;
    /**
     * SQL templates indexed by query id. '$' is replaced with the table name, '#' with the
     * caller's extra text, and '?' marks bound parameters.
     */
    private static final String[] queries;
    private static final Logger log;
    /**
     * Shared pools keyed by url, user and partitioning flag, filled by open. A pool referenced
     * only from here can be collected, and its finalize then closes its idle connections.
     */
    private static final Map<String, WeakReference<GeocoderDatabase>> pools;
    private final ArrayList<PooledConnection> freeConnections;
    private final ArrayList<PooledConnection> usedConnections;
    /**
     * Counts free plus in-use connections and is capped at 10 by acquire. shutdown reads it to
     * decide whether to stop the embedded database.
     */
    private int connectionCount;
    /**
     * Instantiated in the constructor from the configured class name; connections are opened
     * through it directly rather than by a DriverManager lookup.
     */
    private Driver driver;

    static {
        (queries = new String[25])[4] = "SELECT count(*) from $ WHERE 1 = 1";
        GeocoderDatabase.queries[5] = "SELECT name, id, parent FROM $ WHERE 1 = 1";
        GeocoderDatabase.queries[6] = "SELECT name, id, parent, aliasId FROM $ WHERE 1 = 1";
        GeocoderDatabase.queries[14] = "SELECT id, partition FROM $ WHERE 1 = 1";
        GeocoderDatabase.queries[0] = "SELECT name, id, parent from $ WHERE name = ?";
        GeocoderDatabase.queries[1] = "SELECT name, id, parent from $ WHERE name like ?";
        GeocoderDatabase.queries[8] = "SELECT name, id, parent, aliasId from $ WHERE name like ?";
        GeocoderDatabase.queries[20] = "SELECT name, id, parent, type, code, priority, lon, lat from $ WHERE id = ?";
        GeocoderDatabase.queries[2] = "SELECT name, id, parent, type, code, priority, x, y from $ WHERE id = ?";
        GeocoderDatabase.queries[21] = "SELECT name, id, parent, type, code, priority, lon, lat, aliasId from $ WHERE aliasId = ?";
        GeocoderDatabase.queries[7] = "SELECT name, id, parent, type, code, priority, x, y, aliasId from $ WHERE aliasId = ?";
        GeocoderDatabase.queries[22] = "SELECT name, id, parent, type, code, priority, lon, lat, aliasId from $ WHERE id = ?";
        GeocoderDatabase.queries[13] = "SELECT name, id, parent, type, code, priority, x, y, aliasId from $ WHERE id = ?";
        GeocoderDatabase.queries[23] = "SELECT name, id, parent, type, code, priority, lon, lat, 'dummy', partition from $ WHERE id = ?";
        GeocoderDatabase.queries[9] = "SELECT name, id, parent, type, code, priority, x, y, 'dummy', partition from $ WHERE id = ?";
        GeocoderDatabase.queries[24] = "SELECT name, id, parent, type, code, priority, lon, lat, aliasId, partition from $ WHERE aliasId = ?";
        GeocoderDatabase.queries[10] = "SELECT name, id, parent, type, code, priority, x, y, aliasId, partition from $ WHERE aliasId = ?";
        GeocoderDatabase.queries[11] = "SELECT firstNum, lastNum, side, intermediate, id from $ WHERE aiid = ?";
        GeocoderDatabase.queries[12] = "SELECT firstNum, lastNum, side, intermediate, aiid from $ WHERE id = ? ORDER by aiid";
        GeocoderDatabase.queries[15] = "SELECT * from $";
        GeocoderDatabase.queries[16] = "SELECT name, lon, lat from $ WHERE aiid=? and name like ?";
        GeocoderDatabase.queries[17] = "SELECT aiid, name, lon, lat from $ WHERE sindex IN(?)";
        GeocoderDatabase.queries[18] = "SELECT name, x, y # from $ WHERE aiid=? and name like ?";
        GeocoderDatabase.queries[19] = "SELECT aiid, name, x, y # from $ WHERE sindex IN(?)";
        log = Logger.getLogger("prirotor.server.geocodemodule.GCDatabase");
        pools = new ConcurrentHashMap<String, WeakReference<GeocoderDatabase>>();
    }

    /**
     * Runs closeIdle on each pool whose weak reference has not yet been cleared.
     */
    public static synchronized void closeAll() {
        for (final WeakReference<GeocoderDatabase> db : GeocoderDatabase.pools.values()) {
            final GeocoderDatabase pool;
            if ((pool = db.get()) != null) {
                pool.closeIdle();
            }
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        try {
            this.closeIdle();
        } finally {
            super.finalize();
        }
    }

    /**
     * Shuts each free connection, lowering the count before each shutdown so that the last one can
     * stop the database. The in-use list is only cleared, so those connections are not shut here,
     * and a later release of one of them finds no match.
     */
    public final synchronized void closeIdle() {
        this.usedConnections.clear();
        while (!this.freeConnections.isEmpty()) {
            final PooledConnection c = this.freeConnections.remove(this.freeConnections.size() - 1);
            --this.connectionCount;
            GeocoderDatabase.log.trace("Removing old connection" + " to " + this.url + " (" + this.connectionCount + ")");
            c.shutdown();
        }
    }

    /**
     * Returns a connection marked in use, reusing a fresh free one when possible. With fewer than
     * 10 connections it opens a new one at once. At 10 it waits on the pool in steps of about 20
     * seconds, woken by release, for up to a minute. After that it treats the oldest in-use
     * connection as lost, shuts it and opens a replacement. If opening fails, the RaveException
     * propagates and the count is unchanged.
     */
    @NonNull
    synchronized PooledConnection acquire() throws RaveException {
        PooledConnection conn;
        if ((conn = this.takeFree()) != null) {
            return conn;
        }
        GeocoderDatabase.log.trace("DB-connections: " + this.connectionCount + " Free: " + this.freeConnections.size()
                + " Used: " + this.usedConnections.size());
        if (this.connectionCount >= 10) {
            // Pool is full: wait up to a minute for a connection to be returned
            final long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() - startTime < 60000L) {
                try {
                    // wait gives up the pool's lock so that release can run and notify. An
                    // interrupt is swallowed, and the loop keeps going until the minute is up.
                    this.wait(20001L);
                } catch (InterruptedException ex) {
                }
                if ((conn = this.takeFree()) != null) {
                    return conn;
                }
            }
            GeocoderDatabase.log.error("Timeout waiting for connections, assuming it is lost");
            if (!this.usedConnections.isEmpty()) {
                // Index 0 is the connection checked out longest ago, since both acquire paths
                // append to the end.
                this.usedConnections.remove(0).shutdown();
                --this.connectionCount;
            }
        }
        final PooledConnection connection;
        this.usedConnections.add(connection = new PooledConnection(this.url, this.user, this.password));
        ++this.connectionCount;
        GeocoderDatabase.log.trace("Adding connection to " + this.url + " (" + this.connectionCount + ")");
        return connection;
    }

    /**
     * Pops free connections from the end, so the most recently returned goes first, and hands out
     * the first one younger than an hour (3600000 ms). Older ones are shut and uncounted; a
     * connection created 70 minutes ago is closed and the next one is tried. Returns null when
     * none is left; callers hold the pool lock.
     */
    @Nullable
    private PooledConnection takeFree() {
        while (!this.freeConnections.isEmpty()) {
            final PooledConnection c = this.freeConnections.remove(this.freeConnections.size() - 1);
            if (System.currentTimeMillis() - c.createdAt < 3600000L) {
                this.usedConnections.add(c);
                return c;
            }
            --this.connectionCount;
            GeocoderDatabase.log.trace("Removing old connection to " + this.url + " (" + this.connectionCount + ")");
            c.shutdown();
        }
        return null;
    }

    /**
     * Moves the connection back to the free list, matching by identity against the wrapped JDBC
     * connection. Waiters in acquire are woken only when the pool is full and the free list has
     * just gone from empty to one entry. An unknown connection is only logged.
     */
    synchronized void release(@NonNull final Connection conn) {
        for (int i = 0; i < this.usedConnections.size(); ++i) {
            PooledConnection pc;
            if ((pc = this.usedConnections.get(i)).connection == conn) {
                this.usedConnections.remove(i);
                this.freeConnections.add(pc);
                if (this.freeConnections.size() == 1 && this.connectionCount >= 10) {
                    this.notifyAll();
                }
                return;
            }
        }
        GeocoderDatabase.log.error("Returned connection not found in pool");
    }

    /**
     * Returns the pool registered under url|user|flag if its weak reference still holds one,
     * otherwise builds and registers a new one. The class-wide lock keeps two callers from
     * creating two pools for the same key.
     */
    @NonNull
    private static synchronized GeocoderDatabase open(@NonNull final String driver, @NonNull final String url,
            @NonNull final String user, @NonNull final String password, final boolean flatNames,
            @NonNull final ClassLoader classLoader) throws RaveException {
        final String name = url + "|" + user + "|" + flatNames;
        final WeakReference<GeocoderDatabase> pref = GeocoderDatabase.pools.get(name);
        GeocoderDatabase pool = (pref == null) ? null : pref.get();
        if (pool != null) {
            return pool;
        }
        GeocoderDatabase.log.trace("Opening database " + url);
        pool = new GeocoderDatabase(driver, url, user, password, flatNames, classLoader);
        GeocoderDatabase.log.trace("Done opening database");
        GeocoderDatabase.pools.put(name, new WeakReference<GeocoderDatabase>(pool));
        return pool;
    }

    /**
     * Reads driver, connection, user, password and suffixPartitioning from the config node; user
     * and password default to empty, and suffixPartitioning to true. Any '$HERE' in the connection
     * string becomes the path of the config's own location, letting a database be named relative
     * to the config.
     */
    @NonNull
    public static GeocoderDatabase fromConfig(@NonNull final ConfigNode cfg, @NonNull final ClassLoader classLoader)
            throws Exception {
        final String driver = cfg.getValue("driver");
        String url = cfg.getValue("connection");
        final String configPath = cfg.absolutePath("");
        GeocoderDatabase.log.debug("Config absolute path " + configPath);
        final Url configUrl = Url.parse(configPath);
        GeocoderDatabase.log.debug("Canonical path to config " + configUrl);
        final String path = configUrl.getPath();
        GeocoderDatabase.log.debug("Path to config " + path);
        url = url.replace("$HERE", path);
        final String name = cfg.getValue("user", "");
        final String password = cfg.getValue("password", "");
        return open(driver, url, name, password, cfg.getValue("suffixPartitioning", true), classLoader);
    }

    /**
     * Only loads and instantiates the driver class with the given class loader; no connection is
     * opened until acquire. Any failure, including a missing class, becomes a RaveException.
     */
    private GeocoderDatabase(@NonNull final String driver, @NonNull final String url, @NonNull final String user,
            @NonNull final String password, final boolean suffixPartitioning, @NonNull final ClassLoader classLoader)
            throws RaveException {
        this.suffixPartitioning = false;
        this.freeConnections = new ArrayList<PooledConnection>();
        this.usedConnections = new ArrayList<PooledConnection>();
        this.connectionCount = 0;
        this.suffixPartitioning = suffixPartitioning;
        this.url = url;
        this.user = user;
        this.password = password;
        try {
            this.driver = (Driver) Class.forName(driver, true, classLoader).newInstance();
        } catch (Throwable e) {
            GeocoderDatabase.log.error("Could not open connection to geocoder database " + url, e);
            throw new RaveException(
                    "Could not open connection to geocoder database " + url + " (" + e + ")");
        }
    }

    /**
     * Adds the clause that picks an area's rows from a shared table, before any ORDER BY, with the
     * area id as a text literal.
     */
    @NonNull
    private static String areaFilter(@NonNull final String query, @NonNull final String areaId) {
        // Single quotes are doubled so the id stays one SQL string literal, e.g. o'x becomes
        // 'o''x'. Template 12 with area 7 reads WHERE id = ? and areaid='7' ORDER by aiid.
        final String clause = " and areaid='" + areaId.replace("'", "''") + "'";
        // The match is case-sensitive, with the same casing as the templates.
        final int order = query.indexOf(" ORDER by");
        return order < 0 ? query + clause : query.substring(0, order) + clause + query.substring(order);
    }

    /**
     * Returns a statement for query id on a freshly acquired connection, reusing one cached on
     * that connection under the same key. The connection stays checked out, and the caller hands
     * the statement to releaseStatement, which returns the connection without closing the cached
     * statement. On any failure the connection is released before a RaveException is thrown.
     */
    @NonNull
    public final PreparedStatement prepareStatement(final int id, @NonNull final String table,
            final String areaId, @Nullable final String extra) throws RaveException {
        final PooledConnection pooled = this.acquire();
        try {
            // The cache key is the query id followed by the qualified table, the area (whose
            // filter a shared table's query holds) and any extra text.
            final String qualTable = (this.suffixPartitioning && areaId != null) ? (table + "_" + areaId) : table;
            // For id 5, table names and area 7, the key is 5names_7|7 with suffix partitioning and
            // 5names|7 without it.
            String name = id + qualTable + "|" + areaId;
            if (extra != null) {
                name += extra;
            }
            PreparedStatement result;
            if ((result = pooled.statements.get(name)) == null) {
                result = pooled.prepareStatement(id, table, areaId, extra);
                pooled.statements.put(name, result);
            }
            return result;
        } catch (Exception e) {
            this.release(pooled.connection);
            throw new RaveException(e.getMessage());
        }
    }

    /**
     * Builds a fresh statement on every call and caches nothing, so closeAndRelease, which closes
     * it and returns the connection, matches this method.
     */
    @NonNull
    public final PreparedStatement prepareUncached(final int id, @NonNull final String table, final String areaId,
            final String extra) throws RaveException {
        final PooledConnection pooled = this.acquire();
        // The extra argument is passed on here, so any '#' in the template is replaced by it.
        try {
            return pooled.prepareStatement(id, table, areaId, extra);
        } catch (RaveException e) {
            this.release(pooled.connection);
            throw e;
        }
    }

    /**
     * Leaves the statement open, since prepareStatement may have cached it for the next call on
     * the same connection.
     */
    public final void releaseStatement(@NonNull final PreparedStatement sth) {
        try {
            this.release(sth.getConnection());
        } catch (SQLException e) {
            GeocoderDatabase.log.error("Returning query", e);
            this.usedConnections.clear();
        }
    }

    public final void closeAndRelease(@NonNull final PreparedStatement sth) {
        try {
            // The connection is read before the statement is closed, as JDBC statements generally
            // throw once closed.
            final Connection conn = sth.getConnection();
            sth.close();
            this.release(conn);
        } catch (SQLException e) {
            GeocoderDatabase.log.error("Returning query", e);
            this.usedConnections.clear();
        }
    }

    /**
     * Hands out a pooled JDBC connection directly. It stays counted as in use until it is passed
     * back to the package-private release.
     */
    @NonNull
    public final Connection getConnection() throws RaveException {
        final PooledConnection conn = this.acquire();
        return conn.connection;
    }

    /**
     * One JDBC connection, the statements cached on it by the pool's prepareStatement, and its
     * creation time, which takeFree uses to retire it after an hour.
     */
    final class PooledConnection {
        @NonNull
        Connection connection;
        final Map<String, PreparedStatement> statements;
        final long createdAt;
        private final String user;
        private final String password;
        private final String url;

        /**
         * Makes two connection attempts, sleeping 10 seconds after each failure, and throws a
         * RaveException carrying the last error if neither succeeds. User and password are sent
         * only when they have text. A null from the driver, meaning it did not accept the url,
         * counts as a failed attempt.
         */
        public PooledConnection(@NonNull final String url, @NonNull final String user, @NonNull final String password)
                throws RaveException {
            this.statements = new ConcurrentHashMap<String, PreparedStatement>();
            this.createdAt = System.currentTimeMillis();
            this.user = user;
            this.password = password;
            this.url = url;
            Throwable exception = null;
            for (int i = 0; i < 2; ++i) {
                try {
                    final Properties p = new Properties();
                    if (StringUtil.hasText(user)) {
                        p.setProperty("user", user);
                    }
                    if (StringUtil.hasText(password)) {
                        p.setProperty("password", password);
                    }
                    // This DriverManager setting is JVM-wide, so it applies to every DriverManager
                    // use in the process.
                    DriverManager.setLoginTimeout(10);
                    Connection result;
                    if ((result = GeocoderDatabase.this.driver.connect(url, p)) != null) {
                        this.connection = result;
                        return;
                    }
                    throw new RaveException("Could not open connection to geocoder database " + url);
                } catch (Throwable e) {
                    exception = e;
                    GeocoderDatabase.log
                            .warn("Failed to open connection to " + url + ", retrying", exception);
                    if (i >= 2) {
                        continue;
                    }
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException e2) {
                    }
                }
            }
            throw new RaveException(
                    "Could not open connection to geocoder database " + url + " (" + exception + ")");
        }

        /**
         * Expands each '?' into as many placeholders as str has comma-separated values, then binds
         * the trimmed values to every expansion in order. Template 17 with "a, b" becomes IN(?, ?)
         * bound to a and b. Template 16 with "x,y" has two markers, giving aiid=?, ? and name like
         * ?, ? bound to x, y, x, y. The result is not cached.
         */
        @NonNull
        public final PreparedStatement prepareParameterized(final int id, @NonNull final String str,
                @NonNull final String table, final String areaId, final String extra) throws RaveException {
            final String qualTable = (GeocoderDatabase.this.suffixPartitioning && areaId != null)
                    ? (table + "_" + areaId) : table;
            if (id >= 0 && id < GeocoderDatabase.queries.length) {
                String qString = GeocoderDatabase.queries[id].replace("$", qualTable);
                if (extra != null) {
                    qString = qString.replace("#", extra);
                }
                // Without suffix partitioning, all areas share one table and rows are filtered by
                // an areaid clause added to the query; with it, the area goes into the table
                // name instead.
                if (!GeocoderDatabase.this.suffixPartitioning && areaId != null) {
                    qString = areaFilter(qString, areaId);
                }
                final String[] values = str.split(",");
                final StringBuilder placeholders = new StringBuilder();
                for (int v = 0; v < values.length; ++v) {
                    if (v > 0) {
                        placeholders.append(", ");
                    }
                    placeholders.append('?');
                }
                // Counted after table, extra text and area filter are substituted, so a '?'
                // introduced by them also gets values bound.
                int occurrences = 0;
                for (int c = 0; c < qString.length(); ++c) {
                    if (qString.charAt(c) == '?') {
                        ++occurrences;
                    }
                }
                final String query = qString.replace("?", placeholders.toString());
                try {
                    final PreparedStatement statement = this.connection.prepareStatement(query);
                    int index = 1;
                    for (int o = 0; o < occurrences; ++o) {
                        for (final String value : values) {
                            statement.setString(index++, value.trim());
                        }
                    }
                    return statement;
                } catch (SQLException e) {
                    throw new RaveException(
                            "Failed to create statement " + query + " (" + e.getMessage() + ")");
                }
            }
            throw new RaveException("Internal Error: Invalid id for query");
        }

        /**
         * Fills in table, extra text and area filter for query id and prepares the statement
         * unbound. An id outside the table gives a RaveException.
         */
        @NonNull
        public final PreparedStatement prepareStatement(final int id, @NonNull final String table,
                final String areaId, final String extra) throws RaveException {
            final String qualTable = (GeocoderDatabase.this.suffixPartitioning && areaId != null)
                    ? (table + "_" + areaId) : table;
            if (id >= 0 && id < GeocoderDatabase.queries.length) {
                String query = GeocoderDatabase.queries[id].replace("$", qualTable);
                if (extra != null) {
                    query = query.replace("#", extra);
                }
                if (!GeocoderDatabase.this.suffixPartitioning && areaId != null) {
                    query = areaFilter(query, areaId);
                }
                try {
                    return this.connection.prepareStatement(query);
                } catch (SQLException e) {
                    throw new RaveException(
                            "Failed to create statement " + query + " (" + e.getMessage() + ")");
                }
            }
            throw new RaveException("Internal Error: Invalid id for query");
        }

        /**
         * Closes cached statements, logging and skipping each failure, then the connection.
         * closeIdle and takeFree lower connectionCount before calling this, so the last connection
         * they retire triggers the database shutdown below.
         */
        public final void shutdown() {
            try {
                for (final PreparedStatement statement : this.statements.values()) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        GeocoderDatabase.log.error("Failed to close statement", e);
                    }
                }
                this.connection.close();
            } catch (SQLException e) {
                GeocoderDatabase.log.error("Failed to close connection", e);
            }
            // Opening the url with ";shutdown=true" asks the embedded database to shut down, which
            // is done only once the pool counts no other connection.
            // Success is reported by an SQLException, so an ordinary return is logged as a
            // failure.
            if (GeocoderDatabase.this.connectionCount != 0) {
                return;
            }
            try (Connection connection = DriverManager.getConnection(this.url + ";shutdown=true", this.user,
                    this.password)) {
                GeocoderDatabase.log.warn("Failed to shutdown database connection.");
            } catch (SQLException e) {
                GeocoderDatabase.log.trace("Derby shutting down.", e);
            }
        }
    }
}
