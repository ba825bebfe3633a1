/*
 * Makes sure the batch containing a requested tile exists in the repository, producing each batch
 * at most once at a time. createTile aligns the coordinate down to its batch's lower left tile and
 * takes that batch's slot from the shared slot map. Under the slot's lock it checks the slot flag
 * and the repository, and only then produces and saves the batch. getTile reads straight from the
 * repository.
 */
package prirotor.server.impl;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class TileCreator {
    private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.tiling.cacher.TileCreator");
    private final TileSlotMap locks = new TileSlotMap();
    @NonNull
    private final TileProducer producer;
    @NonNull
    final TileRepository repository;

    public TileCreator(@NonNull TileProducer producer, @NonNull TileRepository repository) {
        this.producer = producer;
        this.repository = repository;
    }

    public final void createTile(@NonNull TileCoordinate coordinate) throws IOException, HttpStatusException {
        ProducerConfig config = this.producer.getConfig();
        // Tiles are produced in whole batches, keyed by the batch's lower left tile.
        int alignX = TileRenderTask.alignDown(coordinate.tx, config.columnCount);
        int alignY = TileRenderTask.alignDown(coordinate.ty, config.rowCount);
        TileCoordinate lowerLeft = new TileCoordinate(alignX, alignY, coordinate.zoomStep);
        if (logger.isDebugEnabled()) logger.debug(new StringBuilder("Creating tile if not exist: (").append(coordinate.toString()).append(") with lower left tile: (").append(lowerLeft.toString()).append(") from ").append(config.name).append(".").toString());
        // Threads asking for tiles of the same batch get the same slot object while it is in the
        // map, so they produce that batch one after another; different batches proceed in
        // parallel.
        TileSlot slot = this.locks.getSlot(lowerLeft);
        synchronized (slot) {
            // Another thread may have produced the batch while this one waited for the lock.
            if (slot.created) return;
            if (this.repository.exists(slot.tile)) return;
            TileBatch batch = this.producer.produce(slot.tile);
            batch.saveTo(this.repository);
            slot.created = true;
        }
        // The slot is removed after the lock is released. A thread holding that same slot object
        // still sees created set and returns, while later requests get a fresh slot and rely on
        // repository.exists. If production throws, this line is skipped and the slot stays in the
        // map with created false.
        this.locks.removeSlot(lowerLeft);
    }

    @Nullable
    public final TileData getTile(@NonNull TileCoordinate coordinate) throws HttpStatusException {
        return this.repository.read(coordinate);
    }
}
