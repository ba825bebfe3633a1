/*
 * Tests CrsManager by name: a transformer from EPSG:4326 to EPSG:3857 moves a point and back in
 * place, EPSG:4326 alone reports latitude-first axes, and only known codes count as supported.
 */
package prirotor.crs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Coordinate systems by name through proj4j: transforms both ways, axis order and support.
 */
class CrsManagerTest
{
	@Test
	void pointGoesToWebMercatorAndBack() throws Exception
	{
		final CrsTransformer transformer = CrsManager.getInstance().getTransformer(null, "EPSG:4326", "EPSG:3857");
		final double[] point = { 10.0, 60.0 };
		// The same array is passed as source and target, so the projected metres overwrite the
		// degrees.
		transformer.forward(point, point);
		// x = R * lon, y = R * ln(tan(pi/4 + lat/2)) with R = 6378137
		assertEquals(1113194.908, point[0], 0.01);
		assertEquals(8399737.890, point[1], 0.01);
		transformer.reverse(point, point);
		assertEquals(10.0, point[0], 1e-7);
		assertEquals(60.0, point[1], 1e-7);
	}

	@Test
	void geographicEpsgSystemsAreLatitudeFirst() throws Exception
	{
		final CrsManager crs = CrsManager.getInstance();
		// CRS:84 shares the geographic datum but keeps longitude first, unlike EPSG:4326.
		assertTrue(crs.isAxesOrderReversed("EPSG:4326"));
		assertFalse(crs.isAxesOrderReversed("CRS:84"));
		assertFalse(crs.isAxesOrderReversed("EPSG:3857"));
	}

	@Test
	void unknownSystemsAreNotSupported() throws Exception
	{
		final CrsManager crs = CrsManager.getInstance();
		// A lowercase authority prefix is accepted.
		assertTrue(crs.isSupported("epsg:3006"));
		assertFalse(crs.isSupported("EPSG:1"));
		assertFalse(crs.isSupported("NOPE:4326"));
	}
}
