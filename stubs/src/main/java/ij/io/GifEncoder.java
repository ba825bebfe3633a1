/*
 * Stand-in for ImageJ's ij.io.GifEncoder, which no net.imagej:ij release on Maven Central holds (1.49v to 1.54p
 * have only a package-private ij.plugin.GifEncoder; older ones are not served there): writes an image as GIF
 * through javax.imageio. An image with an IndexColorModel (what ImageJ's MedianCut.convert gives) is written with
 * its own palette; any other image is left to the GIF writer of javax.imageio, which builds a palette itself.
 */
package ij.io;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class GifEncoder
{
	private final Image image;

	public GifEncoder(final Image image)
	{
		this.image = image;
	}

	/** Writes the image to the stream, which stays open. */
	public void write(final OutputStream out) throws IOException
	{
		if(!ImageIO.write(toBufferedImage(), "gif", out)) throw new IOException("No GIF writer available.");
	}

	private BufferedImage toBufferedImage() throws IOException
	{
		if(image instanceof BufferedImage) return (BufferedImage) image;
		final PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, false);
		try {
			if(!grabber.grabPixels()) throw new IOException("Could not read the image's pixels.");
		}
		catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while reading the image's pixels.");
		}
		final int w = grabber.getWidth();
		final int h = grabber.getHeight();
		final ColorModel cm = grabber.getColorModel();
		final Object pixels = grabber.getPixels();
		if(cm instanceof IndexColorModel && pixels instanceof byte[]) {
			final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel) cm);
			final byte[] bytes = (byte[]) pixels;
			final int[] samples = new int[bytes.length];
			for(int i = 0; i < bytes.length; i++) samples[i] = bytes[i] & 0xFF;
			img.getRaster().setSamples(0, 0, w, h, 0, samples);
			return img;
		}
		final int[] argb = new int[w * h];
		if(pixels instanceof int[]) {
			final int[] p = (int[]) pixels;
			for(int i = 0; i < argb.length; i++) argb[i] = cm.getRGB(p[i]);
		}
		else {
			final byte[] p = (byte[]) pixels;
			for(int i = 0; i < argb.length; i++) argb[i] = cm.getRGB(p[i] & 0xFF);
		}
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, argb, 0, w);
		return img;
	}
}
