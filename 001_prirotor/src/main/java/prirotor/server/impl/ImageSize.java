package prirotor.server.impl;

/**
 * Width and height of an image in pixels.
 */
public final class ImageSize {
	public final int width;
	public final int height;

	/**
	 * Both sides are stored as given; nothing here checks that they are positive.
	 */
	public ImageSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}
}
