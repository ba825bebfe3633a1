package prirotor.server.impl;

import java.io.File;
import java.util.ArrayList;

import prirotor.GeoDataset;
import prirotor.RaveException;

/**
 * One index of the objects of a class by the value of an attribute, at one key level. It is a
 * dataset file <code>&lt;base&gt;/&lt;dataset&gt;.&lt;class id&gt;.&lt;attribute id&gt;/&lt;level&gt;</code>
 * whose root has one child, the top of a tree of IndexEntry clusters with LeafEntry clusters
 * below, all in the same file at the positions their parents give.
 */
final class TableCache {
    /** Loaded index data above this many bytes is dropped when no lookup is open. */
    private static final long LIMIT = 4 << 20;

    /** The lookups open on any index. */
    private static final ArrayList<IndexedTableIterator> open = new ArrayList<IndexedTableIterator>();

    final GeoDataset dataset;
    private final File folder;
    private final int level;

    TableCache(String base, String suffix, int level, short classId, short[] attributeIds) throws RaveException {
        // Only attributeIds[0] goes into the folder name.
        this.folder = new File(base, suffix + "." + classId + "." + attributeIds[0]);
        this.level = level;
        this.dataset = new GeoDataset(folder.getPath(), Integer.toString(level));
    }

    /** Starts a case insensitive lookup of a key; a key ending with '*' matches as a prefix. */
    final IndexedTableIterator lookup(String key) throws RaveException {
        return new IndexedTableIterator(dataset.getRootCluster(), key, this, FileStore.obtain(folder, level));
    }

    static void register(IndexedTableIterator it) {
        // releaseSize takes the same lock, so clusters are not dropped while a lookup is being
        // registered.
        synchronized (open) {
            open.add(it);
        }
    }

    static void unregister(IndexedTableIterator it) {
        synchronized (open) {
            open.remove(it);
        }
    }

    /** The size of a cluster and its loaded descendants, in bytes. */
    final long sizeOf(DatasetCluster cluster) {
        // Children that are not loaded are null and add nothing.
        long size = cluster.computeSize();
        for (int i = 0; i < cluster.children.length; i++)
            if (cluster.children[i] != null)
                size += sizeOf(cluster.children[i]);
        return size;
    }

    /**
     * Drops the loaded clusters below top when they take more than the limit and no lookup is
     * open; they are read again when needed.
     */
    static void releaseSize(DatasetCluster top, long size) {
        synchronized (open) {
            // 4 << 20 is 4194304 bytes. Exactly that size is kept; anything more is dropped.
            if (size <= LIMIT || !open.isEmpty())
                return;
            // Only the direct children of top are cut; top itself stays loaded.
            for (int i = 0; i < top.children.length; i++)
                top.children[i] = null;
        }
    }
}
