package com.mivalor.geoanalytics.datasource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.Proj4jException;
import org.osgeo.proj4j.proj.LongLatProjection;

import prirotor.server.impl.DataSourceException;

/**
 * Coordinate reference system of a data set, with the transform of its coordinates to WGS84 and the
 * number of metres in one of its units. Every data set is brought to WGS84 before the operations run.
 */
public final class Crs
{
	/** The unit a distance is given in. */
	public enum CoordinateUnit
	{
		METERS, DEGREES
	}

	/** Mean earth radius in metres, for distances on the sphere. */
	private static final double EARTH_RADIUS = 6371008.8;
	/** Metres in one degree along the equator of the WGS84 ellipsoid. */
	private static final double METERS_PER_DEGREE = 2.0 * Math.PI * 6378137.0 / 360.0;

	private static final CRSFactory crsFactory = new CRSFactory();
	private static final Pattern wktName = Pattern.compile("^\\s*(PROJCS|GEOGCS)\\s*\\[\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	/**
	 * WGS84 has no transform, and a degree counts as its equatorial length, about 111319.49 m.
	 */
	public static final Crs wgs84 = new Crs("EPSG:4326", null, METERS_PER_DEGREE, true);

	private static Boolean supported;

	public final String name;
	/** Transform from this system to WGS84; null for WGS84 itself. */
	public final CoordinateTransform transform;
	/** Metres in one coordinate unit (at the equator for degrees). */
	public final double unitScale;
	public final boolean geographic;

	private Crs(String name, CoordinateTransform transform, double unitScale, boolean geographic)
	{
		this.name = name;
		this.transform = transform;
		this.unitScale = unitScale;
		this.geographic = geographic;
	}

	/**
	 * Reads a CRS given as an authority code ("EPSG:3006", "ESRI:102100", a bare EPSG number, the
	 * URN and URL forms of GML), as
	 * proj4 parameters ("+proj=utm ...") or as the WKT of a shapefile's .prj (found by its name in
	 * the EPSG and ESRI registries). An empty value or "AUTO" is WGS84.
	 */
	public static Crs parse(String crs) throws DataSourceException
	{
		if (crs == null)
			return wgs84;
		String text = crs.trim();
		if (text.isEmpty() || text.equalsIgnoreCase("AUTO"))
			return wgs84;
		try {
			String code;
			final Matcher m = wktName.matcher(text);
			// WKT is tried first. Its name is looked up in the registries, and only a GEOGCS
			// spelled like GCS_WGS_1984 falls back to WGS84.
			if (m.find()) {
				code = findCode(m.group(2));
				if (code == null) {
					if (m.group(1).equalsIgnoreCase("GEOGCS") && m.group(2).replace('_', ' ').toUpperCase(Locale.US).matches("(GCS )?WGS ?(19)?84"))
						return wgs84;
					throw new DataSourceException("Unknown coordinate system " + m.group(2) + ".");
				}
			} else if (text.matches("(?i).*CRS:?84$")) {
				return wgs84;
			} else if (text.matches("(?i).*EPSG[^0-9]*([0-9.]+[^0-9]+)?[0-9]+$")) {
				// EPSG:3006, urn:ogc:def:crs:EPSG::3006, urn:ogc:def:crs:EPSG:6.6:3006,
				// http://www.opengis.net/def/crs/EPSG/0/3006, http://www.opengis.net/gml/srs/epsg.xml#3006
				code = "EPSG:" + text.replaceAll("(?i).*EPSG[^0-9]*([0-9.]+[^0-9]+)?([0-9]+)$", "$2");
			} else if (text.startsWith("+")) {
				// Proj4 parameters keep the whole text as the name, so equals matches only the
				// same spelling.
				return create(text, crsFactory.createFromParameters(null, text));
			} else if (text.matches("[0-9]+")) {
				code = "EPSG:" + text;
			} else {
				code = text.toUpperCase(Locale.US);
			}
			// Both WGS84 codes return the shared instance, which has no transform.
			if (code.equals("EPSG:4326") || code.equals("CRS:84"))
				return wgs84;
			return create(code, crsFactory.createFromName(code));
		} catch (Proj4jException | IllegalStateException e) {
			throw new DataSourceException("Unsupported coordinate system " + text + ": " + e.getMessage());
		}
	}

	private static Crs create(String name, CoordinateReferenceSystem source)
	{
		final CoordinateReferenceSystem target = crsFactory.createFromName("EPSG:4326");
		final CoordinateTransform transform = new CoordinateTransformFactory().createTransform(source, target);
		final boolean geographic = source.getProjection() instanceof LongLatProjection;
		// Projected units become metres per unit: getFromMetres 3.28084 gives unitScale 0.3048.
		final double scale = geographic ? METERS_PER_DEGREE : 1.0 / source.getProjection().getFromMetres();
		return new Crs(name, transform, scale, geographic);
	}

	/**
	 * Looks up a coordinate system name (as a .prj writes it, with underscores) among the names
	 * in the registry files of proj4j, and gives its code.
	 */
	private static String findCode(String wkt)
	{
		final String wanted = wkt.replace('_', ' ').trim();
		for (String authority : new String[] { "epsg", "esri" }) {
			try (InputStream is = Crs.class.getResourceAsStream("/nad/" + authority)) {
				if (is == null)
					continue;
				// ISO-8859-1 maps every byte, so no line fails to decode.
				final BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.ISO_8859_1));
				String line;
				String lastName = null;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("#")) {
						lastName = line.substring(1).trim();
					} else if (line.startsWith("<") && lastName != null) {
						if (lastName.replace('_', ' ').equalsIgnoreCase(wanted))
							return authority.toUpperCase(Locale.US) + ":" + line.substring(1, line.indexOf('>'));
						// A name applies only to the entry right after it.
						lastName = null;
					}
				}
			} catch (IOException e) {
				// a registry that can not be read has no names
			}
		}
		return null;
	}

	/**
	 * Whether coordinate systems other than WGS84 can be read, that is whether the proj4j
	 * registry is at hand. Data sets are brought to WGS84 (degrees) when they are read.
	 */
	public static synchronized boolean isSupported()
	{
		// The first call tries a registry lookup and caches the answer for all later calls.
		if (supported == null) {
			try {
				crsFactory.createFromName("EPSG:4326");
				supported = Boolean.TRUE;
			} catch (RuntimeException e) {
				supported = Boolean.FALSE;
			}
		}
		return supported.booleanValue();
	}

	/** Shrinking of a degree of longitude at the latitude, against one at the equator. */
	public static double cosLatitude(double latitude)
	{
		return Math.cos(Math.toRadians(latitude));
	}

	/** Shrinking of a degree of latitude; degrees of latitude have the same length everywhere. */
	public static double defaultScale()
	{
		return 1.0;
	}

	/**
	 * Distance in metres between two points of this system: along the great circle for
	 * geographic coordinates, straight for projected ones.
	 */
	public final double distance(double x1, double y1, double x2, double y2)
	{
		if (!geographic)
			return Math.hypot(x2 - x1, y2 - y1) * unitScale;
		final double lat1 = Math.toRadians(y1);
		final double lat2 = Math.toRadians(y2);
		final double sinLat = Math.sin((lat2 - lat1) / 2.0);
		final double sinLon = Math.sin(Math.toRadians(x2 - x1) / 2.0);
		final double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		// min keeps rounding from taking sqrt(a) just above 1, where asin gives NaN.
		return 2.0 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality is by name only, so "3006" and "EPSG:3006" both give an equal Crs named
		// EPSG:3006.
		return o instanceof Crs && ((Crs) o).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
