package prirotor.server.impl;

/** 
 * Job processing thread pool.
 * Used for making job processing multithread instead of only one thread.
 * 
 * This class uses FifoJobQueue to receive jobs.
 */
public final class ThreadPool
{
	/** Threads that do the work. */
	private final Thread[] workers;
	
	/** Job queue that the workers take jobs from. */
	public final FifoJobQueue queue = new FifoJobQueue();
	
	
	/**
	 * Constructor. Also initializes three worker threads.
	 * 
	 * @param numThreads ignored.
	 * @param name worker thread name prefix.
	 */
	public ThreadPool(final int numThreads, final String name)
	{
		// Always three workers, whatever numThreads says.
		workers = new Thread[3];
		
		for (int idx = 0; idx < workers.length; ++idx)
		{
			final String threadName = "ThreadPool, "
					+ name + ", Thread " + idx;
			
			final ThreadPoolWorker worker = new ThreadPoolWorker(queue);
			
			workers[idx] = new Thread(worker, threadName);
			// Threads start running in the constructor and block in take until a job arrives.
			workers[idx].start();
		}
	}
	

	/**
	 * Adds job to job list, to be run by the workers.
	 * 
	 * @param job job to run at some time.
	 */
	public void execute(final Runnable job)
	{
		queue.submit(job);
	}
}
