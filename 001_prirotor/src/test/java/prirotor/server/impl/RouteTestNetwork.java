package prirotor.server.impl;

import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import prirotor.ClassObject;
import prirotor.PointArray;
import prirotor.misc.XmlConfig;

/**
 * A routing scheme over a small road graph in degrees (route units of 1e-5 degrees near 18 E, 59 N):
 *
 * <pre>
 *   A --1-- B --2-- C      1, 2 Main Street (90 km/h); 2 one-way from C to B for cars
 *   |       |       |      3 North Road, 4 Middle Road, 5 East Road (50 km/h), drawn upward
 *   3       4       5      6, 7 Side Road (30 km/h)
 *   |       |       |      8 Lonely Lane, far from the rest and joined to nothing
 *   D --6-- E --7-- F
 * </pre>
 *
 * Road datasets cannot be written yet, so the scheme and its level are made around the graph by
 * setting their fields, as RoutingScheme and RoutingLevel would from a dataset; the transportation
 * types "car" (130 km/h) and "walk" (5 km/h, no one-way streets) are made from configuration.
 */
final class RouteTestNetwork
{
	static final int X0 = 1800000, Y0 = 5900000;

	private RouteTestNetwork()
	{
	}

	/** A point in the coordinates of the data, "x,y" in degrees, dx and dy route units east and north of D. */
	static String place(final int dx, final int dy)
	{
		return (X0 + dx) * 1e-5 + "," + (Y0 + dy) * 1e-5;
	}

	static RoutingScheme scheme(final String name) throws Exception
	{
		final sun.misc.Unsafe unsafe = unsafe();
		final RoutingScheme scheme = (RoutingScheme) unsafe.allocateInstance(RoutingScheme.class);
		final RoutingLevel level = (RoutingLevel) unsafe.allocateInstance(RoutingLevel.class);
		final ClassObject road = new ClassObject("Road", (short) 100);
		set(scheme, "name", name);
		set(scheme, "transportationTypes", new TransportationType[] {
			new TransportationType(config("<TransportationType name=\"car\" maxSpeed=\"130\"/>"), 0, road),
			new TransportationType(config("<TransportationType name=\"walk\" maxSpeed=\"5\" obeyDirTravel=\"false\"/>"), 1, road) });
		set(scheme, "maxFuncClasses", new int[] { 99 });
		set(scheme, "levels", ImmutableList.of(level));
		scheme.maxSteps = 50000;
		scheme.maxLowResError = 256;
		scheme.searchRadius = 200;
		scheme.qualityVsSpeed = 4;
		set(level, "scheme", scheme);
		set(level, "xScale", 1e-5);
		set(level, "yScale", 1e-5);
		set(level, "coordType", 1);

		final Lookup.Builder graph = new Lookup.Builder(2);
		add(graph, level, 1, 0, 1000, 1000, 1000, "Main Street", 25, 2, 3);
		add(graph, level, 2, 1000, 1000, 2000, 1000, "Main Street", 25, 2, 2);
		add(graph, level, 3, 0, 0, 0, 1000, "North Road", 14, 4, 3);
		add(graph, level, 4, 1000, 0, 1000, 1000, "Middle Road", 14, 4, 3);
		add(graph, level, 5, 2000, 0, 2000, 1000, "East Road", 14, 4, 3);
		add(graph, level, 6, 0, 0, 1000, 0, "Side Road", 8, 4, 3);
		add(graph, level, 7, 1000, 0, 2000, 0, "Side Road", 8, 4, 3);
		add(graph, level, 8, 5000, 5000, 6000, 5000, "Lonely Lane", 14, 4, 3);
		set(level, "lookup", graph.build(name + "/0", 0));
		return scheme;
	}

	private static void add(final Lookup.Builder graph, final RoutingLevel level, final long id, final int x1,
			final int y1, final int x2, final int y2, final String name, final int speed, final int category,
			final int carAccess)
	{
		final PointArray points = new PointArray(2, 0);
		points.add(X0 + x1, Y0 + y1);
		points.add(X0 + x2, Y0 + y2);
		graph.addRoad(id, points, 0, 0, level.measure(points), speed, (byte) category, false, name, "",
			new byte[] { (byte) carAccess, 3 });
	}

	private static XmlConfig config(final String xml) throws Exception
	{
		return new XmlConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
	}

	private static void set(final Object target, final String field, final Object value) throws Exception
	{
		final Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static sun.misc.Unsafe unsafe() throws Exception
	{
		final Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (sun.misc.Unsafe) f.get(null);
	}
}
