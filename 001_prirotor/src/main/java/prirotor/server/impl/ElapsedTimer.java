package prirotor.server.impl;

/**
 * Provides the amount of time since the timer was created. This timer is safe for simultaneous access.
 * 
 */
public final class ElapsedTimer {

	/**
	 * Guarded by this instance's lock; only reset writes it.
	 */
	private long	startTime;

	public ElapsedTimer() {
		reset();
	}

	/**
	 * The timer will report a result with the elapsed time from the moment this method is invoked.
	 */
	private synchronized void reset() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * @return The amount of time elapsed since the timer was created.
	 */
	public final synchronized long elapsedMillis() {
		// Based on wall-clock time, so a change to the system clock can make the result jump or go
		// negative.
		return System.currentTimeMillis() - startTime;
	}
}
