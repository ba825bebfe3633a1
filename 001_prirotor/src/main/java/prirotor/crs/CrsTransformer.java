/*
 * Wraps a proj4j forward and reverse transform pair, built by CrsManager.getTransformer, and
 * applies either one to flat arrays of x, y pairs through one shared loop.
 */
package prirotor.crs;

import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.ProjCoordinate;

/**
 * Transforms coordinate pairs between two coordinate systems, both ways. Arrays hold x, y pairs;
 * source and target may be the same array.
 */
public final class CrsTransformer
{
	public final String name;
	private final CoordinateTransform forwardTransform;
	private final CoordinateTransform reverseTransform;

	CrsTransformer(String name, CoordinateTransform forwardTransform, CoordinateTransform reverseTransform)
	{
		this.name = name;
		this.forwardTransform = forwardTransform;
		this.reverseTransform = reverseTransform;
	}

	public final void forward(double[] source, double[] target)
	{
		transform(forwardTransform, source, target);
	}

	public final void reverse(double[] source, double[] target)
	{
		transform(reverseTransform, source, target);
	}

	private static void transform(CoordinateTransform transform, double[] source, double[] target)
	{
		// The two coordinate holders are reused for every pair rather than created per point.
		final ProjCoordinate in = new ProjCoordinate();
		final ProjCoordinate out = new ProjCoordinate();
		// A trailing odd value is skipped because of the i + 1 bound. Each pair is read before
		// target is written, so source and target may be one array.
		for (int i = 0; i + 1 < source.length; i += 2) {
			in.x = source[i];
			in.y = source[i + 1];
			transform.transform(in, out);
			target[i] = out.x;
			target[i + 1] = out.y;
		}
	}
}
