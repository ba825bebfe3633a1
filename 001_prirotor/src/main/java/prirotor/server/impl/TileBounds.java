package prirotor.server.impl;

/**
 * Mutable tile-index and zoom ranges. Nothing here checks that min does not exceed max.
 */
final class TileBounds {

	/// Minimum x boundary.
	public int minX;

	/// Minimum y boundary.
	public int minY;

	/// Maximum x boundary.
	public int maxX;

	/// Maximum y boundary.
	public int maxY;

	/// Minimum zoom step.
	public int minZoom;

	/// Maximum zoom step.
	public int maxZoom;

}
