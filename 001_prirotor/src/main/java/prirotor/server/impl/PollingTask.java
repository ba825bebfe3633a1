package prirotor.server.impl;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Purges expired routes: a daemon thread that, at start and then every minute, deletes the route
 * files (in the sub-directories of the route directory) last written more than the route lifetime
 * ago. The module stops it by clearing {@link #running} and interrupting {@link #thread}.
 */
public final class PollingTask implements Runnable {
	private static final Logger LOG = Logger.getLogger("prirotor.server.routemodule.PollingTask");

	private static final long INTERVAL = 60 * 1000L;

	public volatile boolean running = true;
	public final Thread thread;

	private final File directory;
	private final long lifetime;

	/**
	 * @param directory the route directory
	 * @param lifetime the route lifetime in hours; with none (0 or less) nothing is purged
	 */
	public PollingTask(final File directory, final int lifetime) {
		this.directory = directory;
		// The hours are converted to milliseconds in long arithmetic: 24 h gives 86,400,000 ms.
		this.lifetime = lifetime * 3600L * 1000L;
		if (lifetime <= 0) {
			LOG.warn("No route lifetime set, routes are not purged.");
		}
		thread = new Thread(this, "Route purger");
		thread.setDaemon(true);
		// The thread starts in the constructor, and as a daemon it does not keep the JVM alive.
		thread.start();
	}

	@Override
	public final void run() {
		while (running) {
			if (lifetime > 0) {
				purge(System.currentTimeMillis() - lifetime);
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				// stop() interrupts the sleep; running tells whether to go on.
			}
		}
	}

	private void purge(final long oldest) {
		// null means the directory could not be listed; this round is skipped and the next one
		// tries again.
		final File[] dirs = directory.listFiles();
		if (dirs == null) {
			return;
		}
		for (final File dir : dirs) {
			// Only the sub-directories have their files purged. A plain file at the top level
			// lists as null and is passed over.
			final File[] files = dir.listFiles();
			if (files == null) {
				continue;
			}
			for (final File file : files) {
				// A file that cannot be deleted is logged and tried again on the next round.
				if (file.isFile() && file.lastModified() < oldest && !file.delete()) {
					LOG.warn("Could not delete expired route file " + file.getPath());
				}
			}
		}
	}
}
