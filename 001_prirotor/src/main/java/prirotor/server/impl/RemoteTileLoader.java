/*
 * Loads map tiles for a dataset tree over a session, with a local cache in front of it. Requests
 * become tasks in the inherited `tasks` list, guarded by `lock`, and `processJob` moves each task
 * through numeric states. State 2 reads the cache or batches sibling tasks into one query that a
 * ReadTileTask sends on the TaskRunner. The resulting stream is attached to a task in state 3, and
 * `processJob` then reads length-prefixed tiles from it. Each tile is matched back to its task by
 * `storeTileData`, which also queues child tasks and cache writes. Error codes in the length field
 * either take the session offline or fail every pending task.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import prirotor.GeoDataset;
import prirotor.LoadJob;
import prirotor.RaveException;
import prirotor.cache.Cache;
import prirotor.misc.EventReceiver;

/**
 * Loader of a map data tree using the network for data access.
 */
public final class RemoteTileLoader extends LoadSync {
    private static final Logger log = Logger.get("prirotor.TileLoaderRemote");

    /**
     * Set after the first non-OutOfMemoryError cache-store failure, so later failures of that kind
     * are not logged again.
     */
    private boolean cacheFailed = false;
    private final Cache cache;
    private final TaskRunner taskRunner;
    /**
     * Taken from the backend; it carries the online flag, the login handle, metadata settings, and
     * the request builder used by ReadTileTask.
     */
    private RemoteSession session;
    private TileLoaderRemote backend;

    /**
     * Creates a new RemoteTileLoader.
     * 
     * @param path     the service path
     * @param host     the server host name
     * @param port     the server port
     * @param receiver the event receiver
     * @param cache    the cache provider
     * @param rw       the read/write flag
     * @param taskRunner the external task executor
     * @throws RaveException if the operation fails
     */
    public RemoteTileLoader(final String path, final String host, final int port, final EventReceiver receiver,
            final Cache cache, final boolean rw, final TaskRunner taskRunner) throws RaveException {
        backend = new TileLoaderRemote(path, host, port, receiver, cache, rw, taskRunner);
        session = backend.session;
        this.cache = cache;
        this.taskRunner = taskRunner;
    }

    @Override
    public final boolean isRemote() {
        return true;
    }

    @Override
    protected final void flush() {
        backend.session.flush();
    }

    @Override
    public final void requestRoot(final String datasetName, final DataReceiver receiver) {
        ServerUtil.requireNonNull(datasetName, "datasetName");
        ServerUtil.requireNonNull(receiver, "receiver");
        // The root tile is keyed with the arguments 1 and 0, so a cached root is found under that
        // same id.
        String id = backend.tileCacheId(datasetName, 1, 0);
        // The cache is checked before the online flag, so a cached root loads even when offline;
        // only a cache miss while offline throws.
        if (backend.cache.exists(id)) {
            // Root is available in the cache
            backend.enqueue(new TileLoaderRemote.TileFetchTask(backend, datasetName, receiver, id));
            return;
        }
        if (backend.session.online) {
            backend.enqueue(new TileLoaderRemote.DatasetRootTask(backend, datasetName, receiver, id));
            return;
        }
        throw new RuntimeException("offline and no data in getRoot");
    }

    /** {@inheritDoc} */
    @Override
    public final void requestDynamicData(final String datasetName, final DynamicCallback callback,
            final String[] path, final String[] fields, final Object argument,
            final EventReceiver eventReceiver) throws RaveException {
        // Dynamic data has no cache path, so the session must be online.
        if (!backend.session.online) {
            throw new RuntimeException("dynamic data not available in offline mode");
        }
        backend.enqueue(new TileLoaderRemote.DynamicLoadTask(backend, argument, datasetName, path,
                fields, eventReceiver, callback));
    }

    /**
     * Touches the cache entries of a cluster and its ancestors.
     */
    @Override
    protected final void touchLevels(final GeoCluster root) {
        // The starting cluster is touched with level 1, its parent with 2, and so on upward until
        // a cluster whose parent is null. For example, a cluster with two ancestors produces the
        // levels 1, 2 and 3.
        GeoCluster cls = root;
        String name = root.dataset.getName();
        int level = 1;
        while (cls != null) {
            String id = backend.tileCacheId(name, cls.getDepth(), cls.getBaseOffset());
            cache.touch(id, level);
            cls = (GeoCluster) cls.parent;
            level++;
        }
    }

    /**
     * Builds a request string for a set of pending jobs.
     * @param job the primary job
     * @return the request URL string, or <code>null</code> if there is no handle
     */
    private String buildRequest(ClusterLoadRequest job) {
        // Returns null without a handle; processJob then leaves the job in state 2 and starts no
        // read.
        String handle = session.getHandle();
        if (handle == null) {
            return null;
        }
        LoadJob loadJob = job.loadJob;
        StringBuffer out = new StringBuffer(200);
        out.append("handle=");
        out.append(handle);
        out.append('&');
        out.append("ds=");
        out.append(job.cluster.dataset.getName());
        out.append('&');
        // A version of 0 is left out of the query entirely.
        int version = job.cluster.dataset.getDatasetVersion();
        if (version != 0) {
            out.append("v=");
            out.append(version);
            out.append('&');
        }
        // Gives the overall job's box as four '+'-joined numbers, for example bounds=0+0+100+100&.
        out.append("bounds=");
        out.append(loadJob.minPoint[0]);
        out.append('+');
        out.append(loadJob.minPoint[1]);
        out.append('+');
        out.append(loadJob.maxPoint[0]);
        out.append('+');
        out.append(loadJob.maxPoint[1]);
        out.append('&');
        out.append("level=");
        out.append(loadJob.level);
        out.append('&');
        out.append("tileinfo=");
        // This snapshot LoadJob is shared by every task batched into this query. ReadTileTask,
        // handleStatus and storeTileData later find the batch by comparing tileInfo by identity.
        LoadJob tileInfo = new LoadJob();
        tileInfo.level = loadJob.getLevel();
        tileInfo.minPoint = loadJob.getMinPoint();
        tileInfo.maxPoint = loadJob.getMaxPoint();
        job.tileInfo = tileInfo;
        // Batches tasks that share the same LoadJob and are either in state 0 or are the given job
        // itself. Tasks whose child slot is already filled are skipped.
        synchronized (lock) {
            int count = 0;
            for (int e = 0; e < tasks.size(); e++) {
                ClusterLoadRequest other = tasks.get(e);
                if ((other.loadJob == loadJob) && ((other.state == 0) || (other == job))) {
                    GeoCluster parent = other.cluster;
                    int dim = parent.getDimension();
                    short index = parent.findChildIndex(other.x, other.y);
                    if (parent.children[index] != null) {
                        continue;
                    }
                    int[] p = new int[dim];
                    parent.readChildLowerBounds(index, p);
                    int[] c = new int[dim];
                    parent.readChildUpperBounds(index, c);
                    // Tiles are joined with '+' as well, so tileinfo is one flat list of seven
                    // numbers per tile: lower x, lower y, upper x, upper y, child level, x and y.
                    if (count > 0) {
                        out.append("+");
                    }
                    out.append(p[0]);
                    out.append('+');
                    out.append(p[1]);
                    out.append('+');
                    out.append(c[0]);
                    out.append('+');
                    out.append(c[1]);
                    out.append('+');
                    out.append(parent.getChildLevel(index));
                    out.append('+');
                    out.append(other.x);
                    out.append('+');
                    out.append(other.y);
                    // Moving the task to state 2 and giving it the shared tileInfo keeps it from
                    // being batched into another query while this one is pending.
                    other.state = 2;
                    other.tileInfo = tileInfo;
                    count++;
                }
                // Caps one query at 25 tiles. Skipped tasks do not raise the count.
                if (count >= 25) {
                    break;
                }
            }
        }
        return out.toString();
    }

    @Override
    protected final ClusterLoadRequest pollJob(final int wid) {
        // While online, worker 0 gets no job until a handle exists; offline, the check is skipped.
        if (session.online) {
            // verify that we are logged in
            if ((wid == 0) && (session.getHandle() == null)) {
                return null;
            }
        }
        return super.pollJob(wid);
    }

    /**
     * Handles storing tile data in its matching cluster.
     * @param data the byte data
     * @param length the number of bytes used
     * @param i the tile i index
     * @param j the tile j index
     * @param dataset the dataset reference used for matching
     * @return the cluster key or <code>null</code>
     * @exception RaveException if the operation fails
     */
    private String storeTileData(final byte[] data, final int length, final int i, final int j,
            final GeoDataset dataset) throws RaveException {
        // Picks the first task whose x, y and dataset match the tile and that belongs to a sent
        // batch, shown by a non-null tileInfo. If none matches, it returns null and the tile is
        // not cached.
        ByteCursor buf = new ByteCursor(data, length);
        ClusterLoadRequest job = null;
        synchronized (lock) {
            for (int a = 0; a < tasks.size(); a++) {
                job = tasks.get(a);
                boolean match = (job.y == j)
                        && (job.x == i)
                        && (job.cluster.dataset == dataset)
                        && (job.tileInfo != null);
                if (match) {
                    break;
                }
                job = null;
            }
            if (job == null) {
                return null;
            }
        }
        // Load tile
        DatasetCluster child = job.cluster.getChild(job.index, buf, null);
        job.loadedCluster = (GeoCluster) child;
        job.state = 4;
        synchronized (lock) {
            GeoCluster childCluster = (GeoCluster) child;
            LoadJob globalJob = job.loadJob;
            LoadJob tileJob = job.tileInfo;
            // Children are queued only when the loaded cluster's level exceeds the level of the
            // overall job or of the batch.
            if ((child != null) && ((globalJob.level < childCluster.level) || (tileJob.level < childCluster.level))) {
                int dim = childCluster.getDimension();
                for (short b = 0; b < (short) childCluster.children.length; b++) {
                    if (childCluster.children[b] == null) {
                        // Create children
                        int[] p = new int[dim];
                        int[] c = new int[dim];
                        childCluster.readChildLowerBounds(b, p);
                        childCluster.readChildUpperBounds(b, c);
                        int status;
                        // A child overlapping the batch box inherits state 2 and the batch
                        // tileInfo. A child overlapping only the overall box gets state 0 with no
                        // tileInfo. Other children are not queued.
                        if ((tileJob.level < childCluster.level)
                                && ServerUtil.overlapsBox(tileJob.minPoint, tileJob.maxPoint, p, c)) {
                            status = 2;
                        } else if ((globalJob.level < childCluster.level)
                                && ServerUtil.overlapsBox(globalJob.minPoint, globalJob.maxPoint, p, c)) {
                            status = 0;
                        } else {
                            continue;
                        }
                        ClusterLoadRequest cjob = new ClusterLoadRequest(childCluster, childCluster.getAddress(b), childCluster.getSize(b), b);
                        cjob.loadJob = globalJob;
                        cjob.tileInfo = status == 2 ? tileJob : null;
                        cjob.state = status;
                        // An existing task that matches the new one is replaced in place rather
                        // than duplicated.
                        int a = 0;
                        while (a < tasks.size()) {
                            if (tasks.get(a).matches(cjob)) {
                                break;
                            }
                            a++;
                        }
                        if (a == tasks.size()) {
                            tasks.add(cjob);
                        } else {
                            tasks.set(a, cjob);
                        }
                    }
                }
            }
            // The callback fires only when the pending count has dropped below the stored value,
            // which is then lowered to match.
            int rem = countPending(globalJob);
            if (rem < globalJob.pending) {
                globalJob.pending = (short) rem;
                globalJob.callback();
            }
        }
        // Loaders are signalled after the lock is released, so woken workers can take the new
        // child tasks.
        signalLoaders();
        GeoCluster tileCls = job.cluster;
        // The returned cache id is built from the matched task's x and y.
        return backend.tileCacheId(tileCls.dataset.getName(), job.x, job.y);
    }

    @Override
    protected final void processJob(final ClusterLoadRequest job)
            throws IOException, RaveException {
        try {
            // Any exception is caught below, which marks the job 5 and closes its stream.
            switch (job.state) {
            case 2: {
                // Look up in the cache, else request from the server
                byte[] data;
                {
                    String ds = job.cluster.dataset.getName();
                    String id = backend.tileCacheId(ds, job.x, job.y);
                    // Read data from cache and update priority
                    data = cache.retrieve(id);
                    if (session.metadata != null) {
                        TileMetadata.apply(data, job.cluster.dataset.getName(), job.x, job.y, session.metadataSink);
                    }
                    // Cache priority is refreshed for the whole ancestor chain even when the
                    // lookup misses.
                    touchLevels(job.cluster);
                }
                if (data != null) {
                    // Got data from cache
                    completeLoad(job, new ByteCursor(data, data.length));
                } else if (session.online) {
                    // Async request
                    String query = buildRequest(job);
                    // A null query means there is no session handle yet. The job stays in state 2
                    // and no read is started.
                    if (query != null) {
                        taskRunner.execute(new ReadTileTask(this, job, query));
                    }
                } else {
                    // Off-line mode so set as loaded & empty
                    completeLoad(job, null);
                }
                break;
            }
            case 3: {
                // Read the response stream
                final int block = 10;
                byte[] b = new byte[block];
                InputStream in = job.stream;
                while (true) {
                    try {
                        Streams.readFully(in, b);
                    } catch (IOException e) {
                        in.close();
                        if (job.state == 3) {
                            log.warning("TileLoader invalid status");
                            job.state = 5;
                        }
                        job.stream = null;
                        break;
                    }
                    int length = ResponseParser.parseLength(b);
                    // Error codes arrive in the length field; when handleStatus recognises one,
                    // the stream is closed and reading stops.
                    if (handleStatus(job, length)) {
                        in.close();
                        break;
                    }
                    // Payloads over 200000 bytes are rejected before allocation; the outer catch
                    // then fails the job.
                    if (length > 200000) {
                        throw new RaveException("Read failed. Illegal data.");
                    }
                    byte[] data = new byte[length];
                    try {
                        Streams.readFully(in, data);
                    } catch (IOException e) {
                        throw new RaveException("Read failed");
                    } 
                    int i = ResponseParser.parseX(b);
                    int j = ResponseParser.parseY(b);
                    // Store data...
                    String id = storeTileData(data, length, i, j, job.cluster.dataset);
                    // Only tiles that matched a task are written to the cache.
                    if (id != null) {
                        try {
                            if (session.metadata != null) {
                                // Metadata uses the i and j of the stored tile.
                                TileMetadata.apply(data, job.cluster.dataset.getName(), i, j, session.metadataSink);
                            }
                            cache.store(id, job.cluster.dataset.getCachePriority(), data);
                            touchLevels(job.cluster);
                        } catch (OutOfMemoryError t2) {
                            log.error("TileLoader failed to cache", t2);
                            // and ignore
                        } catch (Throwable t) {
                            if (!cacheFailed) {
                                log.error("TileLoader failed to cache", t);
                                // and ignore
                                cacheFailed = true;
                            }
                        }
                    }
                }
                break;
            }
            default:
                // Ignore
            }
        } catch (Throwable t) {
            job.state = 5;
            if (job.stream != null) {
                job.stream.close();
                job.stream = null;
            }
            log.error("TileLoader", t);
        }
    }

    /**
     * Marks every task not in state 4 as 5 and closes any open stream, ignoring close errors; all
     * of this runs under the lock.
     */
    private void failPendingJobs() {
        synchronized (lock) {
            for (int j = 0; j < tasks.size(); j++) {
                ClusterLoadRequest cjob = tasks.get(j);
                if (cjob.state != 4) {
                    cjob.state = 5;
                }
                if (cjob.stream != null) {
                    try {
                        cjob.stream.close();
                    } catch (IOException e) {
                        // ignore 
                    }
                    cjob.stream = null;
                }
            }
        }
    }

    /**
     * Interpretes the request state.
     * @param job the pending job
     * @param length the variable length
     * @return <code>true</code> if any problem, else <code>false</code>
     */
    private boolean handleStatus(final ClusterLoadRequest job, final int length) {
        // The decoded length doubles as a status; a value that is not an error code means tile
        // data follows.
        boolean notReady = TileLoaderRemote.isErrorCode(length);
        if (!notReady) {
            return false;
        }
        // Code 999996 takes the session offline and returns every task in this batch to state 0,
        // the state buildRequest batches from.
        if (length == 999996) {
            // Mark session as offline
            session.setOnline(false);
            synchronized (lock) {
                for (short k = 0; k < tasks.size(); k++) {
                    ClusterLoadRequest head = tasks.get(k);
                    // Reset the jobs of the same request
                    if (head.tileInfo == job.tileInfo) {
                        head.state = 0;
                    }
                }
            }
        } else {
            // Any other error code fails all pending tasks, not only this batch.
            failPendingJobs();
            log.error("createTile: " + length);
        }
        return true;
    }

    @Override
    public final void deleteDataset(final String datasetName) {
        // Removes every cached entry whose id starts with the dataset's session prefix.
        String prefix = backend.session.datasetPrefix(datasetName);
        backend.cache.deleteWithPrefix(prefix);
    }

    @Override
    public final SessionStatus getState() {
        // The session object itself is returned as the status.
        return session;
    }

    /**
     * A future request specialized for map data.
     */
    static final class ReadTileTask implements Runnable {
        private final RemoteTileLoader owner;
        private final ClusterLoadRequest job;
        private final String query;

        private ReadTileTask(final RemoteTileLoader owner, final ClusterLoadRequest job,
                final String query) {
            this.owner = owner;
            this.job = job;
            this.query = query;
        }

        @Override
        public final void run() {
            // Queries over 200 characters ask for a kept-alive connection.
            boolean keepAlive = query.length() > 200;
            try {
                // An IOException while opening fails every pending task through failPendingJobs.
                UrlResource.Builder builder = owner.session.request("DatasetRead", query);
                builder.keepAlive = keepAlive;
                UrlResource connection = builder.open();
                // Stream content as asynch
                InputStreamWrapper wrapper = new InputStreamWrapper(connection);
                LoadJob tileInfo = job.tileInfo;
                boolean handled = false;
                synchronized (owner.lock) {
                    int size = owner.tasks.size();
                    for (int m = 0; m < size; m++) {
                        ClusterLoadRequest head = owner.tasks.get(m);
                        // Only the first task sharing the batch tileInfo receives the stream and
                        // moves to state 3.
                        if (head.tileInfo == tileInfo) {
                            if (head.state != 2) {
                                log.warning("TileLoader wrong status 2");
                            }
                            head.stream = wrapper;
                            head.state = 3;
                            handled = true;
                            break;
                        }
                    }
                    // If no task shares the tileInfo, the connection is closed and nothing is
                    // read.
                    if (!handled) {
                        // Job has been flushed
                        try {
                            wrapper.close();
                        } catch (IOException e) {
                            // ignore
                        }
                        log.warning("TileLoader, missing matching job");
                    }
                    owner.lock.notifyAll();
                }
            } catch (IOException e) {
                log.error("Failed to load tile job", e);
                owner.failPendingJobs();
            }
        }
    }
}
