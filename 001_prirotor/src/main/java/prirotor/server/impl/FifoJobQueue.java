package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.util.LinkedList;

/** Job queue shared by worker threads; the most recently submitted job is handed out first. */
public final class FifoJobQueue
{
	private static final Logger logger = Logger
			.get("prirotor.misc.internal.concurrent.FifoJobQueue");
	
	
	/** Scheduled jobs. */
	private final LinkedList jobs = new LinkedList();
	
	/**
	 * Number of ongoing job executions. Still counted as active even if not
	 * waiting in jobs.
	 */
	private int activeCount = 0;

	/** Set to false to shutdown. */
	private boolean running = true;
	
	
	/**
	 * Constructor.
	 */
	/* package */ FifoJobQueue()
	{
	}
	

	/**
	 * Fetches the next job from the job queue, and increases the activeCount.
	 * Blocks until a job exist.
	 * 
	 * @return next job, or null when shutting down.
	 */
	public synchronized Runnable take()
	{
		// Check if shutting down.
		while (this.running)
		{
			if (!this.jobs.isEmpty())
			{
				++this.activeCount;
				// Takes from the tail, so the newest job runs first despite the class name.
				return (Runnable) this.jobs.removeLast();
			}
			
			try
			{
				// Interrupts are logged and the loop continues; only shutdown ends the wait.
				wait();
			}
			catch (final InterruptedException err)
			{
				logger.error("Thread interrupted.", err);
			}
		}

		return null;
	}
	
	
	/** Reports that a job that was fetched by take is finished. */
	public synchronized void jobFinished()
	{
		--this.activeCount;

		// Wakes awaitIdle.
		notifyAll();
	}


	/** Blocks until the job queue is empty, and all ongoing jobs are finished. */
	public synchronized void awaitIdle() throws InterruptedException
	{
		while (!this.jobs.isEmpty() || this.activeCount > 0)
		{
			wait();
		}
	}
	
	
	/** Shutdown worker threads. */
	public synchronized void shutdown()
	{
		this.running = false;

		// Wake up all waiting threads so that they all shut down.
		notifyAll();
	}
	

	/** Clears out all pending jobs. */
	public synchronized void clearJobs()
	{
		// Running jobs are not affected; only waiting ones are dropped.
		jobs.clear();
	}
	
	
	/** Adds job to job list, unless it is already queued. */
	public synchronized void submit(final Runnable job)
	{
		// Duplicate checks use equals and are linear in the queue length.
		if (this.jobs.contains(job))
		{
			return;
		}
		
		this.jobs.add(job);
		
		notifyAll();
	}
	
	
	/**
	 * Checks if there are pending jobs.
	 * 
	 * @return true if pending jobs exist.
	 */
	public synchronized boolean hasPendingJobs()
	{
		if (!this.jobs.isEmpty())
		{
			return true;
		}
		
		return false;
	}
}
