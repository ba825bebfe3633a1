/*
 * Wraps a dataset and one GeoCluster so callers can read a cluster's level, child count and child
 * bounds, and step down the tree. getChild returns a view of an attached child or, when the slot
 * is empty, asks the dataset for the tile asynchronously at the child's key and center point and
 * then checks the slot again. iterate builds a ClusterLevelIterator over this cluster for one
 * class name. Both a getChild hit and iterate trim the dataset's cache with a floor of 1.
 */
package prirotor.server.impl;

import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.RaveException;
import prirotor.misc.ObjectArray;

/**
 * A view on one cluster of a dataset.
 */
public final class DatasetView {
  public GeoDataset dataset;
  public GeoCluster root;

  public static DatasetView of(final GeoDataset dataset) {
    return new DatasetView(dataset);
  }

  private DatasetView(final GeoDataset dataset) {
    this.dataset = dataset;
    root = (GeoCluster) dataset.rootCluster_;
  }

  public DatasetView(final GeoDataset dataset, final GeoCluster cluster) {
    this.dataset = dataset;
    root = cluster;
  }

  public final int getLevel() {
    return root.level;
  }

  public final int getChildCount() {
    // Narrowed to short, matching the short loop bounds used on children elsewhere.
    return (short) root.children.length;
  }

  public static DatasetView findChild(final GeoDataset dataset, final GeoCluster root,
      final int index) {
    // Returns null for an empty slot rather than loading anything.
    GeoCluster c = (GeoCluster) root.children[(short) index];
    if (c == null)
      return null;
    else
      return new DatasetView(dataset, c);
  }

  public final DatasetView getChild(final int index) throws RaveException {
    final GeoDataset dataset = this.dataset;
    GeoCluster c = root;

    DatasetView result = findChild(dataset, c, index);

    if (result == null) {

      // The child's key uses the parent's depth, the child's interleaved offset from computeRange
      // and index 0.
      final long key = DatasetCluster.makeKey(c.getDepth(), c.computeRange(index)[0], 0);
      final int[] low = new int[2];
      final int[] high = new int[2];
      c.readChildLowerBounds(index, low);
      c.readChildUpperBounds(index, high);
      // Replaces the low corner with the midpoint of both corners, which becomes the point sent
      // with the tile request.
      low[0] = (low[0] + high[0]) / 2;
      low[1] = (low[1] + high[1]) / 2;

      dataset.getTileAsync(key, low);

      // The slot is checked again; if the asynchronous request has not attached the child yet, the
      // result stays null.
      result = findChild(dataset, c, index);
    } else {
      dataset.cache_.trim(1);
    }

    return result;
  }

  public final void fillLowCorner(final int index, final int[] values) {
    root.readChildLowerBounds(index, values);
  }

  public final void fillHighCorner(final int index, final int[] values) {
    root.readChildUpperBounds(index, values);
  }

  public final GeoIterator iterate(final String name) {
    ObjectArray clusters = new ObjectArray();
    clusters.add(root);
    final short classId = dataset.classObjectByName(name).getId();

    GeoIterator iterator =
        new ClusterLevelIterator(clusters, classId, root.level, dataset,
            root.getLowerBounds(), root.getUpperBounds(), true, false);

    try {
      // Trim failures surface as RuntimeException because iterate does not declare RaveException.
      dataset.cache_.trim(1);
    } catch (RaveException e) {
      throw new RuntimeException("Failed to purge cache. " + e.getMessage());
    }

    return iterator;
  }
}
