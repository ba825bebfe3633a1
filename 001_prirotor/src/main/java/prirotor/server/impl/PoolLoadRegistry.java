/*
 * Holds every registered load source and reports overload when their summed load exceeds a
 * settable threshold.
 */
package prirotor.server.impl;

import java.util.HashSet;

public final class PoolLoadRegistry {
	private static final HashSet<LoadReporter> loadSources = new HashSet<LoadReporter>();

	/**
	 * Starts at Float.MAX_VALUE, so no finite sum counts as overloaded until setThreshold is
	 * called.
	 */
	private static float threshold = Float.MAX_VALUE;

	static void register(final LoadReporter worker) {
		loadSources.add(worker);
	}

	static void unregister(final LoadReporter worker) {
		loadSources.remove(worker);
	}

	public static void setThreshold(final float t) {
		threshold = t;
	}

	public static boolean isOverloaded() {
		float f = 0.0f;
		for (LoadReporter source : loadSources) {
			f += source.getLoad();
		}
		// Strictly greater, e.g. with threshold 10 a total of exactly 10 is not overloaded.
		if (f > threshold)
			return true;
		return false;
	}
}
