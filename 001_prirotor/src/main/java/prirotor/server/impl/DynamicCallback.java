package prirotor.server.impl;

import prirotor.GeoDataset;
import prirotor.RaveException;

/**
 * Receives the record of the dynamic data of a dataset. It becomes child 0 of the root.
 */
public final class DynamicCallback {
    private final GeoDataset dataset;

    public DynamicCallback(GeoDataset dataset) {
        this.dataset = dataset;
    }

    public final void load(ByteCursor data) throws RaveException {
        DatasetCluster root = dataset.getRootCluster();
        // A root without children has no slot 0, so this fails with a clear message instead of an
        // index error.
        if (root.children.length == 0)
            throw new RaveException("Dataset " + dataset.getName() + " has no place for dynamic data");
        // The dynamic data always goes to child 0 of the root.
        DatasetCluster cluster = root.newChild((short) 0);
        cluster.load(dataset, data);
        // Reported only after the cluster has loaded without error.
        GeoDataset.onDynamicData(dataset, cluster);
    }
}
