package prirotor.server.impl;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pool of reusable resources that are expensive to open (database readers, connections). At most
 * maxSize are open at once; acquire waits for a free one when all are in use. Resources left
 * unused for longer than the idle time are closed by a cleaner that runs at the given interval.
 */
public abstract class ObjectPool
{
	/**
	 * One daemon timer is shared by all pools. It never keeps the JVM running, and a slow
	 * closeResource delays cleanup in every pool.
	 */
	private static final Timer cleaner = new Timer("ObjectPool cleaner", true);

	private final int maxSize;
	private final long idleMillis;
	private final ArrayDeque<IdleEntry> idle = new ArrayDeque<>();
	private final TimerTask cleanTask;
	/** Resources handed out and not yet released. */
	private int inUse;
	private boolean closed;

	private static final class IdleEntry
	{
		final Object resource;
		final long since;

		IdleEntry(Object resource, long since)
		{
			this.resource = resource;
			this.since = since;
		}
	}

	/**
	 * @param maxSize most resources open at once
	 * @param idleMillis how long an unused resource stays open
	 * @param cleanupMillis how often unused resources are looked for
	 */
	public ObjectPool(int maxSize, int idleMillis, int cleanupMillis)
	{
		// A size below 1 is raised to 1, so acquire can always open a resource.
		this.maxSize = Math.max(1, maxSize);
		this.idleMillis = idleMillis;
		cleanTask = new TimerTask() {
			@Override
			public void run()
			{
				closeIdle();
			}
		};
		// The first cleanup runs one interval after construction.
		cleaner.schedule(cleanTask, cleanupMillis, cleanupMillis);
	}

	protected abstract Object createResource();

	protected abstract void closeResource(Object o);

	/**
	 * Hands out the most recently used free resource, or opens a new one while fewer than maxSize
	 * are open; otherwise waits until one is released.
	 */
	public Object acquire()
	{
		synchronized (this) {
			while (true) {
				if (closed)
					throw new IllegalStateException("The pool is closed.");
				if (!idle.isEmpty()) {
					inUse++;
					// Last in, first out: the most recently released resource is reused, so the
					// others stay idle long enough for closeIdle to close them.
					return idle.pollLast().resource;
				}
				if (inUse < maxSize)
					break;
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IllegalStateException("Interrupted while waiting for a pooled resource.");
				}
			}
			// The slot is counted before createResource, which runs outside the lock so a slow
			// open does not hold up acquire and release.
			inUse++;
		}
		try {
			return createResource();
		} catch (RuntimeException e) {
			synchronized (this) {
				// A failed open frees its slot and wakes a waiter to try again.
				inUse--;
				notifyAll();
			}
			throw e;
		}
	}

	/**
	 * Gives a resource back; after close it is closed at once.
	 */
	public void release(Object o)
	{
		boolean closeIt;
		synchronized (this) {
			// Must be called exactly once per acquire, with the acquired resource; inUse depends
			// on that.
			inUse--;
			closeIt = closed;
			if (!closed)
				idle.addLast(new IdleEntry(o, System.currentTimeMillis()));
			notifyAll();
		}
		if (closeIt)
			closeResource(o);
	}

	/** Closes the resources that have not been used for the idle time. */
	public final void closeIdle()
	{
		// With an idle time of 30,000 ms, a resource released more than 30,000 ms before now is
		// closed.
		final long limit = System.currentTimeMillis() - idleMillis;
		final ArrayDeque<Object> expired = new ArrayDeque<>();
		synchronized (this) {
			for (Iterator<IdleEntry> it = idle.iterator(); it.hasNext();) {
				final IdleEntry e = it.next();
				if (e.since < limit) {
					expired.add(e.resource);
					it.remove();
				}
			}
		}
		// Closed outside the lock, so the pool stays usable meanwhile.
		for (Object o : expired)
			closeResource(o);
	}

	/** Closes the free resources now and the used ones when they are released. */
	public void close()
	{
		final ArrayDeque<Object> toClose = new ArrayDeque<>();
		synchronized (this) {
			// Waiting acquire calls wake up and throw IllegalStateException.
			closed = true;
			cleanTask.cancel();
			for (IdleEntry e : idle)
				toClose.add(e.resource);
			idle.clear();
			notifyAll();
		}
		for (Object o : toClose)
			closeResource(o);
	}
}
