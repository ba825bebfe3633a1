package prirotor.server.impl;

/**
 * A point in geo (or any double) coordinates.
 */
public final class Coordinate2D {
	public final double x;
	public final double y;

	public Coordinate2D(final double x, final double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public final String toString() {
		// The two values separated by one space, for example "1.5 -2.0".
		return this.x + " " + this.y;
	}
}
