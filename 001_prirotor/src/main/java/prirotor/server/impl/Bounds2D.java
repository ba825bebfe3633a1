package prirotor.server.impl;

/**
 * An axis-parallel rectangle in geo coordinates, given by its lower left (min) and upper right
 * (max) corners.
 */
public final class Bounds2D {
	public final Coordinate2D min;
	public final Coordinate2D max;
	/** The same point as min. */
	public final Coordinate2D lowerLeft;
	/** The same point as max. */
	public final Coordinate2D upperRight;

	/**
	 * Callers must pass min at or below max on both axes; nothing checks this.
	 */
	public Bounds2D(final double minX, final double minY, final double maxX, final double maxY) {
		this(new Coordinate2D(minX, minY), new Coordinate2D(maxX, maxY));
	}

	public Bounds2D(final Coordinate2D min, final Coordinate2D max) {
		this.min = min;
		this.max = max;
		// The same objects as min and max, not copies.
		this.lowerLeft = min;
		this.upperRight = max;
	}

	/**
	 * @return true when the two rectangles share at least a point (touching edges count).
	 */
	public final boolean intersects(final Bounds2D other) {
		return this.min.x <= other.max.x && other.min.x <= this.max.x
				&& this.min.y <= other.max.y && other.min.y <= this.max.y;
	}

	@Override
	public final String toString() {
		return this.min + ", " + this.max;
	}
}
