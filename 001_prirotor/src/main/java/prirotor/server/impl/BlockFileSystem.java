/*
 * Wraps a PlainFileSystem, shares its root and passes each call straight through to it, except
 * that reads go through a buffer of blockSize bytes, so the underlying file stream is read in
 * larger pieces.
 */
package prirotor.server.impl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A file system that reads its files in chunks of a fixed size; everything else is done by the
 * plain file system it wraps.
 */
final class BlockFileSystem extends FileSystem {
    private final PlainFileSystem files;
    private final int blockSize;

    BlockFileSystem(PlainFileSystem files, long blockSize) {
        super(files.getRoot());
        this.files = files;
        // Capped at Integer.MAX_VALUE because the buffer is an array; blockSize must still be
        // positive, as BufferedInputStream rejects a size of 0 or less when a file is opened.
        this.blockSize = (int) Math.min(blockSize, Integer.MAX_VALUE);
    }

    @Override
    public final InputStream openForRead(String path) throws IOException {
        // Closing the returned stream also closes the wrapped file stream.
        return new BufferedInputStream(files.openForRead(path), blockSize);
    }

    @Override
    public final void listEntries(String path, String fileExtension, boolean showHidden, Vector directories,
            Vector entries) throws IOException {
        files.listEntries(path, fileExtension, showHidden, directories, entries);
    }

    @Override
    public final boolean exists(String path) {
        return files.exists(path);
    }

    @Override
    protected final long lengthOf(String path) throws IOException {
        return files.lengthOf(path);
    }

    @Override
    public final OutputStream openForWrite(String path) throws IOException {
        return files.openForWrite(path);
    }

    @Override
    public final OutputStream openForAppend(String path) throws IOException {
        return files.openForAppend(path);
    }

    @Override
    public final boolean isDirectory(String path) throws IOException {
        return files.isDirectory(path);
    }

    @Override
    public final void deleteRecursively(String path) throws IOException {
        files.deleteRecursively(path);
    }

    @Override
    public final long deleteFile(String path) throws IOException {
        return files.deleteFile(path);
    }
}
