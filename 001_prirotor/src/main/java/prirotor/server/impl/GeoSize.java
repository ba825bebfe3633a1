package prirotor.server.impl;

/**
 * Width and height of an area in geo units.
 */
public final class GeoSize {
	public final double width;
	public final double height;

	/**
	 * The values are stored as given; zero and negative sizes are not rejected.
	 */
	public GeoSize(final double width, final double height) {
		this.width = width;
		this.height = height;
	}
}
