package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URLConnection;

import prirotor.misc.internal.PlatformSpecificsImpl;

/** Class with some features depending on Java 1.2 and higher asstemptions. */
public abstract class PlatformSpecifics
{
	private static final Logger logger = Logger.get("prirotor.misc.internal.PlatformSpecifics");
	
	
	/** Promise that implementation version is available. */
	private static boolean nativeAvailable;
	
	
	/** Implementation instance to use. Is never null. */
	private static PlatformSpecificsImpl impl;
	
	
	static
	{
		// These properties are read once when the class loads; vendor is assumed non-null here.
		final String versionString = System.getProperty("java.version");
		final String specVersion = System.getProperty("java.specification.version");
		final String vendor = System.getProperty("java.vendor");
		final String vmName = System.getProperty("java.vm.name");

		// Pre-1.2 platforms and J9 use the null implementation.
		if ((specVersion != null && specVersion.compareTo("1.2") < 0)
			|| ((vendor.indexOf("Microsoft") >= 0 || vendor.indexOf("Apple") >= 0)
				&& versionString.compareTo("1.2") < 0)
			|| "J9".equals(vmName))
		{
			nativeAvailable = false;
			impl = new NullPlatformSpecifics();
		}
		else
		{
			final String className;

			if ((specVersion != null && specVersion.compareTo("1.5") >= 0)
				|| ((vendor.indexOf("Microsoft") >= 0 || vendor.indexOf("Apple") >= 0)
					&& versionString.compareTo("1.5") >= 0))
			{
				className = "prirotor.misc.internal.PlatformSpecifics12";
			}
			else
			{
				className = "prirotor.misc.internal.PlatformSpecifics12";
			}
			
			
			try
			{
				// The implementation is loaded by name, so this class still loads when that class
				// is absent.
				impl = (PlatformSpecificsImpl) Class.forName(className)
					.newInstance();
			}
			catch (ClassNotFoundException err)
			{
				logger.error("Class " + className
					+ " not found. Please make sure that it is available.");
			}
			catch (Exception err)
			{
				logger.error("Could not initialize platform specifics", err);
			}
			
			// On any load failure the null implementation is used, so impl is never null after
			// class initialization.
			if (impl == null)
			{
				nativeAvailable = false;
				impl = new NullPlatformSpecifics();
				logger.info("Java1.1 api will be used");
			}
			else
			{
				nativeAvailable = true;
			}
		}
	}
	
	
	/**
	 * Check if the actual implementation version is present.
	 * 
	 * @return true if native implementation is present.
	 */
	public static boolean isAvailable()
	{
		return nativeAvailable;
	}
	
	
	/**
	 * Checks if a graphics context draws antialiased.
	 * 
	 * @param g graphics context.
	 * @return true if antialiasing is on.
	 */
	public static boolean isAntialiased(final Graphics g)
	{
		return impl.isAntialiased(g);
	}
	
	
	/**
	 * Turns on/off antialias.
	 * 
	 * @param g graphics context.
	 * @param antialias act or not.
	 */
	public static void setAntialias(final Graphics g, final boolean antialias)
	{
		impl.setAntialias(g, antialias);
	}
	
	
	/**
	 * Gets the stroke for later restoral.
	 * 
	 * @param g graphics context.
	 * @return the stroke, or null if not supported. Sent to setStroke.
	 */
	public static Object getStroke(final Graphics g)
	{
		return impl.getStroke(g);
	}
	
	
	/**
	 * Sets a stroke, from getStroke or one of the create methods.
	 * 
	 * @param g graphics context.
	 * @param stroke stroke object.
	 */
	public static void setStroke(final Graphics g, final Object stroke)
	{
		impl.setStroke(g, stroke);
	}
	
	
	/**
	 * Creates a dashed stroke if available.
	 * 
	 * @param width line width.
	 * @param dashes lengths of the dashes and gaps, or null for a solid line.
	 * @return the stroke, or null if not created.
	 */
	public static Object createDashedStroke(final int width, final int[] dashes)
	{
		return impl.createDashedStroke(width, dashes);
	}
	
	
	/**
	 * Creates a solid stroke with round caps and joins.
	 * 
	 * @param width line width.
	 * @return the stroke, or null if not supported.
	 */
	public static Object createStroke(final int width)
	{
		return impl.createStroke(width);
	}
	
	
	/**
	 * Creates a new possibly transparent color.
	 * 
	 * @param r red.
	 * @param g green.
	 * @param b blue.
	 * @param a alpha.
	 * 
	 * @return color instance.
	 */
	public static Color createColor(final int r, final int g,
		final int b, final int a)
	{
		return impl.createColor(r, g, b, a);
	}
	
	
	/**
	 * Sets a connection timeout of 15000 milliseconds.
	 * 
	 * @param conn
	 *            connection instance.
	 * @param timeout
	 *            ignored; the fixed timeout is always used.
	 */
	public static void setConnectTimeout(final URLConnection conn,
		final int timeout)
	{
		impl.setConnectTimeout(conn, 15000);
	}
	
	
	/**
	 * Sets a read timeout of 30000 milliseconds.
	 * 
	 * @param conn
	 *            connection instance.
	 * @param timeout
	 *            ignored; the fixed timeout is always used.
	 */
	public static void setReadTimeout(final URLConnection conn,
		final int timeout)
	{
		// The timeout argument is ignored; 30000 ms is always passed on.
		impl.setReadTimeout(conn, 30000);
	}
	
	
	/**
	 * Wraps an exception in a RuntimeException if required.
	 * 
	 * @param thr
	 *            a throwable.
	 * @return a runtime exception for the throwable.
	 */
	public static RuntimeException wrapException(final Throwable thr)
	{
		return impl.wrapException(thr);
	}
	
	
	/**
	 * Rotates the given graphics context on the specified point (x, y) of the
	 * context.
	 * 
	 * @param g
	 *            graphics to be rotated
	 * @param angle
	 *            degree to rotate
	 * @param x
	 *            point of the graphics context on which to rotate on x axis
	 * @param y
	 *            point of the graphics context on which to rotate on y axis
	 */
	public static void rotateGraphics(final Graphics g, final double angle,
		final int x, final int y)
	{
		impl.rotateGraphics(g, angle, x, y);
	}
	
	
	/**
	 * Draws the image through the platform implementation.
	 * 
	 * @param g
	 *            graphics to draw on
	 * @param image
	 *            image to be drawn
	 */
	public static void drawImage(final Graphics g, final Image image)
	{
		impl.drawImage(g, image);
	}
}
