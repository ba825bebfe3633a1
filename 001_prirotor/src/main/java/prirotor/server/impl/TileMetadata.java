package prirotor.server.impl;

import prirotor.misc.EventReceiver;

/**
 * Tells the listener of a remote database about the records it receives.
 */
final class TileMetadata {
    /** The event sent for each record. */
    static final Object TILE_EVENT = new String("TileMetadata.TILE_EVENT");

    private TileMetadata() {
    }

    /**
     * Sends the sink an event with the dataset, the record address ("x_y") and the record bytes,
     * which are null when the record was not found in the cache.
     */
    static void apply(byte[] data, String dataset, int x, int y, EventReceiver sink) {
        // With no sink, the record is dropped silently.
        if (sink != null)
            sink.event(TILE_EVENT, dataset, x + "_" + y, data);
    }
}
