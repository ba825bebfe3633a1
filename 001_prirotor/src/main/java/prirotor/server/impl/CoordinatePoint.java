package prirotor.server.impl;

/**
 * A point of a route, in route units.
 */
public final class CoordinatePoint {
	/**
	 * Both fields are final, so a point never changes after it is made.
	 */
	public final int x;
	public final int y;

	public CoordinatePoint(final int x, final int y) {
		this.x = x;
		this.y = y;
	}
}
