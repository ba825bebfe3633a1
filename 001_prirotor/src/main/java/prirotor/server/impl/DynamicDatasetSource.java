package prirotor.server.impl;

/**
 * Source of datasets resolved against a parent location.
 */
public final class DynamicDatasetSource implements DatasetSource
{
    /** Base location. */
    private final Url connection;

    public DynamicDatasetSource(Url connection)
    {
        this.connection = connection;
    }

    @Override
    public final Url openDataset(String datasetId, int binning)
    {
        return openWith(connection, datasetId, binning);
    }

    /**
     * Opens a dataset.
     *
     * @param parent     parent URL
     * @param datasetId  dataset ID
     * @param binning    dataset binning
     * @return a URL for a dataset
     */
    public static Url openWith(Url parent, String datasetId, int binning)
    {
        // The location is resolved relative to parent using the formatted route ID, so the
        // parent's path affects the result.
        return parent.resolve(prirotor.server.impl.ServerUtil.formatRouteId(datasetId, binning));
    }
}
