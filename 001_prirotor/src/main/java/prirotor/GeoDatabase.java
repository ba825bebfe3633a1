/*
 * Opens a tile source and hands out the datasets it holds. The private constructor picks the
 * loader from the tile location: a string starting with "http" gets a RemoteTileLoader that shares
 * the cache, listener, a class-wide random seed and the run service of the shared resources, and
 * anything else gets a LocalTileLoader on a file path, optionally with a bracketed chunk size.
 * Name, status, dataset names and version are all read from the loader's current state. Datasets
 * opened by getDataset are kept in the datasets vector and remove themselves when closed, which is
 * what lets close() drain that vector before it closes the loader.
 */
package prirotor;

import java.util.Random;
import java.util.Vector;

import prirotor.cache.Cache;
import prirotor.misc.EventReceiver;
import prirotor.server.impl.ClusterCache;
import prirotor.server.impl.LoadSync;
import prirotor.server.impl.LocalTileLoader;
import prirotor.server.impl.RemoteTileLoader;
import prirotor.server.impl.ServerUtil;
import prirotor.server.impl.TypeTable;
import prirotor.server.impl.Url;

public final class GeoDatabase
{
    public final static int OK = 0;
    public final static int CLOSED = 1;
    public final static int FAILURE = 2;
    public final static String RECONNECT_ERROR = "reconnect error";

    /**
     * The same object as the loader's busy token, so receivers can compare event objects against
     * it by identity.
     */
    public final static Object BUSY_EVENT = LoadSync.busyToken;

    /**
     * Drawn once when the class loads and passed to every remote loader, so all databases in one
     * JVM share the same seed.
     */
    private static final int randomSeed = (new Random()).nextInt();

    private final LoadSync loadSync_;
    /**
     * GeoDataset.close removes its own entry here, and close() below depends on that to empty the
     * vector.
     */
    final Vector datasets = new Vector();
    /**
     * One cluster cache shared by every dataset of this database; each dataset's setMaxCacheSize
     * adds its own share to this cache's limit.
     */
    private final ClusterCache cacheManager_ = new ClusterCache();
    private final Cache cache_;
    /**
     * True only when the constructor created the resources itself; close() then closes them, while
     * resources passed in by the caller are left open.
     */
    private boolean resManaged_ = false;
    private SharedResources resources_;

    public static synchronized void init()
    {
        TypeTable.initialize();
    }

    public static synchronized void shutDown(boolean force) {}

    public static synchronized void shutDownUnconditionally(boolean force) {}

    private GeoDatabase(Cache cache, String tileUrl, String indexUrl, EventReceiver listener, boolean worldMap,
                        SharedResources resources)
    	throws RaveException
    {
        int sep;
        String datasetName;

        TypeTable.initialize();
        // A null cache is replaced by a fresh one, so cache_ is never null; only the remote loader
        // receives it.
        if (cache == null)
            cache = new Cache();
	resManaged_ = false;
	// When the caller passes resources, resources_ stays null, which is why close() checks
	// resManaged_ before touching it.
	if (resources == null) {
	    resManaged_ = true;
	    resources = SharedResources.create("GeoDatabase");
	    resources_ = resources;
	}
        cache_ = cache;
        // A bracket at index 0 is not read as a size because the test is > 0; for "data[64]" sep
        // is 4, the chunk size is 64 << 10 = 65536 bytes and the folder is "data".
        if (!tileUrl.startsWith("http")) { // empty or local path
            datasetName = tileUrl;
            if ((sep = datasetName.indexOf('[')) > 0) { // Server chunk size given
                long maxChunkSize = parseIndexSize(datasetName, sep);
                datasetName = datasetName.substring(0, sep);
                loadSync_ = new LocalTileLoader(localPath(datasetName), indexUrl, maxChunkSize);
            }
            else
                loadSync_ = new LocalTileLoader(localPath(datasetName), indexUrl);
        }
        else {
            // resources cannot be null here, because a missing value was replaced above.
            loadSync_ = new RemoteTileLoader(tileUrl, indexUrl, randomSeed, listener, cache_, worldMap,
                                             resources.runService_);
        }
    }

    public static GeoDatabase create(String tileUrl, String indexUrl) throws RaveException
    {
        // Delegates with a null listener, which in turn means a new Cache, no world map and
        // privately created resources.
        return create(tileUrl, indexUrl, null);
    }

    public static GeoDatabase create(String tileUrl, String indexUrl, EventReceiver listener, Cache cache,
                                     boolean worldMap)
        throws RaveException
    {
        return new GeoDatabase(cache, tileUrl, indexUrl, listener, worldMap, null);
    }

    public static GeoDatabase create(String tileUrl, String indexUrl, EventReceiver listener, Cache cache,
                                     boolean worldMap, SharedResources resources)
        throws RaveException
    {
        return new GeoDatabase(cache, tileUrl, indexUrl, listener, worldMap, resources);
    }

    public static GeoDatabase create(String tileUrl, String indexUrl, EventReceiver listener,
                                     SharedResources resources)
        throws RaveException
    {
        return create(tileUrl, indexUrl, listener, null, false, resources);
    }

    public static GeoDatabase create(String tileUrl, String indexUrl, EventReceiver listener)
        throws RaveException
    {
        return create(tileUrl, indexUrl, listener, null, false);
    }

    /** The local loader reads folders by their path: a file address (as config paths resolve) becomes one. */
    private static String localPath(String location) {
        // Only strings starting with "file:" are parsed as a URL and turned into a file path;
        // anything else is already treated as a path.
        return location.startsWith("file:") ? ServerUtil.urlToFile(Url.parse(location)).getPath() : location;
    }

    public static int getApiVersionMajor() {
	return -1;
    }

    public static int getApiVersionMinor() {
	return -1;
    }

    public static int getApiVersionSubminor() {
	return -1;
    }

    public static String getApiVersionBuild() {
	return "-1";
    }

    // The digits after the separator give a size in KiB, returned in bytes
    private static long parseIndexSize(String path, int sep) {
        String dec;
        int end;

        // Scans the digits that follow the separator and stops at the first non-digit, such as the
        // closing bracket; "[]" gives an empty string, and parseLong throws NumberFormatException
        // on it.
        dec = "0123456789";
        end = sep+1;
        while (dec.indexOf(path.charAt(end)) >= 0)
            end++;
        // Shifting left by 10 multiplies by 1024, so "[64]" yields 65536.
        return Long.parseLong(path.substring(sep+1, end)) << 10;
    }

    public final void close()
    {
        // Each close() removes that dataset from datasets, so reading element 0 again and again
        // walks the vector down to empty; the datasets are closed before the loader they read
        // from.
        while (datasets.size() != 0)
            ((GeoDataset) datasets.elementAt(0)).close();
        loadSync_.close();
        if (resManaged_)
            resources_.close(true);
    }

    public final String getName() {
        return loadSync_.getState().name;
    }

    public final String getShortName() {
        String name;
        int sep;

        name = getName();
        // Falls back to a backslash only when there is no slash; with neither, sep is -1 and the
        // whole name is returned, while "maps/world" gives "world".
        sep = name.lastIndexOf('/');
        if (sep == -1)
            sep = name.lastIndexOf('\\');
        return name.substring(sep+1);
    }

    public final int getStatus() {
        // Only CLOSED or OK come from here.
        if (loadSync_.getState().isClosed())
            return CLOSED;
        return OK;
    }

    public final String getMessage() {
	return loadSync_.getState().getMessage();
    }

    public final int nDatasets() {
        return loadSync_.getState().getDatasetCount();
    }

    public final String getDatasetName(int index) throws IndexOutOfBoundsException {
        return loadSync_.getState().getDatasetName(index);
    }

    public final GeoDataset getDataset(String datasetName) {

        return getDataset(datasetName, false);
    }

    public final GeoDataset getDataset(String datasetName, boolean skipload) {

        // A closed loader yields null here instead of an exception.
        if (loadSync_.getState().isClosed())
            return null;
        String dsPath = loadSync_.getState().getDatasetPath(datasetName);
        String stampPath = loadSync_.getState().getDatasetPath(datasetName + "_timestamp");

        // When the state reports an update, cached data under the dataset path is dropped unless
        // the "_timestamp" ticket already holds the current version.
        if (loadSync_.getState().needsUpdate()) {
            String remoteVersion = loadSync_.getState().getVersion();
            GeoDataset.updateCacheVersion(cache_, dsPath, stampPath, remoteVersion);
        }
        GeoDataset dataset = new GeoDataset(datasetName, loadSync_, cacheManager_, skipload);
        // The back reference is set before finishOpen; that call blocks for up to 60 s and throws
        // IllegalArgumentException if the root does not load, in which case the dataset is never
        // added to datasets.
        dataset.database = this;
        dataset.finishOpen();
        datasets.addElement(dataset);
        return dataset;
    }

    public final void setMaxCacheSize(int maxBytes) {
        cacheManager_.setLimit(maxBytes);
    }

    public final int getMaxCacheSize() {
        return cacheManager_.getLimit();
    }

    public final void flushCache() {
        cacheManager_.clear();
    }

    public final String getVersion()
    {
        return loadSync_.getState().getVersion();
    }

    public final void setBusyListener(EventReceiver listener)
    {
        // Written straight into the loader's field, so it replaces any listener given at creation.
        loadSync_.listener = listener;
    }

}
