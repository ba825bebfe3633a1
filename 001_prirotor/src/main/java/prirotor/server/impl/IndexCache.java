package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

/**
 * Support for combined "smart" prefix fuzzy indexes.
 */
public final class IndexCache
{
    /**
     * Keyed by level; tables are created on first request and kept for the life of the cache.
     */
    final Map<Integer, TableCache> indexes = new HashMap<>();

    private final String basePath;
    private final String suffix;
    private final short firstLevel;
    private final short lastLevel;

    /**
     * Create index container. Holds several index tables and manages them.
     * 
     * @param basePath path for index files
     * @param suffix suffix for index tables
     * @param firstLevel first key level
     * @param lastLevel last key level
     */
    public IndexCache(@NonNull String basePath, @NonNull String suffix, short firstLevel, short lastLevel)
    {
        this.basePath = basePath;
        this.suffix = suffix;
        this.firstLevel = firstLevel;
        this.lastLevel = lastLevel;
    }

    /**
     * Return a table for certain level key search
     * 
     * @param key key
     * @param level level to search necessary part
     * @return table iterator ready to search for a key
     */
    public final synchronized @NonNull IndexedTableIterator getIndex(int key, int level) throws RaveException
    {
        TableCache index = indexes.get(level);
        if (index == null) {
            index = createIndex(level);
        }
        // Keys are looked up by their decimal string form.
        return index.lookup(Integer.toString(key));
    }

    private final synchronized @NonNull TableCache createIndex(int level) throws RaveException
    {
        // Every table shares the same first level and a single-element last level list.
        TableCache index = new TableCache(basePath, suffix, level, firstLevel, new short[] { lastLevel });
        indexes.put(level, index);
        return index;
    }
}
