/*
 * Represents one dataset and drives the loading of its clusters through a LoadSync. Opening is a
 * handshake: finishOpen calls loadRoot, which requests the root with a DataReceiver and waits on
 * lock while status is 1, and onRootData parses the header, builds and loads the root cluster,
 * sets status to 0 (or fail sets 2) and notifies lock. Queries then go through rootCluster_:
 * getIteratorAsync loads the clusters that overlap a box, getIterator polls it until the result is
 * final, and getObject maps an id to a tile and a row. Dynamic data lands in pendingCluster
 * through onDynamicData and is attached by checkAddDynamicData. Cache space is reserved in the
 * shared ClusterCache.
 */
package prirotor;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.util.Hashtable;

import prirotor.cache.Cache;
import prirotor.misc.EventReceiver;
import prirotor.misc.ObjectArray;
import prirotor.server.impl.BitReader;
import prirotor.server.impl.ClassCluster;
import prirotor.server.impl.ClusterCache;
import prirotor.server.impl.ClusterLevelIterator;
import prirotor.server.impl.DatasetCluster;
import prirotor.server.impl.CompressedGeometry;
import prirotor.server.impl.DataReceiver;
import prirotor.server.impl.DataTable;
import prirotor.server.impl.DynamicCallback;
import prirotor.server.impl.GeoCluster;
import prirotor.server.impl.LoadSync;
import prirotor.server.impl.LocalTileLoader;
import prirotor.server.impl.ObjectGeometry;
import prirotor.server.impl.ServerUtil;
import prirotor.server.impl.RecordSource;
import prirotor.server.impl.TileLoaderRemote;
import prirotor.server.impl.TypeTable;

/**
 * GeoDataset represents one dataset of a GeoDatabase.
 */

public final class GeoDataset {

    /**
     * for synch
     */
    public final Object lock = new Object();


    public final DatasetCluster getRootCluster() {
        return rootCluster_;
    }

    private String longName;

    public static final Logger LOG = Logger.get("prirotor.GeoDataset");

    public final ObjectArray classObjects = new ObjectArray();
    public static final Hashtable registry = new Hashtable();
    /**
     * Class id of the root row that getMetaData binds.
     */
    public short metaDataId = 41;
    /**
     * Class id of the root row that getCoordinateSystem binds.
     */
    public short coordinateSystemId = 44;
    public static final Object GEODATA_EVENT = TileLoaderRemote.geodataEvent;
    public final ClusterCache cache_;
    public final LoadSync loader;

    private final String datasetName;

    public double baseResolution;

    GeoDatabase database;

    public short formatVersionMajor;

    public short formatVersionMinor;

    public short attributeBase = 24;
    /**
     * User classes sit in classObjects from index classIdOffset + 1 onward; with 47, user class 0
     * is at index 48.
     */
    public short classIdOffset = 47;
    public short fileIndex = 0;

    private int dimension = 2;

    /**
     * Per-axis scale is numerator / denominator, so by default each of the two axes is 1/200000 =
     * 0.000005.
     */
    private int[] factorNumerators = {1, 1};

    private int[] factorDenominators = {200000, 200000};

    public int maxLevel = 0;

    private int datasetVersion = 0;

    public int flags;

    /**
     * Guarded by this object's monitor through the synchronized methods, not by lock.
     */
    private DatasetCluster pendingCluster;

    public DatasetCluster rootCluster_;

    // 0 = open, 1 = root not yet loaded, 2 = failed
    public short status = 1;

    private String message = "";

    /**
     * Does not load anything; the caller must set database if needed and then call finishOpen.
     */
    GeoDataset(String name, LoadSync loader, ClusterCache cacheManager, boolean skipLoading) {
        TypeTable.initialize();
        this.loader = loader;
        datasetName = name;
        flags = 0;
        this.cache_ = cacheManager;
    }

    /**
     * Open a dataset on local storage.
     * @param baseRes path of the source data
     * @param datasetName short name of dataset
     * @throws RaveException if anything goes wrong
     */
    public GeoDataset(String baseRes, String datasetName) throws RaveException {
        // Uses a local loader on baseRes/datasetName with its own fresh cluster cache, so it is
        // not tied to any GeoDatabase.
        this(datasetName, new LocalTileLoader(baseRes + "/" + datasetName, null), new ClusterCache(), false);
        // rootCluster_ is still null after this(...), so a root is created before finishOpen;
        // onRootData then keeps it instead of making its own.
        if (rootCluster_ == null) {
            rootCluster_ = DatasetCluster.createRoot(this);
        }
        finishOpen();
    }

    /** Returns  the name of the dataset. */
    public final String getName() {
        return datasetName;
    }

    /**
     * Returns the long name of the dataset, or <code>null</code> if none has been set.
     */
    public final String getLongName() {
        return longName;
    }

    /** Returns the GeoDatabase this dataset belongs to. */
    public final GeoDatabase getDatabase() {
        return database;
    }

    /**
     * Returns a new empty GeoObject for this dataset. Note that this method
     * <b>never</b> returns <code>null</code>.
     *
     * @return the new empty GeoObject
     */
    public final GeoObject createObject() {
        GeoObject obj;

        // The simple-dataset flag bit selects ObjectGeometry, and every other dataset gets
        // CompressedGeometry.
        if (isSimpleDataset())
            obj = new ObjectGeometry();
        else
            obj = new CompressedGeometry();

        return obj;
    }

    /** Indicates that a serious error has occurred. */
    public final void fail(String reason) {
        // Status 2 ends the wait loop in loadRoot, and the notify wakes it at once.
        synchronized (lock) {
            status = 2;
            message = reason;
            lock.notifyAll();
        }
    }

    private boolean skipLoading = false;

    final void finishOpen() {
        // On success a ClassCluster root completes its load; any other root turns off the bounds
        // check. On failure the message is the timeout text, the reason given to fail, or
        // unchanged if the wait was interrupted.
        if (loadRoot() == 0) {
            if (rootCluster_ instanceof ClassCluster) {
                ClassCluster cc = (ClassCluster) rootCluster_;
                cc.finishLoad();
            }
            else {
                applyBoundsCheck = false;
            }
        }
        else {
            LOG.error("Can not open dataset " + datasetName + ". " + message);
            throw new IllegalArgumentException("Can not open dataset " + datasetName + ". " + message);
        }
    }

    private int loadRoot() {
        synchronized (lock) {
            // Reset to 1 before the request so an old status cannot end the wait. The lock is held
            // across the request, so a callback on another thread cannot notify before wait()
            // starts, since notifyAll needs this lock; a callback on the same thread has already
            // set status, and the loop is skipped.
            status = 1;
            loader.requestRoot(datasetName, new DataReceiver(this));
            // Waits until the root has arrived or failed, for at most 60 s.
            long end = System.currentTimeMillis() + 60000;
            while (status == 1) {
                long left = end - System.currentTimeMillis();
                // On a timeout or an interrupt status stays 1, so the caller sees a nonzero
                // result.
                if (left <= 0) {
                    message = "Timeout while loading the root";
                    break;
                }
                try {
                    lock.wait(left);
                }
                catch (InterruptedException ie) {
                    LOG.error("Interrupted while waiting for tileLoader.getRoot()", ie);
                    break;
                }
            }
            return status;
        }
    }

    private GeoCluster getTile(long id) throws RaveException {
        GeoCluster tile;
        int idx;

        // keyIndex picks the tile, keyOffset resolves the id inside it, and the tile may be loaded
        // on demand.
        idx = DatasetCluster.keyIndex(id);
        tile = ((GeoCluster) rootCluster_).findById(idx, 4);
        if (tile == null)
            throw new RaveException("Invalid id, tile not found");
        return tile.resolveMajorId(DatasetCluster.keyOffset(id));
    }

    public final GeoCluster getTileAsync(long objectId, int[] npoints) throws RaveException {
        GeoCluster tile;
        int idx;

        idx = DatasetCluster.keyIndex(objectId);
        // Unlike getTile, a tile that is not in memory gives null instead of an exception, and
        // resolveIdNoLoad does not start a load.
        tile = ((GeoCluster) rootCluster_).findInRegion(idx, 4, npoints);
        if (tile == null)
            return null;
        return tile.resolveIdNoLoad(DatasetCluster.keyOffset(objectId));
    }

    /**
     * Returns the ClassObject that has the given id. Negative ids denote built-in classes.
     *
     * @param code the classId, either built-in code or dataset specific id
     * @return the ClassObject for the classId
     */
    public final ClassObject classObjectById(short code) throws IndexOutOfBoundsException {
        ClassObject co;

        // Non-negative codes index classObjects directly; negative codes come from TypeTable, and
        // an unknown negative code throws IndexOutOfBoundsException.
        if (code >= 0) {
            co = (ClassObject) classObjects.get(code);
        }
        else {
            co = TypeTable.getClassObjectByCode(code);
            if (co == null)
                throw new IndexOutOfBoundsException();
        }
        return co;
    }

    /**
     * Returns the ClassObject with the given name, from the dataset or else from the built-in classes.
     *
     * @param className the class name
     * @return the ClassObject for the class
     * @throws IllegalArgumentException if the className is not known
     */
    public final ClassObject classObjectByName(String className) throws IllegalArgumentException {
        ClassObject cob;

        // Dataset classes are searched before the built-in TypeTable classes, so a dataset class
        // hides a built-in one with the same name.
        cob = findClassObject(className);
        if (cob == null)
            throw new IllegalArgumentException(className);
        else
            return cob;
    }

    /**
     * Returns the ClassObject corresponding to the given index. The first user defined class is at index 0, if any.
     *
     * @param i the index
     * @return the ClassObject
     */
    public final ClassObject classObjectByIndex(int i) throws IndexOutOfBoundsException {

        // Index i is shifted past the reserved slots; with classIdOffset 47, i = 0 reads slot 48,
        // and i must be below size - 48.
        if (i + (short) (classIdOffset + 1) >= classObjects.size()) {
            throw new IndexOutOfBoundsException();
        }
        else {
            return (ClassObject) classObjects.get(i + (short) (classIdOffset + 1));
        }
    }

    /**
     * Returns the class id for a class name.
     *
     * @param className the class name
     * @return the class ID
     * @throws RaveException if the className is not known
     */
    public final short getClassId(String className) throws RaveException {
        ClassObject cob;

        // An unknown name throws IllegalArgumentException from classObjectByName.
        cob = classObjectByName(className);
        if (cob == null)
            throw new RaveException("Unknown class name " + className);
        else
            return cob.getId();
    }

    public static int countAttributes(ClassObject cob)
    {
        short attId;
        int n;

        n = 0;
        // Short.MAX_VALUE ends the chain; a class whose first id is already MAX_VALUE counts 0,
        // and each other id in the chain adds one.
        attId = cob.firstAttributeId();
        while (attId != Short.MAX_VALUE) {
            attId = cob.nextAttributeId(attId);
            n++;
        }
        return n;
    }

    public final boolean isCompressed()
    {
        if ((flags & 0x10000) != 0)
            return true;
        return false;
    }

    public final boolean isSimpleDataset() {
        if ((flags & 0x2000000) != 0)
            return true;
        return false;
    }

    public final boolean isDynamicDataset() {
        if ((flags & 0x4000000) != 0)
            return true;
        return false;
    }

    public final void loadDynamicData(String[] names, String[] types, Object token, EventReceiver listener) throws RaveException {
        DynamicCallback dynamicCallback;

        // Only a dynamic dataset on a remote loader qualifies; the child in slot 0 is detached
        // first so the new cluster can take that slot when checkAddDynamicData attaches it.
        if (isDynamicDataset() && loader.isRemote()) {
            if (rootCluster_.children[0] != null)
                rootCluster_.detach(rootCluster_.children[0]);
            dynamicCallback = new DynamicCallback(this);
            loader.requestDynamicData(datasetName, dynamicCallback, names, types, token, listener);
        }
        else {
            throw new RaveException("Loading dynamic data only possible for " + "remote datasets made for dynamic data, " +
                    datasetName);
        }
    }

    private final synchronized void setPendingCluster(DatasetCluster cluster) {
        pendingCluster = cluster;
    }

    public final synchronized boolean checkAddDynamicData() {
        // Clearing the pending cluster after attaching means each delivered cluster is attached
        // once, and later calls return false until onDynamicData delivers another.
        if (pendingCluster == null) {
            return false;
        }

        ((GeoCluster)rootCluster_).attach(pendingCluster, 0, null);
        pendingCluster = null;
        return true;
    }

    public final int getDatasetVersion()
    {
        return datasetVersion;
    }

    public final void setParameters(int dimension, int maxLevel, int[] factorNumerators, int[] factorDenominators,
            String longName, int datasetVersion) {
        this.longName = longName;
        this.dimension = dimension;
        this.maxLevel = maxLevel;
        // The arrays are stored as given; getFactor reads them per axis, so their length must
        // cover the dimension.
        this.factorNumerators = factorNumerators;
        this.factorDenominators = factorDenominators;
        this.datasetVersion = datasetVersion;
    }

    public static void prepareCacheForVersion(Cache cache, String datasetName, String path, String pathOfTicket, String version)
    {
        updateCacheVersion(cache, path, pathOfTicket, version);
    }

    // Clears the cached data under path unless the stored version ticket matches version
    static void updateCacheVersion(Cache cache, String path, String pathOfTicket, String version)
    {
        byte[] data;
        boolean result;
        String storedVersion;

        // A missing ticket counts as a mismatch; otherwise the stored bytes are compared to
        // version without regard to case.
        data = cache.retrieve(pathOfTicket);
        if (data == null)
            result = false;
        else {
            storedVersion = new String(data);
            result = storedVersion.equalsIgnoreCase(version);
        }
        if (result == true)
            return;
        try {
            // On a mismatch every entry whose key starts with path is deleted, and only then is
            // the new version written as the ticket.
            cache.deleteWithPrefix(path);
            cache.store(pathOfTicket, (byte) 0, version.getBytes());
        }
        catch (IOException e) {

        }
    }

    public ClassObject findClassObject(String classname) {
        int i;

        // Null slots, such as unused reserved ids, are skipped; TypeTable is searched only when no
        // dataset class matches, and it may return null.
        for (i = 0; i < classObjects.size(); i++) {
            if (classObjects.get(i) != null && ((ClassObject) classObjects.get(i)).getName().equals(classname)) {
                return (ClassObject) classObjects.get(i);
            }
        }
        return TypeTable.findClassObject(classname);
    }
    public final int getDimension(){return dimension;}

    public final GeoIterator getIterator(String className, int[] min, int[] max, int level) throws RaveException {
        LoadJob lj = new LoadJob();
        ClusterLevelIterator cli;
        int nClusters = 0;
        int timeOut = 0;
        int sleepTime = 5;

        // Polls getIteratorAsync with the same LoadJob until the iterator is final for the level.
        // The timeout counter counts only sleep time and resets whenever more clusters are found,
        // so the exception comes after more than 20000 ms of sleeping with no progress.
        GeoIterator it = getIteratorAsync(className, min, max, level, lj);

        while (!it.isFinal(level)) {

            cli = (ClusterLevelIterator) it;
            if (cli.clusters.size() > nClusters) {
                nClusters = cli.clusters.size();
                timeOut = 0;
            }
            if (timeOut > 20000)
                throw new RaveException("Timeout in getIterator (level=" + it.getLevel() + ")");
            if (closed)
                throw new RaveException("Dataset closed");
            try {
                Thread.sleep(sleepTime);
                timeOut += sleepTime;
                // The first 11 sleeps last 5 ms; once timeOut reaches 55 the sleep grows to 50 ms.
                if (timeOut > 50)
                    sleepTime = 50;
            }
            catch (Exception e) {
            }

            it = getIteratorAsync(className, min, max, level, lj);
        }
        return it;
    }

    public final GeoIterator getIteratorAsync(String className, int[] min, int[] max, int level, LoadJob loadJob)
            throws RaveException {
        ObjectArray clusters;
        int[] status;
        boolean succeeded;
        boolean overlaps;
        int clsId, ol, ml;
        ClassObject cob;
        int startCount;

        clsId = getClassId(className);
        if (loadJob == null)
            loadJob = new LoadJob();
        // With no bounds check on a non-simple dataset the limit is the dataset's maxLevel;
        // otherwise the class's flags field is used as its maximum level, as in getClassMaxLevel.
        if (!applyBoundsCheck && !isSimpleDataset())
            ml = maxLevel;
        else {
            cob = (ClassObject) classObjects.get(clsId);
            ml = cob.flags;
        }
        succeeded = true;
        // Loading is skipped when skipLoading is set and for dynamic datasets, whose data arrives
        // through checkAddDynamicData instead.
        if (!skipLoading && !isDynamicDataset())
            succeeded = ((GeoCluster) rootCluster_).collectAndLoad(level, min, max, loadJob);
        if (isDynamicDataset())
            checkAddDynamicData();
        clusters = new ObjectArray();
        status = new int[1];
        ol = level;
        overlaps = ServerUtil.overlapsBox(min, max, ((GeoCluster)rootCluster_).getLowerBounds(), ((GeoCluster)rootCluster_).getUpperBounds());
        // Clusters are gathered only when the level is allowed and the box overlaps the root
        // bounds; otherwise the iterator is empty at the requested level.
        if (level <= ml && overlaps) {
            startCount = cache_.getOperationCount();
            ((GeoCluster) rootCluster_).loadInRegion(clusters, level, min, max, minLoadPercentage, cache_, status);
            // The returned level is that of the first cluster found, except when none was found or
            // a simple dataset loaded fully.
            if (clusters.size() == 0 || (succeeded && isSimpleDataset()))
                level = ol;
            else
                level = ((GeoCluster)clusters.get(0)).level;
            if (!isDynamicDataset()) {
                if (status[0] == 100)
                    succeeded = true;
                // Trims the cache in proportion to the operations this call caused: with requested
                // level 3, found level 4 and 10 operations, it trims int(1.2 * 2 * 10) = 24.
                cache_.trim((int) (1.2f * (1 << (level - ol)) * (cache_.getOperationCount() - startCount)));
            }
        }
        return new ClusterLevelIterator(clusters, (short) clsId, level, this, min, max, succeeded, applyBoundsCheck);
    }

    public final GeoObject getObject(short classId, long id) throws RaveException {
        DataTable table;
        int ord;
        GeoCluster cluster;
        GeoObject obj;

        cluster = getTile(id);
        table = cluster.findRow(classId);
        if (table == null)
            throw new RaveException("Invalid class id");
        // The key value is a 1-based row number, so it must lie in 1..sizes[0] and is bound as row
        // ord - 1.
        ord = DatasetCluster.keyValue(id);
        if (ord <= 0 || ord > table.sizes[0])
            throw new RaveException("Invalid object id");
        obj = createObject();
        obj.bindRow(table, cluster, (short) 0, ord - 1, (short) 0, null);
        cache_.trim(1);
        return obj;
    }

    public final GeoObject getObjectAsync(short classId, long id) throws RaveException {
        DataTable table;
        int ord;
        GeoCluster tile;
        GeoObject obj;

        // Returns null when the tile is not in memory, instead of loading it.
        tile = getTileAsync(id, null);
        if (tile == null)
            return null;
        table = tile.findRow(classId);
        if (table == null)
            throw new RaveException("Invalid class id");
        ord = DatasetCluster.keyValue(id);
        if (ord <= 0 || ord > table.sizes[0])
            throw new RaveException("Invalid object id");
        obj = createObject();
        obj.bindRow(table, tile, (short) 0, ord - 1, (short) 0, null);
        cache_.trim(1);
        return obj;
    }

    /**
     * With the default factors, getFactor(0) = 1 / 200000 = 0.000005.
     */
    public final double getFactor(int coordinate) throws IndexOutOfBoundsException{return (double)factorNumerators[coordinate]/factorDenominators[coordinate];}
    public final int level(double r)
    {
        int ires;
        int level;

        // Finds the smallest level at which ires >> level is at most 1, capped at 32. With
        // baseResolution 0.000005 and r = 0.00004, ires is 8 and the shifts give 8, 4, 2, 1, so
        // the level is 3; any ires of 1 or less gives level 0.
        ires = (int) (r/baseResolution);
        level = 0;
        while (level < 32 && (ires >> level) > 1)
            level++;
        return level;
    }

    public final int getClassMaxLevel(String className) throws IllegalArgumentException
    {
        ClassObject cob;

        cob = classObjectByName(className);
        return cob.flags;
    }

    public final int getMaxLevel(){return maxLevel;}
    public final int getFormatVersionMajor(){return formatVersionMajor;}
    public final int getFormatVersionMinor(){return formatVersionMinor;}
    /**
     * Counts only user classes; with classIdOffset 47 the first 48 slots are excluded.
     */
    public final int nClasses(){return classObjects.size()-(short)(classIdOffset+1);}

    public final int[] getMinPoint(){return ((GeoCluster)rootCluster_).getLowerBounds();}
    public final int[] getMaxPoint(){return ((GeoCluster)rootCluster_).getUpperBounds();}
    public final double resolution(int level)
    {
        // The inverse of level(): each level doubles the base resolution, so level 3 with base
        // 0.000005 gives 0.00004.
        return (1 << level)*baseResolution;
    }

    public final DataObject getCoordinateSystem()
    {
        DataObject obj;
        DataTable table;

        // Binds row 0 of the root's coordinate system table; without that table the DataObject
        // stays empty, and null is never returned.
        table = rootCluster_.findRow(coordinateSystemId);
        if (table != null) {
            obj = new DataObject();
            obj.bindRow(table, rootCluster_, (short) 0, 0, (short) 0, null);
        }
        else {
            //no coordinate system
            obj = new DataObject();
        }
        return obj;
    }

    public final DataObject getMetaData()
    {
        DataObject obj;
        DataTable table;

        // Same pattern as getCoordinateSystem, using metaDataId.
        table = rootCluster_.findRow(metaDataId);
        if (table != null) {
            obj = new DataObject();
            obj.bindRow(table, rootCluster_, (short) 0, 0, (short) 0, null);
        }
        else {
            //no metadata
            obj = new DataObject();
        }
        return obj;
    }

    public final boolean isSkipLoading()
    {
        return skipLoading;
    }

    public final void setSkipLoading(boolean doit)
    {
        skipLoading = doit;
    }

    public final int levelFromId(long id) throws RaveException
    {
        GeoCluster tile;

        tile = getTile(id);
        return tile.level;
    }

    /**
     * The amount this dataset has added to the shared cache limit, returned to it by close().
     */
    private int reservedCacheSize = 0;

    public final void close()
    {
        // Gives back the reserved share, evicts this dataset's clusters and marks it closed so a
        // pending getIterator throws; removing itself from database.datasets is what lets
        // GeoDatabase.close() finish its loop.
        if (reservedCacheSize > 0)
            cache_.setLimit(cache_.getLimit()-reservedCacheSize);
        clearCache(false);
        closed = true;
        if (database != null)
            database.datasets.removeElement(this);
    }

    public final ClusterCache getCache()
    {
        return cache_;
    }

    private int minLoadPercentage = 20;

    public final void setMinLoadPercentage(int percentage)
    {
        minLoadPercentage = percentage;
    }

    public final int getMinLoadPercentage()
    {
        return minLoadPercentage;
    }

    private boolean applyBoundsCheck = true;

    public final void setApplyBoundsCheck(boolean apply)
    {
        // A simple dataset can never turn the bounds check on.
        applyBoundsCheck = (apply && !isSimpleDataset());
    }

    public final boolean getApplyBoundsCheck()
    {
        return applyBoundsCheck;
    }

    private boolean closed = false;

    private byte cachePriority = 3;

    public final byte getCachePriority()
    {
        return cachePriority;
    }

    public final void setCachePriority(byte priority)
    {
        cachePriority = priority;
    }

    // Evicts this dataset from the cache; optionally also asks the loader to delete it
    public final void clearCache(boolean deleteRemote)
    {
        // Only this dataset's entries are evicted, because other datasets share the same
        // ClusterCache.
        cache_.evictDataset(this);
        if (!deleteRemote)
            return;
        loader.deleteDataset(datasetName);
    }

    public final void setMaxCacheSize(int maxBytes)
    {
        // Changes the shared limit by the difference from the old reservation: with limit 1000 and
        // 200 reserved, asking for 500 gives 1000 + 500 - 200 = 1300.
        cache_.setLimit(cache_.getLimit()+maxBytes-reservedCacheSize);
        reservedCacheSize = maxBytes;
    }

    public final int getMaxCacheSize()
    {
        return reservedCacheSize;
    }

    public final void flushCache()
    {
        cache_.evictDataset(this);
    }

    // Reads the dataset header and sets up the root cluster; always wakes the thread waiting in loadRoot()
    public static void onRootData(GeoDataset dataset, RecordSource data)
    {
        try {
            try {
                BitReader header = new BitReader();
                int major;

                // The 12-byte header holds 32 bits of magic, 32 bits of flags and two 16-bit
                // version numbers, read in that order.
                data.fill(header, 12);
                // file magic
                if (header.readBits(32) != 1702257010)
                    throw new RaveException("Not a valid RAVE file!");
                dataset.flags = header.readBits(32);
                dataset.formatVersionMajor = (short) header.readBits(16);
                dataset.formatVersionMinor = (short) header.readBits(16);
                major = dataset.formatVersionMajor;
                // an odd major version above 1 is checked as the even one below it
                if (dataset.formatVersionMajor > 1 && dataset.formatVersionMajor / 2 << 1 != dataset.formatVersionMajor)
                    major--;
                if (major <= 0 || major > 4 || dataset.formatVersionMinor < 0)
                    throw new RaveException("Can not read this dataset version! Please upgrade to a newer version of the PriroTor Reader component.");
            }
            catch (RaveException e) {
                dataset.fail(e.getMessage());
                return;
            }
            // A root made by the public constructor is kept; otherwise the simple flag read from
            // the header decides the root type.
            if (dataset.rootCluster_ == null)
                dataset.rootCluster_ = dataset.isSimpleDataset() ? GeoCluster.createSimpleRoot(dataset) : ClassCluster.createClassRoot(dataset);
            try {
                dataset.rootCluster_.load(dataset, data);
            }
            catch (RaveException e) {
                LOG.error("root cluster setup failed: " + e.getMessage());
                dataset.fail(e.getMessage());
                return;
            }
            // The base resolution is the mean of the per-axis factors as they stand after the root
            // load; the defaults give (0.000005 + 0.000005) / 2 = 0.000005.
            double sum = 0.0;
            for (int i = 0; i < dataset.getDimension(); i++)
                sum += dataset.getFactor(i);
            dataset.baseResolution = sum / dataset.getDimension();
            dataset.status = 0;
        }
        finally {
            // Runs on every path, including failures and runtime exceptions, so the thread in
            // loadRoot wakes and checks status again.
            synchronized (dataset.lock) {
                dataset.lock.notifyAll();
            }
        }
    }

    public static void onDynamicData(GeoDataset dataset, DatasetCluster cluster)
    {
        // The cluster waits for the next checkAddDynamicData; a second delivery before that
        // replaces the first.
        dataset.setPendingCluster(cluster);
    }
}
