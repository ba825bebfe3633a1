/*
 * Stand-in for ObjectPlanet's com.objectplanet.image.PngEncoder (not served by any public repository): writes a
 * BufferedImage as PNG through javax.imageio, in the PNG colour type asked for: 2 true colour, 6 true colour with
 * alpha, 3 indexed, 5 indexed with alpha (a palette that carries alpha). For the indexed types the palette is
 * made from the image's own colours; an image with more than 256 colours has them merged first, by dropping low
 * bits of every channel until at most 256 remain, each palette entry being the mean of the colours it stands for.
 */
package com.objectplanet.image;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class PngEncoder
{
	private final int colorType;
	private int indexedColorMode;

	public PngEncoder(final int colorType)
	{
		this.colorType = colorType;
	}

	/** Kept as given: this replacement has one way of making the palette (see the file's top). */
	public void setIndexedColorMode(final int mode)
	{
		this.indexedColorMode = mode;
	}

	public int getIndexedColorMode()
	{
		return indexedColorMode;
	}

	/** Writes the image to the stream, which stays open. */
	public void encode(final BufferedImage image, final OutputStream out) throws IOException
	{
		final boolean alpha = colorType == 5 || colorType == 6;
		final int w = image.getWidth();
		final int h = image.getHeight();
		final int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
		if(!alpha) {
			for(int i = 0; i < argb.length; i++) argb[i] |= 0xFF000000;
		}
		final BufferedImage target;
		if(colorType == 3 || colorType == 5) {
			target = indexed(argb, w, h, alpha);
		}
		else {
			target = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			target.setRGB(0, 0, w, h, argb, 0, w);
		}
		if(!ImageIO.write(target, "png", out)) throw new IOException("No PNG writer available.");
	}

	private static BufferedImage indexed(final int[] argb, final int w, final int h, final boolean alpha)
	{
		// Merge colours until at most 256 remain
		Map<Integer, Integer> slots = null;
		int shift = 0;
		for(; shift <= 8; shift++) {
			slots = new HashMap<>();
			final int mask = reduceMask(shift);
			boolean fits = true;
			for(int c : argb) {
				final int key = c & mask;
				if(!slots.containsKey(key)) {
					if(slots.size() == 256) {
						fits = false;
						break;
					}
					slots.put(key, slots.size());
				}
			}
			if(fits) break;
		}
		final int mask = reduceMask(shift);
		final int n = slots.size();
		final long[][] sums = new long[n][5];
		final int[] index = new int[argb.length];
		for(int i = 0; i < argb.length; i++) {
			final int c = argb[i];
			final int slot = slots.get(c & mask);
			index[i] = slot;
			final long[] s = sums[slot];
			s[0] += c >>> 24;
			s[1] += (c >> 16) & 0xFF;
			s[2] += (c >> 8) & 0xFF;
			s[3] += c & 0xFF;
			s[4]++;
		}
		final int size = Math.max(n, 1);
		final byte[] a = new byte[size];
		final byte[] r = new byte[size];
		final byte[] g = new byte[size];
		final byte[] b = new byte[size];
		for(int k = 0; k < n; k++) {
			final long[] s = sums[k];
			a[k] = (byte) (s[0] / s[4]);
			r[k] = (byte) (s[1] / s[4]);
			g[k] = (byte) (s[2] / s[4]);
			b[k] = (byte) (s[3] / s[4]);
		}
		final IndexColorModel icm = alpha ? new IndexColorModel(8, size, r, g, b, a) : new IndexColorModel(8, size, r, g, b);
		final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, icm);
		final WritableRaster raster = img.getRaster();
		raster.setSamples(0, 0, w, h, 0, index);
		return img;
	}

	/** A mask that clears the lowest shift bits of each of the four channels. */
	private static int reduceMask(final int shift)
	{
		final int channel = (0xFF << shift) & 0xFF;
		return channel << 24 | channel << 16 | channel << 8 | channel;
	}
}
