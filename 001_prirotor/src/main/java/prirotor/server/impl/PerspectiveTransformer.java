package prirotor.server.impl;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

/**
 * Coordinate transformer for perspective view.
 * Will do a bit of rotation. Then projection to 3D, then a display sized crop of a 2D operation.
 */
public final class PerspectiveTransformer extends
		CoordinateTransformer
{
	/** Width of the geo area (cropping out the part that we see), in geo units. */
	private int geoWidthUnits = 1;
	
	/** Width of the zoomed-in tile we would get (if we were top down), to adapt the display to, in pixels. */
	private int tileSize = 4096;
	
	/** Height of the zoomed-in tile we would get (if we were top down), to adapt the display to, in pixels. */
	private int scaledHeight = 1;
	
	/** Height of the geo area (cropping out the part that we see), in geo units. */
	private int geoHeightUnits = 1;
	
	/** X part of the rotation matrix, scaled to 4096 (the rotation matrix is mathematically ±1). */
	private int cosRotation = 4096;
	
	/** Y part of the rotation matrix, scaled to 4096. */
	private int sinRotation = 0;
	
	/** Center of the view, in geo units. */
	private int centerXUnits = 0;
	
	/** Center of the view, in geo units. */
	private int centerYUnits = 0;
	
	/**
	 * The Y coordinate (in display units), where the horizon is.
	 */
	private int horizonY = 0;
	
	/** Sine of view pitch. */
	private float sinPitch = 1.0F;
	
	/** Cosine of view pitch. */
	private float cosPitch = 0.0F;
	
	
	/**
	 * Recomputes the cached transformation parameters.
	 */
	@Override
	protected final void reset()
	{
		// Widths are converted to whole geo units and clamped to at least 1 below, because they
		// are used as divisors in rotateToScreen.
		geoWidthUnits = (int) (getGeoWidth() / getXFactor());
		geoHeightUnits = (int) (getGeoHeight() / getYFactor());
		
		if (geoWidthUnits == 0)
		{
			geoWidthUnits = 1;
		}
		
		if (geoHeightUnits == 0)
		{
			geoHeightUnits = 1;
		}
		
		centerXUnits = (int) (getGeoCenterX() / getXFactor());
		centerYUnits = (int) (getGeoCenterY() / getYFactor());
		
		sinPitch = (float) Math.sin(getPitch() * (Math.PI / 180.0));
		cosPitch = (float) Math.cos(getPitch() * (Math.PI / 180.0));
		
		// Example: with geoWidthUnits 100 the loop halves 4096 to 512, the first value at most
		// 1000; with geoWidthUnits 0 or 1 it stops at 8.
		tileSize = 4096;
		
		// Halve the tile size until it is at most ten times the geo width.
		while (tileSize > geoWidthUnits * 10)
		{
			tileSize /= 2;
		}
		
		// Keeps the display aspect ratio; getWidth() must be nonzero. Example: tileSize 512,
		// 480x640 display gives 384.
		scaledHeight = (tileSize * getHeight()) / getWidth();
		
		// Pitch 90 puts the horizon at mid-height; each degree less pitch moves it two pixels
		// lower.
		horizonY = (int) (height_ / 2 + (180.0 - getPitch() * 2.0));
		
		// Rotation is stored as fixed point with 12 fraction bits, so 4096 stands for 1.0 and
		// products are shifted right by 12.
		cosRotation = (int) (Math.cos(-getUp() * (Math.PI / 180)) * 4096.0);
		sinRotation = (int) (Math.sin(-getUp() * (Math.PI / 180)) * 4096.0);
	}
	
	
	/**
	 * Projects a point to viewport, not projected through gravity or perspective.
	 * 
	 * @param in point in geo coordinates.
	 * @param out resulting display coordinates.
	 */
	private void rotateToScreen(final int[] in, final int[] out)
	{
		// Adding half the divisor rounds to nearest instead of truncating toward zero for positive
		// values.
		final int dataPixelX = (((in[0] - centerXUnits) * tileSize) + (geoWidthUnits / 2)) / geoWidthUnits;
		final int dataPixelY = (((in[1] - centerYUnits) * scaledHeight) + (geoHeightUnits / 2)) / geoHeightUnits;
		
		out[0] = (cosRotation * dataPixelX + sinRotation * dataPixelY) >> 12;
		out[1] = (-sinRotation * dataPixelX + cosRotation * dataPixelY) >> 12;
	}
	
	
	/**
	 * Projects a point facing +Y, to 2D perspective.
	 * 
	 * @param in point in geo units.
	 * @param out result.
	 */
	private void projectPerspective(final int[] in, final int[] out)
	{
		final int x = in[0];
		final int y = (int) (in[1] * sinPitch);
		// Depth grows with distance along the view; at pitch 90 cosPitch is 0 and there is no
		// perspective shrink.
		final int z = (int) (in[1] * cosPitch * width_ / tileSize);
		
		// Back off a bit!
		int eyeDist = 1000 + z;
		
		// Keep the divisor positive.
		if (eyeDist <= 0)
		{
			eyeDist = 1;
		}
		
		// Projection focal length will be zoomed by factor...
		final int zoom = (1000 * width_) / tileSize;
		
		// Rounded division by the eye distance gives the perspective shrink; eyeDist is at least 1
		// so this never divides by zero.
		final int adjX = (zoom * x + eyeDist / 2) / (eyeDist);
		final int adjY = (zoom * y + eyeDist / 2) / (eyeDist);
		
		out[0] = adjX + width_ / 2;
		
		out[1] = horizonY - adjY;
	}
	
	
	@Override
	public final void dataset2display(final int[] k, final int[] dst)
	{
		// The same array is passed as input and output; projectPerspective reads both inputs
		// before writing.
		rotateToScreen(k, dst);
		projectPerspective(dst, dst);
	}


	/**
	 * Draw a polygon or polyline to screen, with horizon clipping.
	 */
	@Override
	public final void dataset2display(final PointArray points)
	{
		// Points rotated to a Y below this limit lie beyond the horizon and are clipped away or
		// pulled onto it.
		final int maxY = -900 - scaledHeight / 2;
		
		int clipped = 0;
		
		// lastHidden true means the previous point was beyond the horizon (or there is no previous
		// point yet); false means it was visible.
		boolean lastHidden = true;
		final int[] pt = new int[2];
		int lastX = 0, lastY = 0;
		
		for (int idx = 0; idx < points.size(); ++idx)
		{
			pt[0] = points.getX(idx);
			pt[1] = points.getY(idx);

			rotateToScreen(pt, pt);
			final int x = pt[0];
			final int y = pt[1];
			
			boolean skip = false;
			
			// A point beyond the horizon right after a visible one is moved onto the horizon and
			// kept; further hidden points are dropped and counted in clipped.
			if (pt[1] < maxY)
			{
				if (!lastHidden)
				{
					lastHidden = true;
					clipToHorizon(lastX, lastY, pt, maxY);
				}
				else
				{
					++clipped;
					lastHidden = true;
					skip = true;
				}
			}
			else
			{
				// Returning from beyond the horizon needs one extra point on the horizon before
				// this one; with no free slot from dropped points, the array is first grown by
				// one.
				if (lastHidden && idx > 0)
				{
					// Insert new element, so as to prevent overwriting data.
					if (clipped == 0)
					{
						final int newSize = points.size();
						points.resize(newSize + 1);
						for (int k = newSize; k > idx; --k)
						{
							points.setX(k, points.getX(k - 1));
							points.setY(k, points.getY(k - 1));
						}
						// Skips past the shifted copy so the loop does not process the same source
						// point twice.
						++idx;
						++clipped;
					}
					
					// Inject an entry to fill the gap.
					final int[] np = new int[] {pt[0], pt[1]};
					clipToHorizon(lastX, lastY, np, maxY);
					points.setX(idx - clipped, np[0]);
					points.setY(idx - clipped, np[1]);
					--clipped;
				}

				lastHidden = false;
			}
			
			if (!skip)
			{
				points.setX(idx - clipped, pt[0]);
				points.setY(idx - clipped, pt[1]);
			}
			
			// The unclipped rotated position is remembered, so clipping the next segment uses the
			// true previous point.
			lastX = x;
			lastY = y;
		}
		
		if (clipped > 0)
		{
			// Removes the slots left at the end by dropped points before projecting.
			points.resize(points.size() - clipped);
		}
		
		// Project to display coordinates.
		for (int idx = 0; idx < points.size(); ++idx)
		{
			pt[0] = points.getX(idx);
			pt[1] = points.getY(idx);

			projectPerspective(pt, pt);
			points.setX(idx, pt[0]);
			points.setY(idx, pt[1]);
		}
	}
	
	
	/**
	 * Cuts off horizon line, so that no points have a lesser value.
	 * 
	 * @param x0 start point X.
	 * @param y0 start point Y.
	 * @param k end point, at display coordinate scale.
	 * @param maxY maximum Y value, inclusive.
	 */
	private static void clipToHorizon(final double x0, final double y0, final int[] k, final int maxY)
	{
		// A horizontal segment has no crossing to compute, and the division below would be by
		// zero.
		if (k[1] == y0)
		{
			return;
		}
		
		k[0] = (int) ((maxY - y0) * (k[0] - x0) / (k[1] - y0) + x0);
		k[1] = maxY;
	}

	
	@Override
	public final void display2dataset(final int[] k, final int[] dst)
	{
		final int screenX = k[0] - width_ / 2;
		final int screenY = horizonY - k[1];
		
		// Integer division happens before the conversion to double, so the fraction is lost.
		final double zoom = (1000 * width_) / tileSize;
		final double eyeDist;
		if (screenY == 0)
		{
			eyeDist = 0;
		}
		else
		{
			// Inverts the projection: solves zoom*y/(1000+z)=screenY for the ground distance, with
			// z tied to y by the pitch.
			eyeDist = 1000.0 / (zoom / screenY - cosPitch / sinPitch * width_ / tileSize);
		}
		
		final int maxHeight = 5 * scaledHeight;
		
		double x1, y1, dist1;
		// Points at or above the horizon, or too far away, are clamped to a distance of five tile
		// heights so the result stays finite.
		if (eyeDist > maxHeight || (screenY > 0 && zoom / screenY < cosPitch / sinPitch * width_ / tileSize))
		{
			dist1 = maxHeight;
			
			// Calculate Y manually.
			y1 = (int) (zoom / (1000.0 / dist1 + cosPitch / sinPitch * width_ / tileSize));
		}
		else
		{
			dist1 = eyeDist;
			y1 = screenY;
		}
		
		if (dist1 == 0)
		{
			x1 = (screenX * tileSize) / width_;
		}
		else
		{
			x1 = dist1 / y1 * screenX;
		}
		
		// Derotate.
		final int x2 = (int) x1;
		final int y2 = (int) (dist1 / sinPitch);
		
		// Applies the inverse rotation, the transpose of the one in rotateToScreen.
		final int xp = ((cosRotation * x2) - (sinRotation * y2)) >> 12;
		final int yp = ((sinRotation * x2) + (cosRotation * y2)) >> 12;
		
		// Recalculate.
		dst[0] = (xp * geoWidthUnits + tileSize / 2) / tileSize + centerXUnits;
		dst[1] = (yp * geoHeightUnits + scaledHeight / 2) / scaledHeight + centerYUnits;
	}
	
	
	@Override
	public final void getBounds(final int[] k)
	{
		final int[] tr = new int[2];
		final int[] rt = new int[2];
		
		// All four corners are mapped because rotation and perspective can put the extremes at any
		// corner.
		display2dataset(new int[] {k[0], k[1]}, tr);
		display2dataset(new int[] {k[2], k[3]}, rt);
		
		final int[] rc = new int[4];
		rc[0] = Math.min(tr[0], rt[0]);
		rc[1] = Math.min(tr[1], rt[1]);
		rc[2] = Math.max(tr[0], rt[0]);
		rc[3] = Math.max(tr[1], rt[1]);
		
		display2dataset(new int[] {k[0], k[3]}, tr);
		display2dataset(new int[] {k[2], k[1]}, rt);
		
		k[0] = Math.min(rc[0], Math.min(tr[0], rt[0]));
		k[1] = Math.min(rc[1], Math.min(tr[1], rt[1]));
		k[2] = Math.max(rc[2], Math.max(tr[0], rt[0]));
		k[3] = Math.max(rc[3], Math.max(tr[1], rt[1]));
	}
}
