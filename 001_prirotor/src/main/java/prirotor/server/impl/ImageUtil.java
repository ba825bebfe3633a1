package prirotor.server.impl;

import java.awt.image.BufferedImage;

/**
 * Image helpers.
 */
public final class ImageUtil
{
	/** A new ARGB image of the given size. */
	public static BufferedImage createBufferedImage(final int width, final int height)
	{
		// Pixels start as all zero, which means fully transparent.
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}
}
