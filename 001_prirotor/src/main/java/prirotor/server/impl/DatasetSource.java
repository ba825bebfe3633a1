package prirotor.server.impl;

/**
 * Source of datasets.
 */
public interface DatasetSource
{
    /**
     * Returns the location of the specified dataset.
     *
     * @param datasetId  dataset ID
     * @param binning    dataset binning
     * @return a URL for a dataset
     */
    Url openDataset(String datasetId, int binning);
}
