package prirotor.misc;

import prirotor.PointArray;
import prirotor.geometry.PointArray2D;

/**
 * Converts between the coordinates of a dataset, of the map (geo coordinates) and of the display,
 * for a view straight from above. A dataset coordinate times the dataset's factor gives the geo
 * coordinate; the view shows the geo area of the given width and height around its center on a
 * display of the given size in pixels, turned so that the direction <code>up</code> (degrees)
 * points up. Display y grows downwards. PerspectiveTransformer shows the view tilted instead.
 */
public class CoordinateTransformer
{
	/** Display width in pixels. */
	protected int width_ = 1;

	/** Display height in pixels. */
	protected int height_ = 1;

	/** View angle from the horizontal in degrees; 90 looks straight down. */
	protected double pitch_ = 90;

	private double geoCenterX;
	private double geoCenterY;
	private double geoWidth = 1;
	private double geoHeight = 1;
	private double up;
	private int scale;
	private double nominalLengthFactor = 1;
	private int offsetX;
	private int offsetY;
	private double xFactor = 1;
	private double yFactor = 1;

	/** Pixels per geo unit, and the turn of the view. */
	private double xScale = 1;
	private double yScale = 1;
	private double cos = 1;
	private double sin = 0;

	/**
	 * Sets the view.
	 *
	 * @param geoCenterX center of the view in geo coordinates
	 * @param geoCenterY center of the view in geo coordinates
	 * @param geoWidth width of the view in geo units
	 * @param geoHeight height of the view in geo units
	 * @param width display width in pixels
	 * @param height display height in pixels
	 * @param up direction shown upwards, in degrees
	 * @param scale the map scale (1 : scale)
	 * @param nominalLengthFactor geo units per length unit of the levels that layers pick (1: geo units)
	 * @param offsetX display offset added to every x, in pixels
	 * @param offsetY display offset added to every y, in pixels
	 */
	public void setView(double geoCenterX, double geoCenterY, double geoWidth, double geoHeight, int width, int height,
			double up, int scale, double nominalLengthFactor, int offsetX, int offsetY)
	{
		this.geoCenterX = geoCenterX;
		this.geoCenterY = geoCenterY;
		this.geoWidth = geoWidth;
		this.geoHeight = geoHeight;
		// At least one pixel, so the scales and the display rectangle never collapse to zero.
		this.width_ = Math.max(width, 1);
		this.height_ = Math.max(height, 1);
		this.up = up;
		this.scale = scale;
		this.nominalLengthFactor = nominalLengthFactor;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		reset();
	}

	/** Sets the geo units per dataset unit of the data drawn through the transformer. */
	public void setFactors(double xFactor, double yFactor)
	{
		this.xFactor = xFactor;
		this.yFactor = yFactor;
		reset();
	}

	/** Recomputes what the transforms keep of the view. */
	protected void reset()
	{
		// A zero geo extent falls back to one pixel per geo unit instead of dividing by zero.
		xScale = geoWidth == 0 ? 1 : width_ / geoWidth;
		yScale = geoHeight == 0 ? 1 : height_ / geoHeight;
		// Turning by -up brings the direction up onto the display's up axis. With up = 90, cos = 0
		// and sin = -1, so a geo point one unit in +x from the center gets xr = 0, yr = 1 and
		// shows straight above it.
		cos = Math.cos(-up * (Math.PI / 180));
		sin = Math.sin(-up * (Math.PI / 180));
	}

	public final int getWidth()
	{
		return width_;
	}

	public final int getHeight()
	{
		return height_;
	}

	public final double getGeoCenterX()
	{
		return geoCenterX;
	}

	public final double getGeoCenterY()
	{
		return geoCenterY;
	}

	public final double getGeoWidth()
	{
		return geoWidth;
	}

	public final double getGeoHeight()
	{
		return geoHeight;
	}

	public final double getUp()
	{
		return up;
	}

	public final double getPitch()
	{
		return pitch_;
	}

	public final int getScale()
	{
		return scale;
	}

	/** Geo units per length unit of the levels that layers pick. */
	public final double nominalLengthFactor()
	{
		return nominalLengthFactor;
	}

	public final double getXFactor()
	{
		return xFactor;
	}

	public final double getYFactor()
	{
		return yFactor;
	}

	/** Fills r with the display rectangle: 0, 0, width, height. */
	public final void getDisplayRect(int[] r)
	{
		r[0] = 0;
		r[1] = 0;
		r[2] = width_;
		r[3] = height_;
	}

	private void geoToDisplay(double gx, double gy, int[] out)
	{
		double x = gx - geoCenterX;
		double y = gy - geoCenterY;
		double xr = cos * x + sin * y;
		double yr = -sin * x + cos * y;
		// Adding 0.5 before floor rounds to the nearest pixel, halves upwards. y is subtracted
		// because display y grows downwards: with height 100, yScale 1 and yr 10, the pixel row is
		// 40.
		out[0] = (int) Math.floor(width_ / 2.0 + xr * xScale + offsetX + 0.5);
		out[1] = (int) Math.floor(height_ / 2.0 - yr * yScale + offsetY + 0.5);
	}

	private void displayToGeo(int px, int py, double[] out)
	{
		// The inverse of geoToDisplay up to its rounding: undo offset, centring and scale, then
		// turn back with the transposed rotation.
		double xr = (px - offsetX - width_ / 2.0) / xScale;
		double yr = (height_ / 2.0 + offsetY - py) / yScale;
		out[0] = geoCenterX + cos * xr - sin * yr;
		out[1] = geoCenterY + sin * xr + cos * yr;
	}

	/** Converts a dataset point to the display. in and out may be the same array. */
	public void dataset2display(int[] in, int[] out)
	{
		geoToDisplay(in[0] * xFactor, in[1] * yFactor, out);
	}

	/** Converts dataset points to the display, in place. */
	public void dataset2display(PointArray points)
	{
		int[] p = new int[2];
		for (int i = 0; i < points.size(); i++) {
			// Both coordinates are read before either is written, since p serves as input and
			// output.
			p[0] = points.getX(i);
			p[1] = points.getY(i);
			dataset2display(p, p);
			points.setX(i, p[0]);
			points.setY(i, p[1]);
		}
	}

	/** Converts a display point to the dataset. in and out may be the same array. */
	public void display2dataset(int[] in, int[] out)
	{
		double[] g = new double[2];
		displayToGeo(in[0], in[1], g);
		// Rounded to the nearest dataset unit, halves upwards.
		out[0] = (int) Math.floor(g[0] / xFactor + 0.5);
		out[1] = (int) Math.floor(g[1] / yFactor + 0.5);
	}

	/** Converts a geo point to the display. */
	public final void geo2display(double[] geo, int[] out)
	{
		geoToDisplay(geo[0], geo[1], out);
	}

	/** Converts geo points to the display; out gets as many points. */
	public final void geo2display(PointArray2D geo, PointArray out)
	{
		out.resize(geo.size());
		double[] g = new double[2];
		int[] p = new int[2];
		for (int i = 0; i < geo.size(); i++) {
			g[0] = geo.getX(i);
			g[1] = geo.getY(i);
			geo2display(g, p);
			out.setX(i, p[0]);
			out.setY(i, p[1]);
		}
	}

	/**
	 * Turns a display rectangle (x0, y0, x1, y1) into the dataset box that holds it, in place.
	 */
	public void getBounds(int[] k)
	{
		// All four corners are needed: in a turned view the display rectangle is not axis-aligned
		// in dataset coordinates, so two corners would miss part of it.
		int[][] corners = {{k[0], k[1]}, {k[2], k[3]}, {k[0], k[3]}, {k[2], k[1]}};
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		int[] p = new int[2];
		for (int i = 0; i < corners.length; i++) {
			display2dataset(corners[i], p);
			minX = Math.min(minX, p[0]);
			minY = Math.min(minY, p[1]);
			maxX = Math.max(maxX, p[0]);
			maxY = Math.max(maxY, p[1]);
		}
		k[0] = minX;
		k[1] = minY;
		k[2] = maxX;
		k[3] = maxY;
	}

	/** Fills b with the geo box of the whole display: min x, min y, max x, max y. */
	public final void getBounds(double[] b)
	{
		// Corners at width and height, not width - 1, so the box reaches the far edge of the last
		// pixel.
		int[][] corners = {{0, 0}, {width_, height_}, {0, height_}, {width_, 0}};
		double[] g = new double[2];
		b[0] = b[1] = Double.MAX_VALUE;
		// -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double.
		b[2] = b[3] = -Double.MAX_VALUE;
		for (int i = 0; i < corners.length; i++) {
			displayToGeo(corners[i][0], corners[i][1], g);
			b[0] = Math.min(b[0], g[0]);
			b[1] = Math.min(b[1], g[1]);
			b[2] = Math.max(b[2], g[0]);
			b[3] = Math.max(b[3], g[1]);
		}
	}
}
