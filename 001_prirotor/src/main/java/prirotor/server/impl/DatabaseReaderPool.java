/*
 * Supplies an ObjectPool with GeoIP2 DatabaseReader instances that all open the same database
 * file: the pool obtains new readers through createResource and disposes of them through
 * closeResource. Both methods turn an IOException into an unchecked RuntimeException.
 */
package prirotor.server.impl;

import com.maxmind.geoip2.DatabaseReader;

import java.io.File;
import java.io.IOException;

/**
 * Pool of {@link DatabaseReader} objects. See {@link ObjectPool} for more details.
 */
public final class DatabaseReaderPool extends ObjectPool {
    private File databaseFile;

    /**
     * maxSize, idleMillis and cleanupMillis are passed to ObjectPool unchanged; databaseFile is
     * stored only after the super constructor returns.
     */
    public DatabaseReaderPool(File databaseFile, int maxSize, int idleMillis, int cleanupMillis) {
        super(maxSize, idleMillis, cleanupMillis);
        this.databaseFile = databaseFile;
    }

    private DatabaseReader openReader() {
        try {
            DatabaseReader reader = new DatabaseReader.Builder(databaseFile).build();
            return reader;
        } catch (IOException e) {
            throw new RuntimeException("Failed to create DatabaseReader for " + databaseFile.getName() + ".");
        }
    }

    @Override
    protected final void closeResource(Object o) {
        // The cast relies on the pool holding only objects that createResource produced.
        DatabaseReader reader = (DatabaseReader) o;
        try {
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to close DatabaseReader.");
        }
    }

    @Override
    protected final Object createResource() {
        return openReader();
    }

}
