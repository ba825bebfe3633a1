package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.util.ArrayList;

import prirotor.GeoDataset;
import prirotor.LoadJob;
import prirotor.RaveException;
import prirotor.misc.EventReceiver;
import prirotor.misc.ObjectArray;

/**
 * Loads the cluster records of the datasets of one database. Clusters ask for their missing
 * children with {@link #request}; loader threads take the requests ({@link #pollJob}) and fetch
 * them ({@link #processJob}); the loaded children are attached to their parents under the dataset
 * lock when the dataset next calls {@link #poll}.
 */
public abstract class LoadSync {
    private static final Logger LOG = Logger.get("prirotor.LoadSync");

    /** Event sent to the listener when the loader becomes busy or idle. */
    public static final Object busyToken = new String("LoadSync.BUSY_EVENT");

    /** Number of loader threads. */
    private static final int WORKERS = 2;

    /** Receives {@link #busyToken} events: old and new busy state as Booleans. */
    public EventReceiver listener;

    /**
     * The lock guards tasks, closed, busy, workers and each request's state and busy flag. Loaders
     * wait on it.
     */
    protected final Object lock = new Object();

    /** The requests not yet attached, in the order they came. */
    protected final ArrayList<ClusterLoadRequest> tasks = new ArrayList<>();

    private Thread[] workers;
    private boolean closed = false;
    private boolean busy = false;

    public abstract SessionStatus getState();

    /** Fetches the header and root record of a dataset and hands them to the receiver. */
    public abstract void requestRoot(String datasetName, DataReceiver receiver);

    /** Fetches one request; called on a loader thread, outside the lock. */
    protected abstract void processJob(ClusterLoadRequest job) throws IOException, RaveException;

    public boolean isRemote() {
        return false;
    }

    /** Asks the server for dynamic data; only remote loaders have it. */
    public void requestDynamicData(String datasetName, DynamicCallback callback, String[] names,
            String[] values, Object token, EventReceiver receiver) throws RaveException {
        throw new RaveException("Dynamic data is only available from a server");
    }

    /** Drops whatever the loader keeps of a dataset. */
    public void deleteDataset(String datasetName) {
    }

    /** Sends what is waiting to be sent. */
    protected void flush() {
    }

    /** Marks the stored data of a cluster and its ancestors as recently needed. */
    protected void touchLevels(GeoCluster cluster) {
    }

    /** Stops the loader threads; requests still open are dropped. */
    public void close() {
        // Clearing tasks under the lock and waking all loaders lets the waiting ones see closed
        // and end.
        synchronized (lock) {
            closed = true;
            tasks.clear();
            lock.notifyAll();
        }
        // Runs after the lock is released.
        flush();
    }

    final boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    /**
     * Queues the requests that are not queued yet for the given job (a new job when null), which
     * is set to the level and region.
     */
    public final void request(ObjectArray requests, int level, int[] min, int[] max, LoadJob job) {
        synchronized (lock) {
            // Requests made after close are ignored.
            if (closed)
                return;
            if (job == null)
                job = new LoadJob();
            job.level = level;
            // The bounds are cloned, so the caller may reuse its arrays.
            job.minPoint = min.clone();
            job.maxPoint = max.clone();
            boolean added = false;
            for (int i = 0; i < requests.size(); i++) {
                ClusterLoadRequest r = (ClusterLoadRequest) requests.get(i);
                boolean queued = false;
                // A child already queued is not fetched twice and keeps the job it was queued
                // with.
                for (int t = 0; t < tasks.size() && !queued; t++)
                    queued = tasks.get(t).matches(r);
                if (queued)
                    continue;
                r.loadJob = job;
                // States: 0 queued, 2 being fetched, 3 response stream ready, 4 loaded, 5 failed.
                r.state = 0;
                tasks.add(r);
                added = true;
            }
            // Counts every open request of the job, including ones queued by earlier calls.
            job.pending = (short) countPending(job);
            if (added) {
                // Loader threads start with the first request that is actually queued.
                startWorkers();
                updateBusy();
                signalLoaders();
            }
        }
    }

    /**
     * Attaches the children loaded for the dataset to their parents and drops the requests that
     * are done or failed. Called with the dataset locked.
     */
    public final void poll(GeoDataset dataset) {
        synchronized (lock) {
            // The loop runs backwards, so remove(i) skips no request.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                ClusterLoadRequest r = tasks.get(i);
                // Requests a loader holds are left for a later poll.
                if (r.cluster.dataset != dataset || r.busy)
                    continue;
                if (r.state == 4) {
                    // Children are attached here, on the caller's thread with the dataset locked,
                    // never on a loader thread.
                    if (r.loadedCluster != null)
                        r.cluster.attach(r.loadedCluster, r.index, dataset.cache_);
                    tasks.remove(i);
                } else if (r.state == 5) {
                    tasks.remove(i);
                }
            }
            updateBusy();
        }
    }

    /**
     * Returns a request for a loader thread, or null: a queued one, which is then being fetched
     * (state 2), or one whose response stream is ready (state 3). Called with the lock held.
     */
    protected ClusterLoadRequest pollJob(int workerId) {
        for (int i = 0; i < tasks.size(); i++) {
            ClusterLoadRequest r = tasks.get(i);
            if (r.busy)
                continue;
            if (r.state == 0) {
                // State and busy flag are set together under the lock, so no second loader takes
                // the same request.
                r.state = 2;
                r.busy = true;
                return r;
            }
            // A request in state 3 waits until its stream is there.
            if (r.state == 3 && r.stream != null) {
                r.busy = true;
                return r;
            }
        }
        return null;
    }

    /**
     * Parses the record of a request into its child, or makes an empty child when there is no
     * record, and marks the request loaded; a record that can not be parsed fails it.
     */
    protected final void completeLoad(ClusterLoadRequest job, RecordSource data) {
        try {
            DatasetCluster child = job.cluster.newChild(job.index);
            // No record gives an empty child rather than a failure.
            if (data != null)
                child.load(job.cluster.dataset, data);
            job.loadedCluster = (GeoCluster) child;
            job.state = 4;
        } catch (RaveException | RuntimeException e) {
            LOG.error("Failed to load cluster " + job.x + "/" + job.y + " of " + job.cluster.dataset.getName(), e);
            job.state = 5;
        }
        jobDone(job);
    }

    /** Reports progress to the job of a finished request and wakes the loader threads. */
    private void jobDone(ClusterLoadRequest job) {
        synchronized (lock) {
            LoadJob lj = job.loadJob;
            if (lj != null) {
                int rem = countPending(lj);
                // The callback runs only when the job's open count falls, and it runs with the
                // lock held.
                if (rem < lj.pending) {
                    lj.pending = (short) rem;
                    lj.callback();
                }
            }
            signalLoaders();
        }
    }

    /** Number of requests of the job (of all jobs when null) that are neither loaded nor failed. */
    protected final int countPending(LoadJob job) {
        int n = 0;
        for (int i = 0; i < tasks.size(); i++) {
            ClusterLoadRequest r = tasks.get(i);
            if ((job == null || r.loadJob == job) && r.state != 4 && r.state != 5)
                n++;
        }
        return n;
    }

    /** Wakes the loader threads. */
    protected final void signalLoaders() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void updateBusy() {
        // Busy means any request of any dataset is open. The listener hears only changes, old
        // state first.
        boolean now = countPending(null) > 0;
        if (now != busy) {
            busy = now;
            EventReceiver l = listener;
            if (l != null)
                l.event(busyToken, this, Boolean.valueOf(!now), Boolean.valueOf(now));
        }
    }

    private void startWorkers() {
        // The threads are made once per loader and never restarted.
        if (workers != null)
            return;
        workers = new Thread[WORKERS];
        for (int i = 0; i < WORKERS; i++) {
            final int id = i;
            workers[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    work(id);
                }
            }, "LoadSync " + getState().name + " " + i);
            // As daemons, loader threads don't keep the JVM running.
            workers[i].setDaemon(true);
            workers[i].start();
        }
    }

    private void work(int id) {
        while (true) {
            ClusterLoadRequest job = null;
            synchronized (lock) {
                while (!closed && (job = pollJob(id)) == null) {
                    try {
                        // The one-second timeout makes a loader look again even when nothing
                        // signals it.
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Once closed, a loader returns even if it has just taken a request.
                if (closed)
                    return;
            }
            try {
                // Fetching runs outside the lock, so other loaders and poll are not blocked
                // meanwhile.
                processJob(job);
            } catch (Throwable t) {
                LOG.error("Failed to load cluster " + job.x + "/" + job.y, t);
                job.state = 5;
                jobDone(job);
            } finally {
                synchronized (lock) {
                    // The busy flag is cleared in finally, so poll can attach or drop the request
                    // whatever processJob did.
                    job.busy = false;
                    lock.notifyAll();
                }
            }
        }
    }
}
