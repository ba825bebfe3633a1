package prirotor.server.impl;

/**
 * The state of the connection of a loader to its database: the database name, whether it is
 * closed, the datasets it holds and the version of its data.
 */
public abstract class SessionStatus {

    /** Name of the database: its path or URL. */
    public final String name;

    protected SessionStatus(String name) {
        this.name = name;
    }

    public abstract boolean isClosed();

    /** The last message about the state, empty when there is none. */
    public abstract String getMessage();

    public abstract int getDatasetCount();

    /**
     * Valid indexes run from 0 to getDatasetCount() - 1.
     */
    public abstract String getDatasetName(int index) throws IndexOutOfBoundsException;

    /** The name under which data of the dataset is kept in the cache. */
    public abstract String getDatasetPath(String datasetName);

    /** True when the cached data may be of another version than the database's. */
    public abstract boolean needsUpdate();

    /**
     * The version of the database's data, as compared for needsUpdate.
     */
    public abstract String getVersion();
}
