package prirotor.server.impl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The loaded tiles of a tiled raster layer, up to a size in bytes. When full, the tiles used
 * longest ago go first, except those of the current selection.
 */
public final class TileCache {
    private final long maxSize;
    private long size = 0;
    /** In access order, the one used longest ago first. */
    private final LinkedHashMap<TileCoordinate, Tile> tiles = new LinkedHashMap<TileCoordinate, Tile>(16, 0.75f, true);
    private TileSelection selection;

    /**
     * @param maxSize bytes the tiles may take, counting four bytes per pixel
     */
    public TileCache(long maxSize) {
        this.maxSize = maxSize;
    }

    /** The tile, or null when it is not loaded. */
    public final synchronized Tile get(TileCoordinate key) {
        return tiles.get(key);
    }

    public final synchronized void put(TileCoordinate key, Tile tile) {
        final Tile old = tiles.put(key, tile);
        if (old != null) {
            size -= sizeOf(old);
        }
        size += sizeOf(tile);
        // Going from the front evicts the tiles used longest ago first. Selected tiles are
        // skipped, so size stays above maxSize when the selection alone is larger. The new tile
        // can itself be evicted when it is not selected.
        final Iterator<Map.Entry<TileCoordinate, Tile>> it = tiles.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            final Map.Entry<TileCoordinate, Tile> entry = it.next();
            if (selection == null || !selection.contains(entry.getKey())) {
                size -= sizeOf(entry.getValue());
                it.remove();
            }
        }
    }

    /** Bytes the tiles take. */
    public final synchronized long getSize() {
        return size;
    }

    /** The tiles shown now, kept when the cache is full. */
    public final synchronized void setSelection(TileSelection selection) {
        this.selection = selection;
    }

    private static long sizeOf(Tile tile) {
        // For example, a 256 x 256 tile counts 262,144 bytes.
        return 4L * tile.image.getWidth(null) * tile.image.getHeight(null);
    }
}
