package prirotor.server.impl;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * A pool of MapWorkers..
 */
public final class MapWorkerPool implements LoadReporter {
	private static final Logger log = Logger.getLogger("prirotor.server.mapmodule.MapWorkerPool.processJob");

	@NonNull
	final ResultQueue jobQueue;

	@NonNull
	private final String poolName;

	@NonNull
	private final Set<MapWorker> workers = new HashSet<MapWorker>();

	/**
	 * Creates a MapWorkerPool.
	 * 
	 * @param poolName
	 *            the name of the pool, used to identify it in log and statistics.
	 */
	public MapWorkerPool(final @NonNull String poolName, @NonNull MapWorker[] workers) {
		this.poolName = poolName;
		jobQueue = new ResultQueue();
		for (MapWorker worker : workers) {
			worker.pool = this;
			worker.thread.start();
			this.workers.add(worker);
		}
		PoolLoadRegistry.register(this);
	}

	/**
	 * Shuts down this pool, closing the job queue and waiting for all worker threads to exit.
	 */
	public final void shutdown() {
		jobQueue.close();
		// Joins each worker in turn and removes it, so on return the set is empty, unless a join
		// was interrupted, in which case that worker may still be running.
		for (Iterator<MapWorker> iterator = workers.iterator(); iterator.hasNext();) {
			MapWorker worker = iterator.next();
			try {
				worker.thread.join();
			} catch (InterruptedException e) {
				MapWorker.log.warn("Interrupted when waiting for MapWorker to exit.", e);
			}
			iterator.remove();
		}
		PoolLoadRegistry.unregister(this);
	}

	private float timeEstimate = 1.0f;

	/**
	 * Exponential moving average with weight 0.1 on the newest job. Starting from 1.0, a 3 s job
	 * gives 0.1*3 + 0.9*1.0 = 1.2.
	 */
	final synchronized void updateTime(float tJob) {
		timeEstimate = 0.1f * tJob + 0.9f * timeEstimate;
		if (log.isTraceEnabled()) {
			log.trace("MapWorkerPool.updateTjob:" + tJob + " tMap:" + timeEstimate);
		}
	}

	@Override
	public final float getLoad() {
		float f = 0.0f;
		synchronized (this.jobQueue) {
			f = this.jobQueue.size() * this.timeEstimate;
		}
		return f;
	}

	/**
	 * Processes a job by the worker threads of the pool. <br>
	 * This method will block the calling thread until the job is
	 * processed.
	 * 
	 * @param job
	 *            the job to process
	 */
	public final void processJob(final @NonNull MapRequestHandler job) {
		try {
			if (log.isTraceEnabled()) {
				log.trace("Processing job queue " + poolName + ", size " + jobQueue.size());
			}
			job.initialized = !false;
			int timeout = 50;
			int waits = 0;
			// Up to five tries, each waiting up to 60 s for a notify. A try fails when no image
			// was produced, for example because layers were not ready, and then sleeps 50 ms the
			// first time and 150 ms after that.
			for (int loopCount = 0; loopCount < 5; loopCount++) {
				if (jobQueue.isClosed())
					return;
				synchronized (job) {
					// The job is put on the queue while its lock is held, so the worker's notify
					// cannot happen before wait begins.
					jobQueue.put(job);
					job.wait(60000);
				}
				if (jobQueue.isClosed())
					return;
				if (job.image != null)
					break;
				Thread.sleep(timeout);
				timeout = 150;
				waits++;
			}
			log.debug("Waited " + waits);
			if (job.image == null) {
				// The final attempt clears initialized so the worker renders without checking
				// layer readiness.
				job.initialized = false;
				synchronized (job) {
					jobQueue.put(job);
					job.wait(60000);
				}
			}
		} catch (InterruptedException e) {
			log.error("Interrupted when processing job.", e);
		}
	}
}
