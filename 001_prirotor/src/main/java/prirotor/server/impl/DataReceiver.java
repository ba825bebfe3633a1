package prirotor.server.impl;

import prirotor.GeoDataset;

/**
 * Receives the header and root record of a dataset from its loader.
 */
public final class DataReceiver {
    private final GeoDataset dataset;

    /**
     * Root data and errors both go to this one dataset.
     */
    public DataReceiver(GeoDataset dataset) {
        this.dataset = dataset;
    }

    /** The bytes start with the 12-byte dataset header, followed by the root cluster record. */
    public final void onData(RecordSource data) {
        GeoDataset.onRootData(dataset, data);
    }

    public final void onError(String message) {
        // The message is passed on unchanged.
        dataset.fail(message);
    }
}
