/*
 * Adapts drawing calls to the Java 2D API by casting each Graphics argument to Graphics2D, so
 * every graphics method here throws ClassCastException for any other kind of context. Strokes pass
 * in and out as plain Objects that hold Stroke values built here or read back from the context.
 */
package prirotor.misc.internal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.net.URLConnection;

import prirotor.server.impl.ImageUtil;

public class PlatformSpecifics12 implements PlatformSpecificsImpl {

	/**
	 * Reports true only for VALUE_ANTIALIAS_ON; VALUE_ANTIALIAS_DEFAULT or an unset hint counts as
	 * false.
	 */
	@Override
	public final boolean isAntialiased(final Graphics graphics) {
		final Object ah = ((Graphics2D) graphics).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		return (ah == RenderingHints.VALUE_ANTIALIAS_ON);
	}

	@Override
	public final void setAntialias(final Graphics graphics, final boolean antialiased) {
		final Graphics2D gfx = (Graphics2D) graphics;
		if (antialiased) {
			gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		} else {
			gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		}
	}

	@Override
	public final Object getStroke(final Graphics graphics) {
		return ((Graphics2D) graphics).getStroke();
	}

	@Override
	public final void setStroke(final Graphics graphics, final Object strokeObject) {
		((Graphics2D) graphics).setStroke((Stroke) strokeObject);
	}

	@Override
	public final Object createStroke(final int width) {
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	@Override
	public final Object createDashedStroke(final int width, final int[] dashes) {
		float[] ds = null;
		if (dashes != null) {
			int i;
			// An odd count gets one trailing gap equal to the stroke width, so on and off lengths
			// still pair up; dashes {2,1,3} at width 2 become {3,4,5,2}.
			if (dashes.length % 2 == 0) {
				ds = new float[dashes.length];
			} else {
				ds = new float[dashes.length + 1];
				ds[dashes.length] = width;
			}
			// Even slots are drawn lengths scaled by width, keeping one unit: dash 2 at width 3
			// becomes 1+1*3=4. Odd slots are gaps, so gap 1 becomes (1+1)*3=6.
			for (i = 0; i < dashes.length; i = i + 2) {
				ds[i] = 1 + (dashes[i] - 1) * width;
			}
			for (i = 1; i < dashes.length; i = i + 2) {
				ds[i] = (dashes[i] + 1) * width;
			}
		}
		// Null dashes give a solid stroke, and the miter limit has no effect under round joins.
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10.0f, ds, 0.0f);
	}

	@Override
	public final Color createColor(final int r, final int g, final int b, final int alpha) {
		return new Color(r, g, b, alpha);
	}

	@Override
	public void setConnectTimeout(final URLConnection conn, final int timeout) {}

	@Override
	public void setReadTimeout(final URLConnection conn, final int timeout) {}

	/** Returns a new RuntimeException based on the throwable. */
	@Override
	public final RuntimeException wrapException(final Throwable throwable) {
		return new RuntimeException(throwable);
	}

	@Override
	public final void rotateGraphics(final Graphics graphics, final double theta, final int x, final int y) {
		final Graphics2D gfx = (Graphics2D) graphics;
		gfx.rotate(theta, x, y);
	}

	/**
	 * Installs the image as a tiling texture paint anchored at the origin instead of drawing it,
	 * so later fills on the context use it.
	 */
	@Override
	public final void drawImage(final Graphics graphics, final Image img) {
		final Graphics2D gfx = (Graphics2D) graphics;
		final int width = img.getWidth(null);
		final int height = img.getHeight(null);
		// getWidth(null) and getHeight(null) return -1 while the size is still unknown, and then
		// the current paint stays unchanged.
		if (width == -1 || height == -1) {
			return;
		}
		final Rectangle r = new Rectangle(0, 0, width, height);
		final BufferedImage texture = ImageUtil.createBufferedImage(width, height);
		final Graphics g = texture.createGraphics();
		g.drawImage(img, 0, 0, null);
		final TexturePaint p = new TexturePaint(texture, r);
		gfx.setPaint(p);
	}
}
