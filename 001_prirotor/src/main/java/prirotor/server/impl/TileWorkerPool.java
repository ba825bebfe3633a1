package prirotor.server.impl;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Background worker of a tile cacher: threads that go through the tiles of the cacher's include
 * rectangles, zoom step by zoom step, and have the cacher create those not stored yet. Read from a
 * <code>BackgroundWorker</code> element: <code>threads</code> (1), <code>maxZoomStep</code> (the
 * cacher's), <code>autoStart</code> (true: the threads start with the cacher, otherwise from the
 * admin window). The threads hold back for a second after each tile a client asked for.
 */
public final class TileWorkerPool {
	public static final Logger log = Logger.getLogger("prirotor.server.mapmodule.tiling.cacher.TileWorkerPool");

	/** Time in milliseconds the workers hold back after a client request. */
	private static final long IDLE_AFTER_REQUEST = 1000;

	/**
	 * Requests to the worker threads; changed without notification, the threads look at them at
	 * least once a second.
	 */
	public static final class Flags {
		/** The threads wait until it is cleared. */
		public volatile boolean paused;

		/** The threads start a new pass over all tiles, abandoning the current one. */
		public volatile boolean passPending;
	}

	@NonNull
	public final Flags flags = new Flags();

	/** Set once the threads have been started. */
	public volatile boolean started;

	@NonNull
	public final Thread[] threads;

	@NonNull
	private final LocalTileCacher cacher;

	private final int maxZoomStep;

	/** Tiles created or found per zoom step (from the cacher's minimum) and rectangle in this pass. */
	@NonNull
	private int[][] done;

	@Nullable
	private PassCursor pass;

	private volatile long lastTouched;

	private volatile boolean stopped;

	TileWorkerPool(@NonNull LocalTileCacher cacher, @NonNull ConfigNode config) throws ConfigException {
		this.cacher = cacher;
		// The config can only lower the cacher's maximum zoom step, never raise it.
		this.maxZoomStep = Math.min(config.getValue("maxZoomStep", cacher.maxZoomStep), cacher.maxZoomStep);
		final int nThreads = config.getValue("threads", 1);
		if (nThreads <= 0) {
			throw new ConfigException("threads must be larger than 0");
		}
		// Rows are indexed by zoomStep - minZoomStep. When maxZoomStep is below minZoomStep, there
		// are none.
		this.done = new int[Math.max(this.maxZoomStep - cacher.minZoomStep + 1, 0)][cacher.includeAreas.length];
		this.threads = new Thread[nThreads];
		for (int i = 0; i < nThreads; i++) {
			this.threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					work();
				}
			}, "TileWorker-" + cacher.name + "-" + i);
			// Daemon threads do not keep the JVM running after the server stops.
			this.threads[i].setDaemon(true);
		}
		// The first pass is requested before the threads start, so they begin right away.
		this.flags.passPending = true;
		if (config.getValue("autoStart", true)) {
			log.info("Starting background worker of " + cacher.name + ".");
			// started is set before the threads start, so a shutdown meanwhile still joins them.
			this.started = true;
			for (Thread thread : this.threads) {
				thread.start();
			}
		}
	}

	public final void setPaused(boolean paused) {
		log.info((paused ? "Pausing" : "Resuming") + " background worker of " + this.cacher.name + ".");
		this.flags.paused = paused;
	}

	/**
	 * @return <b>true</b> while the workers are held back by a pause.
	 */
	public final boolean isPaused() {
		return this.flags.paused;
	}

	/**
	 * Marks a client request for a tile of the cacher: the workers hold back for a moment.
	 */
	public final void touch() {
		this.lastTouched = System.currentTimeMillis();
	}

	/**
	 * Progress of the current pass: a part per zoom step from 0 up to the worker's last, a size
	 * per include rectangle in it, x tiles done of y.
	 */
	@NonNull
	public final synchronized TileLayout buildCoverageReport() {
		final TileLayout layout = new TileLayout();
		final LocalTileCacher.IncludeRectangle[] rects = this.cacher.includeAreas;
		// z starts at 0 so parts line up with zoom step numbers. Steps below the cacher's minimum
		// report 0 of 0.
		for (int z = 0; z <= this.maxZoomStep; z++) {
			final TileLayout.LayoutPart part = new TileLayout.LayoutPart((byte) 0);
			for (int r = 0; r < rects.length; r++) {
				final TileRange range = new TileRange(this.cacher.producer.grid, rects[r], z);
				final int total = z < this.cacher.minZoomStep ? 0 : range.count();
				final int created = z < this.cacher.minZoomStep ? 0 : this.done[z - this.cacher.minZoomStep][r];
				part.sizes.add(new IntVector(created, total));
			}
			layout.parts.add(part);
		}
		return layout;
	}

	/**
	 * Stops the threads, waiting a while for a tile being created.
	 */
	public final void shutdown() {
		// stopped is set before the interrupt, so a thread woken from its sleep leaves the loop.
		this.stopped = true;
		for (Thread thread : this.threads) {
			thread.interrupt();
		}
		if (!this.started) {
			return;
		}
		for (Thread thread : this.threads) {
			try {
				// Each thread gets up to 10 seconds, so shutdown can take that long per thread.
				thread.join(10000);
			} catch (InterruptedException e) {
				log.warn("Interrupted when waiting for tile worker to exit.", e);
				// Once interrupted, the remaining threads are not waited for.
				return;
			}
		}
	}

	private void work() {
		try {
			while (!this.stopped) {
				final PassCursor.Step step = nextStep();
				if (step == null) {
					// This one-second sleep is how flag changes get seen at least once a second.
					Thread.sleep(1000);
					continue;
				}
				try {
					// The tile is created outside the lock, so threads work in parallel.
					this.cacher.tileStore.createTile(step.tile);
					synchronized (this) {
						// A tile from an abandoned pass counts for nothing, since done was reset
						// for the new pass.
						if (step.cursor == this.pass) {
							this.done[step.tile.zoomStep - this.cacher.minZoomStep][step.rect]++;
						}
					}
				} catch (Exception e) {
					log.error("Failed to create tile (" + step.tile + ") of " + this.cacher.name + ".", e);
				}
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/**
	 * @return the next tile to create, or <b>null</b> while paused, held back or idle.
	 */
	@Nullable
	private synchronized PassCursor.Step nextStep() {
		// For example, with a touch at 5000 ms, the workers hold back at 5600 and resume at 6000.
		if (this.flags.paused || System.currentTimeMillis() - this.lastTouched < IDLE_AFTER_REQUEST) {
			return null;
		}
		if (this.flags.passPending) {
			this.flags.passPending = false;
			// The new cursor makes steps already handed out from the old pass stale; see the check
			// in work().
			this.pass = new PassCursor();
			this.done = new int[this.done.length][this.cacher.includeAreas.length];
			log.info("Background worker of " + this.cacher.name + " starts a pass.");
		}
		if (this.pass == null) {
			return null;
		}
		final PassCursor.Step step = this.pass.next();
		// The end of a pass is logged once. After that, the threads keep getting null and sleep
		// until passPending is set.
		if (step == null && !this.pass.finished) {
			log.info("Background worker of " + this.cacher.name + " finished a pass.");
			this.pass.finished = true;
		}
		return step;
	}

	/**
	 * The tile indexes a rectangle covers at a zoom step.
	 */
	private static final class TileRange {
		final int minTx;
		final int minTy;
		final int maxTx;
		final int maxTy;

		TileRange(@NonNull TileGrid grid, @NonNull LocalTileCacher.IncludeRectangle rect, int zoomStep) {
			final double w = grid.tileWidthGeo[zoomStep];
			final double h = grid.tileHeightGeo[zoomStep];
			// Edges are floored and ceiled to cover every tile the rectangle touches. With origin
			// 0 and width 100, the range 150..350 gives tx 1..3. A maxX of exactly 300 gives tx up
			// to 2.
			this.minTx = (int) Math.floor((rect.minX - grid.originX) / w);
			this.minTy = (int) Math.floor((rect.minY - grid.originY) / h);
			this.maxTx = (int) Math.ceil((rect.maxX - grid.originX) / w) - 1;
			this.maxTy = (int) Math.ceil((rect.maxY - grid.originY) / h) - 1;
		}

		int count() {
			// An empty range counts 0 instead of a negative product.
			return Math.max(this.maxTx - this.minTx + 1, 0) * Math.max(this.maxTy - this.minTy + 1, 0);
		}
	}

	/**
	 * Goes through the tiles of one pass: zoom steps from the cacher's first, rectangles, rows,
	 * columns.
	 */
	private final class PassCursor {
		private int zoomStep = TileWorkerPool.this.cacher.minZoomStep;
		/**
		 * With rect at -1 and no range, the first next() call moves to rectangle 0 of the first
		 * zoom step.
		 */
		private int rect = -1;
		@Nullable
		private TileRange range;
		private int tx;
		private int ty;
		/** All its tiles have been handed out. */
		boolean finished;

		final class Step {
			@NonNull
			final TileCoordinate tile;
			final int rect;
			@NonNull
			final PassCursor cursor;

			Step(@NonNull TileCoordinate tile, int rect) {
				this.tile = tile;
				this.rect = rect;
				this.cursor = PassCursor.this;
			}
		}

		@Nullable
		Step next() {
			final LocalTileCacher.IncludeRectangle[] rects = TileWorkerPool.this.cacher.includeAreas;
			while (this.zoomStep <= TileWorkerPool.this.maxZoomStep) {
				if (this.range != null) {
					// Past the last column, move to the first column of the next row.
					if (this.tx > this.range.maxTx) {
						this.tx = this.range.minTx;
						this.ty++;
					}
					// An empty range, or one whose rows are used up, falls through to the next
					// rectangle.
					if (this.ty <= this.range.maxTy) {
						return new Step(new TileCoordinate(this.tx++, this.ty, this.zoomStep), this.rect);
					}
				}
				// next rectangle, or the first of the next zoom step
				if (++this.rect >= rects.length) {
					this.rect = 0;
					this.zoomStep++;
					if (this.zoomStep > TileWorkerPool.this.maxZoomStep) {
						break;
					}
				}
				// The range is computed per rectangle and zoom step, since tile sizes differ by
				// step.
				this.range = new TileRange(TileWorkerPool.this.cacher.producer.grid, rects[this.rect], this.zoomStep);
				this.tx = this.range.minTx;
				this.ty = this.range.minTy;
			}
			return null;
		}
	}
}
