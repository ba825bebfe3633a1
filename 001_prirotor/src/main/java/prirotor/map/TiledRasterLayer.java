/*
 * Draws a raster map layer from a pyramid of square image tiles, each level indexed by zoom step
 * and covering twice the ground size of the one below. On its first active refresh, needsRefresh
 * initializes the tile source and creates a loader. It then asks the loader for the tiles that
 * cover the visible area. When draw runs, it takes whatever tiles are cached for that same
 * selection and falls back to coarser cached tiles for any that are missing. It paints them coarse
 * to fine. configure can run again through setProperties; it replaces the cache, stops the old
 * loader's queue and makes the next refresh initialize again.
 */
package prirotor.map;

import com.mivalor.debug.Logger;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.server.impl.Bounds2D;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.Coordinate2D;
import prirotor.server.impl.CoordinatePoint;
import prirotor.server.impl.GeoSize;
import prirotor.server.impl.RasterLayer;
import prirotor.server.impl.ServerUtil;
import prirotor.server.impl.Tile;
import prirotor.server.impl.TileCache;
import prirotor.server.impl.TileCacher;
import prirotor.server.impl.TileCoordinate;
import prirotor.server.impl.TileLoader;
import prirotor.server.impl.TileMapSource;
import prirotor.server.impl.TileRect;
import prirotor.server.impl.TileSelection;
import prirotor.server.impl.TileSource;

public final class TiledRasterLayer extends RasterLayer {
    private boolean initialized = false;
    private static final Logger log = Logger.get("prirotor.map.TiledRasterLayer");
    /**
     * Drawing order: coarser levels first, so that the finer tiles are drawn over the coarser
     * ones that stand in for missing tiles; then by row and column.
     */
    private static final Comparator<TileCoordinate> COMPARATOR = new Comparator<TileCoordinate>() {
        public int compare(TileCoordinate a, TileCoordinate b) {
            if (a.zoomStep != b.zoomStep) return b.zoomStep - a.zoomStep;
            if (a.ty != b.ty) return a.ty < b.ty ? -1 : 1;
            return a.tx < b.tx ? -1 : (a.tx == b.tx ? 0 : 1);
        }
    };
    /**
     * Scales the view's ground size per pixel when choosing a level, so a larger value lets
     * coarser levels be chosen.
     */
    private double resolutionFactor = 1.0;
    private TileSource tileSource;
    /**
     * Stays null until initTiles succeeds, and is then reused until configure stops its queue.
     */
    private TileLoader tileLoader;
    private TileCache tileCache;

    public TiledRasterLayer(ConfigNode layerDef, MapResources resources) throws Exception {
        super(layerDef, resources);
        if (this.getName().equals("")) {
            this.setName("TiledRasterLayer");
        }
        this.configure(layerDef);
    }

    private void configure(ConfigNode node) throws ConfigException {
        // The source is chosen in a fixed order: a "url" value on the node itself, then a
        // "TileCacher" sub-node, then a "TileMapResource" sub-node; if none of these is present,
        // configuration fails.
        long cacheSize = ServerUtil.readCacheSize(node);
        this.resolutionFactor = node.getValue("resolutionFactor", this.resolutionFactor);
        ConfigNode subNode = node;
        this.tileSource = node.hasValue("url") ? new TileCacher(subNode) : ((subNode = subNode.getSubNode("TileCacher")) != null ? new TileCacher(subNode) : null);
        if (this.tileSource == null) {
            this.tileSource = (subNode = node.getSubNode("TileMapResource")) != null ? new TileMapSource(subNode) : null;
        }
        if (this.tileSource == null) {
            throw new ConfigException("Missing valid tile configuration.");
        }
        // Every configure call builds a fresh, empty cache, so tiles cached under an earlier
        // configuration are not reused.
        this.tileCache = new TileCache(cacheSize);
        if (this.tileLoader != null) {
            this.tileLoader.worker.queue.shutdown();
        }
        // Forces the next active needsRefresh to run initTiles again, so a loader is built for the
        // new source and cache.
        this.initialized = false;
    }

    @Override
    public final String getProperty(String key) {
        if ("cacheSize".equals(key)) {
            // Reports the cache size divided by 1024, so 2048000 is returned as "2000".
            return Long.valueOf(this.tileCache.getSize() / 1024L).toString();
        }
        return super.getProperty(key);
    }

    @Override
    protected final void setProperties(ConfigNode node) throws ConfigException {
        // The layer's own tile settings are applied before the base class handles the rest of the
        // node.
        this.configure(node);
        super.setProperties(node);
    }

    private void initTiles() {
        try {
            this.tileSource.init();
            // If init throws, the source has no levels, so the layer selects no tiles and draws
            // nothing.
            this.tileLoader = new TileLoader(this.tileSource, this.dirtyListener, this.tileCache);
        } catch (Exception e) {
            log.error("Failed to init tiles configuration.", e);
        }
    }

    @Override
    public final void draw(Graphics g) {
        if (!this.isActive()) {
            return;
        }
        TileSelection selection = this.selectTiles(this.getViewBounds());
        if (selection == null) {
            return;
        }
        // In synchronous mode, the call blocks until the loader has finished its jobs, so the
        // cache lookups below see the requested tiles.
        if (this.synchronous) {
            try {
                this.tileLoader.waitForImages();
            } catch (InterruptedException e) {
                log.error("Thread interrupted when waiting for jobs.", e);
            }
        }
        CoordinatePoint min = selection.rect.min;
        CoordinatePoint max = selection.rect.max;
        // Keyed by COMPARATOR, the map holds a shared fallback tile once. For example, missing
        // neighbours (2,2), (3,2), (2,3) and (3,3) all fall back to (1,1) one level up, and that
        // tile is drawn only once.
        TreeMap tiles = new TreeMap<TileCoordinate, Tile>(COMPARATOR);
        // The rectangle's max is exclusive, matching the column and row counts from selectTiles.
        for (int x = min.x; x < max.x; ++x) {
            for (int y = min.y; y < max.y; ++y) {
                this.collectTiles(tiles, new TileCoordinate(x, y, selection.level));
            }
        }
        this.drawTiles(g, tiles);
    }

    /**
     * When nothing is cached for a cell, no level is left to fall back to, and nothing is added,
     * the cell stays blank.
     */
    private void collectTiles(SortedMap tiles, TileCoordinate key) {
        while (true) {
            Tile tile;
            if ((tile = this.tileCache.get(key)) != null) {
                tiles.put(key, tile);
                return;
            }
            // not cached: fall back to the covering tile on the next level
            int level;
            if ((level = key.zoomStep + 1) >= this.tileSource.getLevelCount()) {
                return;
            }
            // Integer halving maps a tile onto the tile that contains it one level up; for
            // example, (5,3) becomes (2,1).
            key = new TileCoordinate(key.tx / 2, key.ty / 2, level);
        }
    }

    private void drawTiles(Graphics g, SortedMap tiles) {
        Iterator iterator = tiles.keySet().iterator();
        CoordinateTransformer transformer = this.getTransformer();
        // When no map component is attached, the tiles are drawn with a null component.
        Component component = this.getMapComponent() == null ? null : this.getMapComponent().getComponent();
        while (iterator.hasNext()) {
            TileCoordinate key = (TileCoordinate) iterator.next();
            Tile tile = (Tile) tiles.get(key);
            GeoSize scale = this.tileSource.getScale(key.zoomStep);
            // A tile's geographic extent is origin + index × tile size. With origin 0 and width
            // 100, tx = 3 spans 300 to 400.
            Coordinate2D min = new Coordinate2D(this.tileSource.getOriginX() + key.tx * scale.width,
                    this.tileSource.getOriginY() + key.ty * scale.height);
            Coordinate2D max = new Coordinate2D(this.tileSource.getOriginX() + (key.tx + 1) * scale.width,
                    this.tileSource.getOriginY() + (key.ty + 1) * scale.height);
            tile.draw(g, transformer, new Bounds2D(min, max), this.interpolationMode, component);
        }
    }

    @Override
    protected final boolean needsRefresh(boolean skip) {
        if (this.isActive() && !skip) {
            // The flag is set even when initTiles failed, so a failed initialization is not
            // retried until configure resets it.
            if (!this.initialized) {
                this.initTiles();
                this.initialized = true;
            }
            return this.needsUpdate(this.getViewBounds());
        }
        return false;
    }

    private boolean needsUpdate(Bounds2D viewBounds) {
        Bounds2D tileBounds = this.tileSource.bounds;
        // intersection of the view with the area covered by tiles
        Bounds2D visible;
        // Views that lie completely outside the tiled area need no loading.
        if (!viewBounds.intersects(tileBounds)) {
            visible = null;
        } else {
            visible = new Bounds2D(
                    Math.max(viewBounds.min.x, tileBounds.min.x),
                    Math.max(viewBounds.min.y, tileBounds.min.y),
                    Math.min(viewBounds.max.x, tileBounds.max.x),
                    Math.min(viewBounds.max.y, tileBounds.max.y));
        }
        if (visible == null) {
            return false;
        }
        TileSelection selection = this.selectTiles(visible);
        if (selection == null) {
            return false;
        }
        // The cache is given the selection before the load is requested, and the loader's answer
        // becomes the result of needsRefresh.
        this.tileCache.setSelection(selection);
        return this.tileLoader.request(selection);
    }

    private synchronized Bounds2D getViewBounds() {
        return ServerUtil.getTransformedBounds(this.getTransformer());
    }

    /**
     * The level search starts at the coarsest index and takes the first level whose ground size
     * per tile pixel is at most 1.5 × resolutionFactor × the view's ground size per pixel. For
     * example, tiles of 256 units over 256 pixels give 1 unit per pixel, and a view of 1000 units
     * over 500 pixels with factor 1 allows 3, so that level is taken. When no level fits, the
     * search ends below zero and level 0 is used.
     */
    private TileSelection selectTiles(Bounds2D bounds) {
        if (this.tileSource.getLevelCount() <= 0) {
            return null;
        }
        // first level, from the last one down, whose pixel size fits the current view resolution
        int level = this.tileSource.getLevelCount() - 1;
        while (level >= 0) {
            GeoSize scale = this.tileSource.getScale(level);
            if (scale.width / this.tileSource.getTileSize() <= this.getTransformer().getGeoWidth() / this.getTransformer().getWidth() * this.resolutionFactor * 1.5) break;
            --level;
        }
        if (level < 0) {
            level = 0;
        }
        GeoSize scale = this.tileSource.getScale(level);
        // Floor division gives the first and last cells touched. With origin 0 and width 100, x
        // from 150 to 420 gives minX 1, last 4, and 4 columns, so the rectangle runs from 1 to 5
        // exclusive.
        int minX = (int) Math.floor((bounds.min.x - this.tileSource.getOriginX()) / scale.width);
        int columns = (int) Math.floor((bounds.max.x - this.tileSource.getOriginX()) / scale.width) - minX + 1;
        int minY = (int) Math.floor((bounds.min.y - this.tileSource.getOriginY()) / scale.height);
        int rows = (int) Math.floor((bounds.max.y - this.tileSource.getOriginY()) / scale.height) - minY + 1;
        TileRect rect = new TileRect(minX, minY, minX + columns, minY + rows);
        return new TileSelection(rect, level);
    }

    @Override
    public final void close() {
        if (this.tileLoader != null) {
            this.tileLoader.worker.queue.shutdown();
        }
    }

    @Override
    protected final boolean isDirty() {
        // The layer counts as dirty only while a loader exists and its queue still holds jobs.
        return this.tileLoader != null && this.tileLoader.worker.queue.hasPendingJobs();
    }
}
