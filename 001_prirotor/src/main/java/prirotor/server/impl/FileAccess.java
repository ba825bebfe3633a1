package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * How a PlainFileSystem opens its files for reading, so that reads can be served from a cache.
 */
public interface FileAccess {
    /**
     * Reads go through here rather than straight to the file, so a cached copy can answer.
     */
    InputStream openInput(File file) throws IOException;

    /** Called before a file is written or deleted. */
    void beforeWrite(File file) throws IOException;

    /** Drops whatever is held open or cached. */
    void release();
}
