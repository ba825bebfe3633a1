package prirotor.server.impl;

import com.mivalor.debug.Logger;

/** Class that carries out jobs. Instanced by ThreadPool. */
final class ThreadPoolWorker
		implements Runnable
{
	private static final Logger logger = Logger
	.get("prirotor.misc.internal.concurrent.ThreadPoolWorker");
	
	
	/** Job queue instance received from thread pool. */
	private final FifoJobQueue queue;
	
	
	/**
	 * Constructs a job processing thread.
	 * 
	 * @param queue job queue to take jobs from.
	 */
	public ThreadPoolWorker(final FifoJobQueue queue)
	{
		this.queue = queue;
	}
	
	
	/**
	 * Runs jobs from the queue until the queue shuts down.
	 */
	@Override
	public final void run()
	{
		while (true)
		{
			final Runnable job;

			// This thread blocks here until the queue is non empty, or the queue is shutting
			// down.
			if ((job = this.queue.take()) == null)
			{
				break;
			}
			
			try
			{
				// Any throwable is logged so one failing job does not end the worker thread.
				job.run();
			}
			catch (final Throwable t)
			{
				logger.error("Thread worker caught exception.", t);
			}
			finally
			{
				// Must run after every successful take, or awaitIdle would wait forever.
				this.queue.jobFinished();
			}
		}

		logger.debug("Worker thread exiting.");
	}
}
