package prirotor.server.impl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * File access that keeps the contents of small files in memory, so that files read again and
 * again, such as dataset records, are read from disk once. A cached file is read again when its
 * length or modification time changes, and dropped before it is written.
 */
final class CachedFileAccess implements FileAccess {
    /** Files up to this size are cached. */
    private static final long MAX_FILE = 1 << 20;

    /** Total size of the cached contents. */
    private static final long MAX_TOTAL = 16 << 20;

    private static final class Entry {
        final byte[] data;
        final long modified;

        Entry(byte[] data, long modified) {
            this.data = data;
            this.modified = modified;
        }
    }

    /**
     * Access order (third argument true): iteration starts at the file used longest ago, so
     * eviction below removes the oldest first.
     */
    private final LinkedHashMap<String, Entry> files = new LinkedHashMap<String, Entry>(16, 0.75f, true);
    private long total = 0;

    @Override
    public final synchronized InputStream openInput(File file) throws IOException {
        long length = file.length();
        // Larger files are streamed from disk every time and never enter the cache.
        if (length > MAX_FILE)
            return new FileInputStream(file);
        String key = file.getAbsolutePath();
        Entry e = files.get(key);
        // A changed length or modification time means the file was rewritten. The old entry is
        // dropped first so that total stays the sum of the cached arrays.
        if (e == null || e.data.length != length || e.modified != file.lastModified()) {
            drop(key);
            e = new Entry(Files.readAllBytes(file.toPath()), file.lastModified());
            files.put(key, e);
            total += e.data.length;
            // Evicts from the least recently used end until the total fits. It stops at the entry
            // just read, so that entry is never evicted.
            for (java.util.Iterator<Map.Entry<String, Entry>> it = files.entrySet().iterator(); total > MAX_TOTAL
                    && it.hasNext();) {
                Map.Entry<String, Entry> oldest = it.next();
                if (oldest.getValue() == e)
                    break;
                total -= oldest.getValue().data.length;
                it.remove();
            }
        }
        // Each caller gets its own stream over the shared array.
        return new ByteArrayInputStream(e.data);
    }

    @Override
    public final synchronized void beforeWrite(File file) {
        drop(file.getAbsolutePath());
    }

    @Override
    public final synchronized void release() {
        files.clear();
        total = 0;
    }

    private void drop(String key) {
        Entry e = files.remove(key);
        if (e != null)
            total -= e.data.length;
    }
}
