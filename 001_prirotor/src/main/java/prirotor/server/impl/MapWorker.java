package prirotor.server.impl;

import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.map.GeoMap;

/**
 * Renders map jobs on its own thread. The thread is created here but started by MapWorkerPool,
 * which also sets pool before starting it.
 */
public final class MapWorker {
	static final Logger log = Logger.getLogger("prirotor.server.mapmodule.MapWorker");
	final Thread thread;
	private final @NonNull MapRenderer renderer;
	private final @NonNull String name;
	private final @NonNull ParameterHandlerList settings;
	MapWorkerPool pool;

	public final GeoMap getMap() {
		return renderer.map;
	}

	/**
	 * Creates an MapWorker object.
	 * 
	 * @param poolName
	 *            A name used to identify this worker in log messages and in
	 *            the name of its thread.
	 */
	public MapWorker(final @NonNull String poolName, final @NonNull MapRenderer renderer,
			final @NonNull ParameterHandlerList settings) {
		// The thread is built before the fields are assigned, but it cannot read them until it is
		// started, and the pool starts it.
		this.thread = new Thread(new MapWorkerRunnable(), "PriroTorMapWorker-" + poolName);
		this.renderer = renderer;
		this.name = poolName;
		this.settings = settings;
	}

	/** Same as {@link #MapWorker(String, MapRenderer, ParameterHandlerList)}, with {@link ParameterHandlerList#empty()} as settings. */
	public MapWorker(final @NonNull String poolName, final @NonNull MapRenderer renderer) {
		this(poolName, renderer, ParameterHandlerList.empty());
	}

	final class MapWorkerRunnable implements Runnable {
		private MapWorker worker = MapWorker.this;

		@Override
		public final void run() {
			if (log.isDebugEnabled())
				log.debug("Worker " + worker.name + " started");
			// Runs until the queue returns null from take. Every path through a job ends with a
			// notify on the job so the waiting caller in processJob wakes up.
			for (;;) {
				MapRequestHandler job = worker.pool.jobQueue.take();
				if (job == null) {
					// no more jobs, break from loop and end thread
					break;
				}
				try {
					try {
						job.readParameters(worker.settings);
						// If reading parameters fails, the job is finished with the exception
						// message as its label and enabled set to true, and no image.
						worker.renderer.background = job.color;
					} catch (IllegalArgumentException e1) {
						job.label = e1.getMessage();
						job.enabled = true;
						synchronized (job) {
							job.notify();
						}
						continue;
					}
					MapRenderer mapRenderer = worker.renderer;
					GeoMap geoMap = mapRenderer.map;
					long tPrepare = System.currentTimeMillis();
					try {
						job.prepareParameters(geoMap, worker.settings);
					} catch (Exception e1) {
						log.debug("Failed to prepare map.", e1);
						job.label = "Failed to prepare map: " + e1.getMessage();
						synchronized (job) {
							job.notify();
						}
						// Cleanup runs even when prepare failed, so unprepareParameters must
						// tolerate a job that was only partly prepared.
						job.unprepareParameters(geoMap, worker.settings);
						continue;
					}
					try {
						boolean rendered = false;
						// On a job marked initialized, an image is produced only once all layers
						// are ready. Otherwise image stays null and processJob retries.
						if (job.initialized)
							rendered = worker.renderer.allLayersReady();
						else
							rendered = true;
						if (rendered)
							job.image = worker.renderer.render();
						long tFinish = System.currentTimeMillis();
						// The time is in seconds and includes the prepare step, for example 2500
						// ms gives 2.5.
						float tDiff = (tFinish - tPrepare) / 1000.0f;
						worker.pool.updateTime(tDiff);
					} catch (Exception | Error e1) {
						// Layers report some failures as Error; the job must still be finished
						// below, or its caller would wait for the full timeout of every try.
						log.debug("Failed to create image.", e1);
						job.label = "Failed to create image: " + e1.getMessage();
					}
					job.unprepareParameters(geoMap, worker.settings);
					synchronized (job) {
						job.notify();
					}
				} catch (Throwable e1) {
					log.error("Exception when processing job.", e1);
					job.label = "Failed to process job: " + e1.getMessage();
					synchronized (job) {
						job.notify();
					}
				}
			}
			try {
				// Closes the map under its monitor so that no other code holding the map lock is
				// using it at the same time.
				synchronized (worker.renderer.map) {
					worker.renderer.map.close();
				}
				if (log.isDebugEnabled())
					log.debug("Worker " + worker.name + " ended");
			} catch (Throwable e2) {
				log.error("Exception when shutting down", e2);
			}
		}
	}
}
