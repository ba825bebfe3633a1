/*
 * Feeds CrsHandler minimal requests built from parameter pairs and checks the Bounds2D it
 * computes. For version 1.3.0, an EPSG:4326 BBOX is read latitude first and so swapped, while a
 * projected EPSG:3857 box is kept as given. Version 1.1.1 reads the SRS parameter in x,y order. An
 * unknown code, or a BBOX with only three numbers, is refused with IllegalArgumentException.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * BBOX axis order of a GetMap request: SRS (before 1.3.0) is always x,y; CRS (1.3.0) follows
 * the system, latitude first for EPSG:4326.
 */
class CrsHandlerTest
{
	@Test
	void version130ReadsEpsg4326LatitudeFirst()
	{
		// 50,10,60,20 gives min latitude 50, min longitude 10, max latitude 60 and max longitude
		// 20, so x becomes 10 to 20 and y becomes 50 to 60.
		final Bounds2D b = CrsHandler.forVersion("1.3.0").computeBounds(request("CRS", "EPSG:4326", "BBOX", "50,10,60,20"));
		assertBounds(b, 10, 50, 20, 60);
	}

	@Test
	void version130ReadsProjectedSystemsXFirst()
	{
		final Bounds2D b = CrsHandler.forVersion("1.3.0").computeBounds(request("CRS", "EPSG:3857", "BBOX", "1000,2000,3000,4000"));
		assertBounds(b, 1000, 2000, 3000, 4000);
	}

	@Test
	void version111ReadsSrsXFirst()
	{
		final CrsHandler handler = CrsHandler.forVersion("1.1.1");
		// Before 1.3.0 the system is read from the parameter named SRS, which the request below
		// supplies.
		assertEquals("SRS", handler.crsName);
		assertBounds(handler.computeBounds(request("SRS", "EPSG:4326", "BBOX", "10,50,20,60")), 10, 50, 20, 60);
	}

	@Test
	void unsupportedCrsAndBadBboxAreRefused()
	{
		final CrsHandler handler = CrsHandler.forVersion("1.3.0");
		assertThrows(IllegalArgumentException.class, () -> handler.computeBounds(request("CRS", "EPSG:1", "BBOX", "0,0,1,1")));
		assertThrows(IllegalArgumentException.class, () -> handler.computeBounds(request("CRS", "EPSG:3857", "BBOX", "0,0,1")));
	}

	/**
	 * The expected box is given as min x, min y, max x, max y, which is the order of the result
	 * and not of the BBOX text.
	 */
	private static void assertBounds(final Bounds2D b, final double minX, final double minY, final double maxX, final double maxY)
	{
		assertEquals(minX, b.min.x);
		assertEquals(minY, b.min.y);
		assertEquals(maxX, b.max.x);
		assertEquals(maxY, b.max.y);
	}

	/** A request that answers only getParameter, from name/value pairs. */
	private static HttpServletRequest request(final String... pairs)
	{
		final Map<String, String> params = new HashMap<>();
		// Reads the arguments two at a time, so the helper expects an even count of names and
		// values.
		for (int i = 0; i < pairs.length; i += 2)
		{
			params.put(pairs[i], pairs[i + 1]);
		}
		// The proxy answers getParameter from the map, giving null for names that were not
		// supplied, so the handler under test can rely only on getParameter.
		return (HttpServletRequest) Proxy.newProxyInstance(CrsHandlerTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
			(proxy, method, args) -> method.getName().equals("getParameter") ? params.get(args[0]) : null);
	}
}
