package prirotor.server.impl;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;

/**
 * Defines an interface to a class that opens a GeoDataset.
 */
public interface DatasetOpener {
  /**
   * Opens the GeoDataset with the given name in the GeoDatabase.
   *
   * @param gdb GeoDatabase to open the dataset from.
   * @param datasetName Name of the dataset.
   * @return The opened GeoDataset.
   */
  public GeoDataset openDataset(GeoDatabase gdb, String datasetName);
}
