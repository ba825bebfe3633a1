package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loads the images of a raster layer's requests over HTTP on a worker pool, hands them to the
 * layer's {@link RequestQueue} (or, for a tiled layer, puts the tiles of its {@link TileSource}
 * into its {@link TileCache}) and tells the layer's listener when one has arrived.
 */
public final class TileLoader {
    private static final Logger logger = Logger.get("prirotor.map.TileLoader");

    public final ThreadPool worker;
    private final RequestQueue requests;
    private final ChangeListener listener;
    private final boolean newestOnly;
    private final TileSource source;
    private final TileCache cache;

    /**
     * @param requests where loaded images go
     * @param listener told after each load
     * @param newestOnly true to drop an image whose request is no longer the newest one taken
     *        by the queue, so that a view that has moved on never shows it
     */
    public TileLoader(RequestQueue requests, ChangeListener listener, boolean newestOnly) {
        this.requests = requests;
        this.listener = listener;
        this.newestOnly = newestOnly;
        this.source = null;
        this.cache = null;
        // A single thread loads requests one at a time, in the order they were queued.
        this.worker = new ThreadPool(1, "TileLoader");
    }

    /**
     * @param source where tiles are fetched
     * @param listener told after each load
     * @param cache where loaded tiles go
     */
    public TileLoader(TileSource source, ChangeListener listener, TileCache cache) {
        this.requests = null;
        this.listener = listener;
        this.newestOnly = false;
        this.source = source;
        this.cache = cache;
        this.worker = new ThreadPool(1, "TileLoader");
    }

    /** Drops the requests not yet started. */
    public final void flush() {
        // A load already running finishes and still delivers its image.
        worker.queue.clearJobs();
    }

    /**
     * Queues a request for loading.
     *
     * @return true, as the request is always queued
     */
    public final boolean request(final RasterRequest req) {
        worker.execute(new Runnable() {
            public void run() {
                load(req);
            }
        });
        return true;
    }

    /**
     * Queues the tiles of the selection that are not in the cache, in place of the tiles queued
     * before and not yet started.
     *
     * @return true when some tile was queued
     */
    public final boolean request(final TileSelection selection) {
        // Flushing first stops the fetching of tiles from an earlier selection the view has left.
        flush();
        boolean queued = false;
        // The rows and columns are half-open, as in TileRect.
        for (int x = selection.rect.min.x; x < selection.rect.max.x; ++x) {
            for (int y = selection.rect.min.y; y < selection.rect.max.y; ++y) {
                final TileCoordinate tile = new TileCoordinate(x, y, selection.level);
                // A tile still loading when flush ran is not in the cache yet and is queued again.
                // The second put replaces it and corrects the size.
                if (cache.get(tile) == null) {
                    worker.execute(new Runnable() {
                        public void run() {
                            load(tile);
                        }
                    });
                    queued = true;
                }
            }
        }
        // False means every tile was cached and there is nothing to wait for.
        return queued;
    }

    /** Blocks until every queued request has been loaded. */
    public final void waitForImages() throws InterruptedException {
        worker.queue.awaitIdle();
    }

    private void load(RasterRequest req) {
        try {
            final BufferedImage image = ImageIO.read(new URL(req.url));
            if (image == null) {
                // a service exception report or another answer that is no image
                logger.warning("No image from " + req.url);
            } else if (!newestOnly || requests.isNewest(req)) {
                requests.loaded(req, new Tile(image));
            }
        } catch (Exception e) {
            logger.error("Failed to load " + req.url, e);
        }
        // The listener is told after every attempt, including failures and dropped images.
        listener.changed();
    }

    private void load(TileCoordinate tile) {
        final String url = source.getTileUrl(tile);
        try {
            final BufferedImage image = ImageIO.read(new URL(url));
            if (image == null) {
                logger.warning("No image from " + url);
            } else {
                cache.put(tile, new Tile(image));
            }
        } catch (Exception e) {
            logger.error("Failed to load " + url, e);
        }
        listener.changed();
    }
}
