package prirotor.server.impl;

import java.awt.geom.Rectangle2D;

/**
 * A rectangle of world coordinates given by its corners (a tile or request extent of the area
 * processing stages): x/minX and y/minY the lower corner, width and height its size.
 */
public final class WorldRect extends Rectangle2D.Double
{
	public final double minX;
	public final double minY;

	public WorldRect(double minX, double minY, double maxX, double maxY)
	{
		// Width and height are the differences of the corners, with no ordering check. (0, 0, 10,
		// 5) gives width 10 and height 5, while maxX below minX gives a negative width.
		super(minX, minY, maxX - minX, maxY - minY);
		this.minX = minX;
		this.minY = minY;
	}

	public final double maxX()
	{
		// getMaxX is x plus width, so this returns the maxX given, up to rounding.
		return getMaxX();
	}

	public final double maxY()
	{
		return getMaxY();
	}
}
