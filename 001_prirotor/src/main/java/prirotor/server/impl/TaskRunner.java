package prirotor.server.impl;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs jobs on a fixed number of daemon threads, in the order they are handed in.
 */
public final class TaskRunner
{
	private final ThreadPoolExecutor executor;

	public TaskRunner(int threads, final String name)
	{
		final AtomicInteger count = new AtomicInteger();
		// Core and maximum size are equal and the queue is unbounded, so no more than threads jobs
		// run at once and the rest wait in the queue.
		executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, name + " worker " + count.incrementAndGet());
						// Daemon threads do not keep the JVM running.
						t.setDaemon(true);
						return t;
					}
				});
		// Even core threads end after 30 idle seconds. New ones start for later jobs, and the
		// worker numbers keep counting up.
		executor.allowCoreThreadTimeOut(true);
	}

	/** Queues a job; it is dropped once the runner is shut down. */
	public final void execute(Runnable job)
	{
		if (!executor.isShutdown())
			executor.execute(job);
	}

	public final void shutdown(boolean force)
	{
		if (force)
			executor.shutdownNow();
		else
			executor.shutdown();
	}
}
