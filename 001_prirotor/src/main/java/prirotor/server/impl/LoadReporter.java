/*
 * Supplies one float load figure that PoolLoadRegistry sums across sources.
 */
package prirotor.server.impl;

public interface LoadReporter {
	float getLoad();
}
