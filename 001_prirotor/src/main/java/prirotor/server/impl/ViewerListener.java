package prirotor.server.impl;

/**
 * Watches a route search. RouteCalculator has a slot for one (cacheEntry) but calls nothing on it.
 */
public interface ViewerListener {
}
