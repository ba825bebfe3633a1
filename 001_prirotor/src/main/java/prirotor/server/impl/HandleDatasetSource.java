package prirotor.server.impl;

/**
 * Source of datasets built from a base location.
 */
public final class HandleDatasetSource implements DatasetSource
{
    /** Base location. */
    private final Url connection;

    /**
     * Constructs a new source on the given base location.
     */
    public HandleDatasetSource(Url connection)
    {
        this.connection = connection;
    }


    @Override
    public final Url openDataset(String datasetId, int binning)
    {
        // The location is built from the base location, the ID and the binning by ServerUtil.
        return prirotor.server.impl.ServerUtil.buildRouteUrl(connection, datasetId, binning);
    }
}
