package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.RaveException;
import prirotor.misc.EventReceiver;

public final class WebMapDataset {
	static final Logger logger = Logger.getLogger("prirotor.server.webmap5module.DatasetService");
	
	/**
	 * Name of this dataset.
	 */
	public final @NonNull String name;
	
	/**
	 * The underlying dataset used for accessing the data.
	 */
	public final @NonNull GeoDataset dataset;
	
	/**
	 * Coordinate projection applied to tiles when the map uses EPSG:3857,
	 * otherwise null.
	 */
	public final @Nullable AbstractProjection projection;
	
	/**
	 * Creates the dataset, or throws an exception if dataset couldn't be
	 * opened.
	 */
	public WebMapDataset(@NonNull String name, @NonNull GeoDatabase db, @NonNull String datasetProp, @Nullable String map_projection) throws RaveException {
		try {
			GeoDataset d = db.getDataset(datasetProp);
			if (d==null) {
				throw new RaveException("Could not open dataset '"+datasetProp+"'.");
			}
			this.dataset = d;
		} catch (IllegalArgumentException ex) {
			RaveException ex2 = new RaveException("Could not open dataset '"+datasetProp+"'.");
			ex2.initCause(ex);
			throw ex2;
		}
		
		this.name = name;
		
		// The match is case-insensitive. A null or any other projection leaves tiles unprojected.
		if ("EPSG:3857".equalsIgnoreCase(map_projection)) {
			projection = new MercatorProjection(dataset);
		}
		else {
			projection = null;
		}
	}

	/**
	 * Writes a tile into the output stream.
	 * @param tileId  The ID of the tile to write.
	 * @param out  The stream to write data in.
	 * @param compress  Passed on to the tile writer.
	 * @throws RaveException if the tile did not become available in time.
	 */
	public final void writeTile(long tileId, @NonNull OutputStream out, boolean compress) throws RaveException, IOException {
		DatasetView view;
		int tries = 0;
		long sleep = 10;
		// Retry until the tile is available, giving up after about 100 attempts.
		for (;;) {
			// The tile lookup and the cache trim happen under one lock; a cluster that a trim
			// evicts is only detached from the tree, and the view keeps all of it.
			synchronized (this)
			{
				GeoCluster cluster = dataset.getTileAsync(tileId, null);
				// A null cluster means the tile is not loaded yet, so the loop waits and retries.
				if (cluster==null) {
					view = null;
				}
				else {
					dataset.cache_.trim(1);
					view = new DatasetView(dataset, cluster);
				}
			}

			// The loop exits after 102 attempts. The first 21 sleeps last 10 ms and the next 80
			// last 100 ms, about 8.2 s in all.
			if (view != null || tries++ > 100) break;
			try { Thread.sleep(sleep); } catch (InterruptedException ex2) { }
			if (tries > 20) sleep = 100;
		}

		if (view == null) throw new RaveException("Timeout");
		
		TileStreamWriter sw = new TileStreamWriter(view, projection);
		sw.writeTo(out, compress);
	}
	
	/**
	 * The caller must hold the monitor of lock, or wait throws IllegalMonitorStateException.
	 */
	void waitForDynamicData(@NonNull Object lock) throws IOException {
		// The condition is checked again after every wake-up, so spurious wake-ups and
		// notifications for other data only loop again.
		while (!dataset.checkAddDynamicData()) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
				// An interrupt ends the wait as an IOException.
				throw new IOException(
						"Interrupted while waiting for data " + e);
			}
		}
	}

	/**
	 * Wakes every thread waiting on lock on both success and error. Waiters recheck their own
	 * condition, so an error does not leave them blocked.
	 */
	final class LockNotifier implements EventReceiver {
		private Object lock;

		LockNotifier(Object lock) {
			this.lock = lock;
		}

		@Override
		public final void event(Object sender, Object source, Object info, Object user_info) {
			notifyLock();
		}

		@Override
		public final void error(Object sender, Object source, Object user_info, String ex) {
			notifyLock();
		}

		private void notifyLock() {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
}
