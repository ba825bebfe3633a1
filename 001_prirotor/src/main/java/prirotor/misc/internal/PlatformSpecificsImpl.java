package prirotor.misc.internal;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URLConnection;

/**
 * The drawing features that PlatformSpecifics hands on to an implementation: antialiasing,
 * strokes (saved, restored, plain and dashed), colours, connection timeouts, rotation and image
 * paints.
 */
public interface PlatformSpecificsImpl
{
	boolean isAntialiased(Graphics g);

	void setAntialias(Graphics g, boolean antialias);

	/**
	 * Strokes are passed around as Object. A value from getStroke, createStroke or
	 * createDashedStroke is what setStroke takes back, for example to restore the stroke after
	 * drawing.
	 */
	Object getStroke(Graphics g);

	void setStroke(Graphics g, Object stroke);

	Object createStroke(int width);

	Object createDashedStroke(int width, int[] dashes);

	Color createColor(int r, int g, int b, int a);

	void setConnectTimeout(URLConnection conn, int timeout);

	void setReadTimeout(URLConnection conn, int timeout);

	RuntimeException wrapException(Throwable thr);

	void rotateGraphics(Graphics g, double angle, int x, int y);

	void drawImage(Graphics g, Image image);
}
