package prirotor;

import prirotor.server.impl.TaskRunner;

/**
 * Resources shared by the databases, maps and routes of one module: a pool of worker threads
 * that runs background jobs such as remote loads. Whoever creates it closes it.
 */
public final class SharedResources
{
	/** Runs background jobs. */
	public final TaskRunner runService_;

	/**
	 * Private so that the thread count always goes through create.
	 */
	private SharedResources(int threads, String name)
	{
		runService_ = new TaskRunner(threads, name);
	}

	/**
	 * @param threads number of worker threads; 0 or less gives one per processor
	 * @param name name of the owner, used for the thread names
	 */
	public static SharedResources create(int threads, String name)
	{
		// For example, 0 on a machine with four processors gives four threads.
		if (threads <= 0)
			threads = Runtime.getRuntime().availableProcessors();
		return new SharedResources(threads, name);
	}

	public static SharedResources create(String name)
	{
		return create(0, name);
	}

	/**
	 * Stops the worker threads. With force set, running jobs are interrupted and queued ones are
	 * dropped; otherwise queued jobs still run.
	 */
	public final void close(boolean force)
	{
		runService_.shutdown(force);
	}
}
