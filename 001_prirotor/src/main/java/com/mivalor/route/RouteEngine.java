package com.mivalor.route;

import gnu.trove.list.array.TLongArrayList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.CostModel;
import prirotor.server.impl.GeoUtils;
import prirotor.server.impl.Grid;
import prirotor.server.impl.Location;
import prirotor.server.impl.LongRangeCostModel;
import prirotor.server.impl.NoRouteException;
import prirotor.server.impl.PenaltyCostModel;
import prirotor.server.impl.ResponseFormatter;
import prirotor.server.impl.RoadCostModel;
import prirotor.server.impl.RouteGraph;
import prirotor.server.impl.RouteGraph.SearchNode;
import prirotor.server.impl.RouteSearch;
import prirotor.server.impl.RouteSettings;
import prirotor.server.impl.SegmentData;
import prirotor.server.impl.StopCriteria;
import prirotor.server.impl.TargetStopCriteria;
import prirotor.server.impl.Url;

/**
 * The route engine of a route2 service. It holds the road graph of the file that its config names
 * (attribute graph, relative to the config file; RouteGraph tells the format) and answers a route
 * (a), routes (c), a distance matrix (b), a travel area (d) and travel areas (a), writing the reply
 * to a ResponseFormatter that it closes. Points are given as "lat,lon". A request may choose
 * criteria fastest (default) or shortest, transportation car (default), truck, bike, pedestrian or
 * bird (a straight line) and replyExtent S (no geometry). A route that can't be found is answered
 * with status NO_ROUTE_FOUND and a message.
 */
public final class RouteEngine {
    private static final Logger log = Logger.getLogger("com.mivalor.route.RouteEngine");

    /** Speed of a bird route in metres per second. */
    private static final float BIRD_SPEED = 50 / 3.6F;

    /** Cells along the longer side of the grid in which a travel area's outline is traced. */
    private static final int AREA_CELLS = 64;

    /**
     * volatile, so request threads see a shutdown.
     */
    private volatile @Nullable RouteGraph graph;

    public RouteEngine(@NonNull XmlConfig config) throws Exception {
        final File file = new File(Url.parse(config.getAbsolutePathValue("graph")).getPath());
        final long start = System.currentTimeMillis();
        graph = RouteGraph.load(file);
        log.info("Loaded route graph " + file + " in " + (System.currentTimeMillis() - start) + " ms.");
    }

    /** Lets go of the road graph; the engine answers no more requests. */
    public final void shutdown() {
        graph = null;
    }

    private RouteGraph graph() {
        // Each request reads the graph once and keeps that reference, so a shutdown during a
        // request does not take it away midway.
        final RouteGraph g = graph;
        if (g == null) {
            throw new IllegalStateException("The route engine has been shut down.");
        }
        return g;
    }

    /** What a request asks for: criteria, transportation and reply extent. */
    private static final class Request {
        final boolean shortest, bird, geometry;
        final RouteSettings settings;

        Request(@NonNull ConfigNode node) throws ConfigException {
            final String criteria = node.getValue("criteria", "fastest");
            if (!criteria.equals("fastest") && !criteria.equals("shortest")) {
                throw new ConfigException("Unknown criteria '" + criteria + "'.");
            }
            shortest = criteria.equals("shortest");
            final String transportation = node.getValue("transportation", "car");
            bird = transportation.equals("bird");
            switch (transportation) {
                // Speeds are caps in metres per second: 130 km/h is about 36.1 m/s.
                case "car": settings = new RouteSettings(130 / 3.6F, RouteGraph.CAR); break;
                case "truck": settings = new RouteSettings(90 / 3.6F, RouteGraph.TRUCK); break;
                case "bike": settings = new RouteSettings(20 / 3.6F, RouteGraph.BIKE); break;
                case "pedestrian": settings = new RouteSettings(5 / 3.6F, RouteGraph.PEDESTRIAN); break;
                // Bird has no road flags and never touches the graph, since locate, route and area
                // all answer it before using the graph.
                case "bird": settings = new RouteSettings(BIRD_SPEED, 0); break;
                default: throw new ConfigException("Unknown transportation '" + transportation + "'.");
            }
            // Any replyExtent other than S includes geometry.
            geometry = !"S".equals(node.getValue("replyExtent", "M"));
        }

        /** Shortest routes by length; fastest ones by time, minor roads avoided far from the start (not in areas). */
        CostModel costModel(boolean area) {
            if (!shortest)
                return area ? new RoadCostModel(settings) : new PenaltyCostModel(settings);
            if (!area)
                return new LongRangeCostModel();
            return new CostModel() {
                @Override
                public float computeCost(float cost, int id, SegmentData data, long clock) {
                    // Shortest travel areas add up metres, so their cost limit is in metres.
                    return data.lengths[id] + cost;
                }
            };
        }
    }

    /** A route found, or why none was. */
    private static final class Path {
        double length, duration;
        final TLongArrayList points = new TLongArrayList();
        @Nullable String failure;
    }

    /** A "lat,lon" value as latitude and longitude. */
    private static double[] point(String value) throws ConfigException {
        final String[] parts = value.split(",");
        try {
            // A missing second part throws an index error, which is caught along with number
            // errors.
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            throw new ConfigException("Invalid point '" + value + "', expected lat,lon.");
        }
    }

    /** The place on the graph nearest to a "lat,lon" value, null when no road is open to the transportation; for bird the point itself. */
    private static @Nullable Location locate(RouteGraph g, Request r, String value) throws ConfigException {
        final double[] p = point(value);
        // For bird the point is kept as given and no road is sought, so the result is never null.
        return r.bird ? new Location(0, 0, GeoUtils.pack(p[0], p[1]), p[0], p[1]) : g.nearest(p[0], p[1], r.settings.flags);
    }

    private static double number(ConfigNode node, String name) throws ConfigException {
        final String value = node.getValue(name);
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ConfigException("Invalid number '" + value + "' for " + name + ".");
        }
    }

    /** Adds a part of a segment to a path's length and duration, and its points (backwards, as writePoints wants them). */
    private static void travel(RouteGraph g, Request r, Path p, int id, float from, float to) {
        // direction is the position along the segment, from 0 to 1: going from 0.25 to 0.75 on a
        // 200 m segment adds 100 m.
        final double length = Math.abs(to - from) * g.lengths[id];
        p.length += length;
        // Time uses the slower of the segment's speed and the transportation's cap.
        p.duration += length / Math.min(g.speeds[id], r.settings.maxSpeed);
        g.addPoints(p.points, id, to, from);
    }

    /** The route between two locations; its points run from the destination to the origin. */
    private static Path route(RouteGraph g, Request r, @Nullable Location from, @Nullable Location to) {
        final Path p = new Path();
        try {
            if (from == null || to == null) {
                throw new NoRouteException("No road found near the " + (from == null ? "origin" : "destination"));
            }
            if (r.bird) {
                p.length = GeoUtils.haversine(from.point, to.point);
                p.duration = p.length / BIRD_SPEED;
                p.points.addAll(GeoUtils.greatCirclePoints(from.point, to.point, 0));
                return p;
            }
            // On one segment the route is travelled directly when the positions match or the
            // segment may be driven in the needed direction; otherwise the search may go round.
            if (from.id == to.id && (to.direction == from.direction || g.canLeave(from.id, to.direction > from.direction, r.settings.flags))) {
                travel(g, r, p, from.id, from.direction, to.direction);
                return p;
            }
            final ArrayList<Location> seeds = new ArrayList<>();
            seeds.add(from);
            final TargetStopCriteria target = new TargetStopCriteria(to, System.currentTimeMillis(), g);
            final CostModel model = r.costModel(false);
            final SearchNode[] best = new SearchNode[1];
            final float[] bestCost = {Float.MAX_VALUE};
            // only an end of the destination's segment from which the segment may be travelled to the destination,
            // the one of lower cost up to the destination: the search ends once it has passed that cost
            final StopCriteria entry = new StopCriteria() {
                @Override
                public final boolean accept(@Nullable SearchNode next) throws NoRouteException {
                    // Returning true stops the search at the first node that costs at least the
                    // best total so far.
                    if (next.cost >= bestCost[0]) {
                        return true;
                    }
                    if (target.accept(next) && g.canLeave(to.id, next.nodeId() == g.startNodeOf(to.id), r.settings.flags)) {
                        // Adds the share of the destination segment's cost from the end reached.
                        // With segment cost 60 and to.direction 0.25 that is 15 from the start
                        // node and 45 from the end node.
                        final float cost = next.cost + model.computeCost(0, to.id, g, 0) * (next.nodeId() == g.startNodeOf(to.id) ? to.direction : 1 - to.direction);
                        if (cost < bestCost[0]) {
                            bestCost[0] = cost;
                            best[0] = next;
                        }
                    }
                    return false;
                }

                @Override
                public final boolean isFound() {
                    return best[0] != null;
                }
            };
            try {
                new RouteSearch(g, r.settings, seeds, entry, model).search();
            } catch (NoRouteException e) {
                // A search that runs empty after an entry was found still has a route.
                if (best[0] == null) {
                    throw e;
                }
            }
            final SearchNode last = best[0];
            // from the node reached to the destination on its segment, then every step back to the origin
            travel(g, r, p, to.id, last.nodeId() == g.startNodeOf(to.id) ? 0 : 1, to.direction);
            for (SearchNode n = last; n != null; n = n.previous) {
                final int id = Math.abs(n.edgeId);
                // The sign of edgeId gives the direction: positive runs towards the segment end
                // (1), negative towards its start (0).
                final float end = n.edgeId > 0 ? 1 : 0;
                // Only the first edge starts at the origin's position; every other edge is
                // travelled whole.
                travel(g, r, p, id, n.previous == null ? from.direction : 1 - end, end);
            }
        } catch (NoRouteException e) {
            p.failure = e.getMessage();
        }
        return p;
    }

    private static void writeRoute(ResponseFormatter w, Request r, @Nullable Location from, @Nullable Location to, Path p) {
        if (p.failure != null) {
            w.writeStatus("NO_ROUTE_FOUND", p.failure);
        } else {
            w.writeRouteSummary(from, to, p.duration, p.length);
            if (r.geometry) {
                w.writePoints("LowResRoute", p.points);
            }
        }
    }

    /** Route: parameters origin and destination. */
    public final void a(@NonNull ConfigNode params, @NonNull ResponseFormatter w) throws ConfigException, IOException {
        final RouteGraph g = graph();
        final Request r = new Request(params);
        final Location from = locate(g, r, params.getValue("origin")), to = locate(g, r, params.getValue("destination"));
        w.startElement("Route");
        writeRoute(w, r, from, to, route(g, r, from, to));
        w.close();
    }

    /** Routes: a RoutesRequest of RouteRequest routeId= origin= destination=. Returns the number of routes. */
    public final int c(@NonNull XmlConfig request, @NonNull ResponseFormatter w) throws ConfigException, IOException {
        final RouteGraph g = graph();
        final Request r = new Request(request);
        final ConfigNode[] items = request.getSubNodes("RouteRequest");
        w.startElement("RoutesResponse");
        w.beginArray("Routes");
        for (ConfigNode item : items) {
            final Location from = locate(g, r, item.getValue("origin")), to = locate(g, r, item.getValue("destination"));
            w.startElement("Route");
            // Settings come from the request root and apply to every item; a missing routeId is
            // written empty.
            w.writeAttribute("routeId", item.getValue("routeId", ""));
            writeRoute(w, r, from, to, route(g, r, from, to));
            w.endElement();
        }
        w.close();
        return items.length;
    }

    /** The ids and "lat,lon" points of a posted request's group, or those of a parameter listing "lat,lon" points separated by spaces (numbered from 1). */
    private static String[][] places(ConfigNode request, String group, String item, String point, String id, String param) throws ConfigException {
        final ConfigNode node = request.getSubNode(group);
        if (node != null) {
            final ConfigNode[] items = node.getSubNodes(item);
            final String[][] result = new String[items.length][];
            for (int i = 0; i < items.length; i++) {
                // Ids default to the item's position, counted from 1.
                result[i] = new String[] {items[i].getValue(id, String.valueOf(i + 1)), items[i].getValue(point)};
            }
            return result;
        }
        final String[] points = request.getValue(param).trim().split("\\s+");
        final String[][] result = new String[points.length][];
        for (int i = 0; i < points.length; i++) {
            result[i] = new String[] {String.valueOf(i + 1), points[i]};
        }
        return result;
    }

    /**
     * Distance matrix: a DistanceMatrixRequest of Origins/Origin origin= originId= and
     * Destinations/Destination destination= destinationId=, or parameters origins and
     * destinations. The routes from each origin are given nearest first, at most maxDestinations
     * of them when it is above 0.
     */
    public final void b(@NonNull ConfigNode request, @NonNull ResponseFormatter w) throws ConfigException, IOException {
        final RouteGraph g = graph();
        final Request r = new Request(request);
        final String[][] origins = places(request, "Origins", "Origin", "origin", "originId", "origins");
        final String[][] destinations = places(request, "Destinations", "Destination", "destination", "destinationId", "destinations");
        final int max = request.getValue("maxDestinations", 0);
        final Location[] to = new Location[destinations.length];
        // Destinations are located once, not once per origin.
        for (int j = 0; j < destinations.length; j++) {
            to[j] = locate(g, r, destinations[j][1]);
        }
        w.startElement("DistanceMatrixResponse");
        w.beginArray("Routes");
        for (String[] origin : origins) {
            final Location from = locate(g, r, origin[1]);
            final Path[] paths = new Path[to.length];
            final Integer[] order = new Integer[to.length];
            for (int j = 0; j < to.length; j++) {
                paths[j] = route(g, r, from, to[j]);
                order[j] = j;
            }
            // Failed routes cost Double.MAX_VALUE and sort last.
            Arrays.sort(order, (i, j) -> Double.compare(cost(r, paths[i]), cost(r, paths[j])));
            // maxDestinations of 0 or below writes all. Every route is computed either way.
            for (int k = 0; k < order.length && (max <= 0 || k < max); k++) {
                w.startElement("Route");
                w.writeAttribute("originId", origin[0]);
                w.writeAttribute("destinationId", destinations[order[k]][0]);
                writeRoute(w, r, from, to[order[k]], paths[order[k]]);
                w.endElement();
            }
        }
        w.close();
    }

    private static double cost(Request r, Path p) {
        return p.failure != null ? Double.MAX_VALUE : r.shortest ? p.length : p.duration;
    }

    /**
     * The outline of what can be reached from a location within a cost: seconds for fastest,
     * metres for shortest. Null when nothing is within the cost.
     */
    private static @Nullable TLongArrayList area(RouteGraph g, Request r, Location from, double cost) {
        if (r.bird) {
            // The radius is in metres: a cost of 600 s gives 600 × 13.9, about 8333 m.
            final double radius = r.shortest ? cost : cost * BIRD_SPEED;
            final TLongArrayList circle = new TLongArrayList();
            // 36 points, one every 10 degrees.
            for (int i = 0; i < 36; i++) {
                circle.add(GeoUtils.destination(from.point, Math.toRadians(i * 10), radius, true));
            }
            return circle;
        }
        final ArrayList<Location> seeds = new ArrayList<>();
        seeds.add(from);
        final SearchNode[] beyond = new SearchNode[1];
        final StopCriteria limit = new StopCriteria() {
            @Override
            public final boolean accept(@Nullable SearchNode next) {
                if (next.cost > cost) {
                    beyond[0] = next;
                    return true;
                }
                steps++;
                return false;
            }

            @Override
            public final boolean isFound() {
                return true;
            }
        };
        final RouteSearch search = new RouteSearch(g, r.settings, seeds, limit, r.costModel(true));
        try {
            search.search();
        } catch (NoRouteException e) {
            // the queue ran empty: all that can be reached is within the cost
        }
        if (beyond[0] != null) {
            // taken from the queue but not reached within the cost
            search.queue.add(beyond[0]);
        }
        // the points of the reached segments, first to size the grid, then one a cell apart
        TLongArrayList points = search.buildPoints(Integer.MAX_VALUE);
        // Nothing was reached, so the reply gets no border.
        if (points.isEmpty()) {
            return null;
        }
        double south = 90, north = -90, west = 180, east = -180;
        // Bounds are not reset between passes, so the second pass can only widen those of the
        // first.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < points.size(); i++) {
                south = Math.min(south, GeoUtils.latitude(points.get(i)));
                north = Math.max(north, GeoUtils.latitude(points.get(i)));
                west = Math.min(west, GeoUtils.longitude(points.get(i)));
                east = Math.max(east, GeoUtils.longitude(points.get(i)));
            }
            if (pass == 0) {
                // Extent is in metres, with longitude scaled by the cosine of the middle latitude
                // and 111111 m per degree. A 32 km extent gives points 500 m apart, and never less
                // than 1.
                final double extent = Math.max(north - south, (east - west) * GeoUtils.cosDeg((south + north) / 2)) * 111111;
                points = search.buildPoints(Math.max(1, (int) (extent / AREA_CELLS)));
            }
        }
        // a cell's margin around the points, so that a single point has a grid too
        final double margin = (Math.max(north - south, east - west) + 1e-4) / AREA_CELLS;
        // The 1e-4 keeps a single point's margin above zero: (0 + 1e-4) / 64 is about 1.6e-6
        // degrees.
        final Grid grid = new Grid(west - margin, south - margin, east + margin, north + margin,
                GeoUtils.longitude(from.point), GeoUtils.latitude(from.point), AREA_CELLS);
        for (int i = 0; i < points.size(); i++) {
            grid.add(points.get(i));
        }
        return grid.border();
    }

    private static void writeArea(ResponseFormatter w, RouteGraph g, Request r, ConfigNode node) throws ConfigException {
        final double[] origin = point(node.getValue("origin"));
        final Location from = locate(g, r, node.getValue("origin"));
        final double cost = number(node, "cost");
        // The origin is echoed as given, not as the road location it was moved to.
        w.writePointValue("origin", GeoUtils.pack(origin[0], origin[1]));
        w.writeAttribute("cost", String.valueOf(cost));
        if (from == null) {
            w.writeStatus("NO_ROUTE_FOUND", "No road found near the origin");
        } else {
            final TLongArrayList border = area(g, r, from, cost);
            // A border is written only with geometry and when something was reached.
            w.writeRouteBorder(from, border == null || !r.geometry ? null : border);
        }
    }

    /** Travel area: parameters origin and cost. */
    public final void d(@NonNull ConfigNode params, @NonNull ResponseFormatter w) throws ConfigException, IOException {
        final RouteGraph g = graph();
        final Request r = new Request(params);
        w.startElement("TravelArea");
        writeArea(w, g, r, params);
        w.close();
    }

    /** Travel areas: a TravelAreasRequest of TravelAreaRequest originId= origin= cost=. Returns the number of areas. */
    public final int a(@NonNull ResponseFormatter w, @NonNull XmlConfig request) throws ConfigException, IOException {
        final RouteGraph g = graph();
        final Request r = new Request(request);
        final ConfigNode[] items = request.getSubNodes("TravelAreaRequest");
        w.startElement("TravelAreasResponse");
        w.beginArray("TravelAreas");
        for (ConfigNode item : items) {
            w.startElement("TravelArea");
            w.writeAttribute("id", item.getValue("originId", ""));
            writeArea(w, g, r, item);
            w.endElement();
        }
        w.close();
        return items.length;
    }
}
