package prirotor.server.impl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URLConnection;

import prirotor.misc.internal.PlatformSpecificsImpl;

/** Dummy implementation for running code on non-GraphicsDevice environements. */
public final class NullPlatformSpecifics
	implements PlatformSpecificsImpl
{
	
	/** Does nothing. Return false. */
	@Override
	public boolean isAntialiased(final Graphics g)
	{
		return false;
	}
	
	
	/** Does nothing. */
	@Override
	public void setAntialias(final Graphics g, final boolean antialias)
	{
		// Do nothing.
	}
	
	
	/** Returns null. */
	@Override
	public Object getStroke(final Graphics g)
	{
		return null;
	}
	
	
	/** Does nothing. */
	@Override
	public void setStroke(final Graphics g, final Object stroke)
	{
		// Do nothing.
	}
	
	
	/** Returns null. */
	@Override
	public Object createStroke(final int width)
	{
		return null;
	}


	/** Returns null. */
	@Override
	public Object createDashedStroke(final int width, final int[] dashes)
	{
		return null;
	}
	
	
	/** Creates a solid color. */
	@Override
	public Color createColor(final int r, final int g,
		final int b, final int a)
	{
		// Alpha is dropped; the color is always opaque.
		return new Color(r, g, b);
	}
	
	
	/** Does nothing. */
	@Override
	public void setConnectTimeout(final URLConnection conn,
		final int timeout)
	{
		// Do nothing.
	}
	
	
	/** Does nothing. */
	@Override
	public void setReadTimeout(final URLConnection conn,
		final int timeout)
	{
		// Do nothing.
	}
	
	
	/** Makes a RuntimeException from thr. */
	@Override
	public RuntimeException wrapException(final Throwable thr)
	{
		// Only the message is kept; the cause and its stack trace are lost.
		return new RuntimeException(thr.getMessage());
	}
	
	
	/** Does nothing. */
	@Override
	public void rotateGraphics(final Graphics g, final double angle,
		final int x, final int y)
	{
		// Do nothing.
	}
	
	
	/** Does nothing. */
	@Override
	public void drawImage(final Graphics g, final Image image)
	{
		// Do nothing.
	}
}
