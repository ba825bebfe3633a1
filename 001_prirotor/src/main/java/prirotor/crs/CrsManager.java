package prirotor.crs;

import java.util.Locale;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.Proj4jException;
import org.osgeo.proj4j.proj.LongLatProjection;

import prirotor.RaveException;

/**
 * The server's coordinate systems, read by name ("EPSG:3006", "CRS:84") from the proj4j registry:
 * whether one is known, its axis order and length unit, and transforms between two of them.
 */
public final class CrsManager
{
	private static CrsManager instance;

	private final CRSFactory factory = new CRSFactory();

	private CrsManager()
	{
	}

	/**
	 * @throws RaveException when the proj4j registry can not be read
	 */
	public static synchronized CrsManager getInstance() throws RaveException
	{
		if (instance == null) {
			final CrsManager manager = new CrsManager();
			try {
				// Creating one known system checks that the registry can be read, so failure shows
				// up here rather than at each lookup.
				manager.factory.createFromName("EPSG:4326");
			} catch (RuntimeException e) {
				throw new RaveException("Coordinate systems can not be read: " + e.getMessage());
			}
			// Set only after the check, so a failed attempt is tried again on the next call.
			instance = manager;
		}
		return instance;
	}

	/**
	 * @throws IllegalArgumentException for an unknown name
	 */
	private CoordinateReferenceSystem lookup(String crs)
	{
		if (crs == null)
			throw new IllegalArgumentException("No coordinate system given.");
		// Locale.US keeps upper-casing the same in every locale, for example with the Turkish
		// dotted i.
		final String name = crs.trim().toUpperCase(Locale.US);
		try {
			// CRS:84 is WGS 84 longitude/latitude and is looked up as EPSG:4326; its axis order is
			// handled by isAxesOrderReversed.
			return factory.createFromName(name.equals("CRS:84") ? "EPSG:4326" : name);
		} catch (Proj4jException | IllegalStateException e) {
			throw new IllegalArgumentException("Unknown coordinate system " + crs + ".", e);
		}
	}

	public final boolean isSupported(String crs)
	{
		try {
			lookup(crs);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Whether the system's axes come latitude (northing) first, as the EPSG definitions of
	 * geographic systems have them; CRS:84 is longitude first.
	 */
	public final boolean isAxesOrderReversed(String crs)
	{
		// Unlike lookup, a null name gives false here rather than an exception.
		if (crs == null || crs.trim().equalsIgnoreCase("CRS:84"))
			return false;
		// Only EPSG geographic systems are latitude first; projected systems and other authorities
		// count as x first.
		return crs.trim().toUpperCase(Locale.US).startsWith("EPSG:") && lookup(crs).getProjection() instanceof LongLatProjection;
	}

	/**
	 * @return "degree", "meter", "foot" (international or US survey), or the length of another
	 *         unit in metres
	 */
	public final String getLengthUnit(String crs)
	{
		final CoordinateReferenceSystem system = lookup(crs);
		if (system.getProjection() instanceof LongLatProjection)
			return "degree";
		// getFromMetres is units per metre, so its inverse is metres per unit: 3.28084 gives
		// 0.3048.
		final double metres = 1.0 / system.getProjection().getFromMetres();
		if (Math.abs(metres - 1.0) < 1e-9)
			return "meter";
		// The looser tolerance lets the US survey foot, about 0.3048006 metres, match too.
		if (Math.abs(metres - 0.3048) < 1e-5)
			return "foot";
		// For example "0.5 meter".
		return metres + " meter";
	}

	/**
	 * @param name name of the transform, for messages (may be null)
	 */
	public final CrsTransformer getTransformer(String name, String sourceCrs, String targetCrs)
	{
		final CoordinateReferenceSystem source = lookup(sourceCrs);
		final CoordinateReferenceSystem target = lookup(targetCrs);
		// Both directions are made once here, so forward and reverse need no further lookup.
		final CoordinateTransformFactory transforms = new CoordinateTransformFactory();
		return new CrsTransformer(name == null ? sourceCrs + " -> " + targetCrs : name,
				transforms.createTransform(source, target), transforms.createTransform(target, source));
	}
}
