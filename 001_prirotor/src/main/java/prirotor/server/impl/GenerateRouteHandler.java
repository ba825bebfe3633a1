package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.Route;
import prirotor.server.routemodule.RouteModule1;

/**
 * GenerateRoute of the route module: makes a route over a routing scheme's road graph, writes its
 * files (see RoutePartWriter) under the route directory, where GetRoute serves them, and answers
 * with the route's id, length, time and steps (RouteSender.writeRouteSegments).
 * <p>
 * PARAMETERS: scheme (a routing scheme or an alias of one; the default scheme when left out),
 * transportationType (one of the scheme's; its first when left out), start and end ("x,y" in the
 * coordinates of the scheme's data, such as longitude and latitude), via (as many as wanted, in
 * order), size (S, M or L: how many points a route part holds), includePath (true lists the
 * points of each step), outputFormat (xml when left out). A point is taken to the nearest road
 * the transportation type may use within the scheme's searchRadius (metres).
 */
public final class GenerateRouteHandler extends HttpServlet {
	private static final Logger LOG = Logger.getLogger("prirotor.server.routemodule.GenerateRoute");

	private final RouteModule1 module;
	private final BaseAccessController aliases;
	private final RouteSender sender;

	/** Route numbers are counted on from the time of start, so they do not meet those of earlier runs. */
	private final AtomicLong lastRouteNumber = new AtomicLong(System.currentTimeMillis());

	public GenerateRouteHandler(final RouteModule1 module, final BaseAccessController aliases) {
		this.module = module;
		this.aliases = aliases;
		this.sender = new RouteSender(module);
	}

	/** A point that lies on a road: the road object and the offset along it (0 to 10000). */
	private static final class Snap {
		final long id;
		final int offset;

		Snap(final long id, final int offset) {
			this.id = id;
			this.offset = offset;
		}
	}

	/** No route can be made between the points. */
	private static final class NoRouteException extends Exception {
		NoRouteException(final String message) {
			super(message);
		}
	}

	@Override
	protected final void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		// GET is answered exactly as POST.
		doPost(req, resp);
	}

	@Override
	protected final void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		RequestUtil.setCorsHeaders(resp, "*", "GET,POST");
		final ResponseWriter out = ServerUtil.createOutput(req, resp, "xml", "UTF-8", false);

		final String name = req.getParameter("scheme");
		final RoutingScheme scheme = resolveScheme(req, out, name);
		if (scheme == null) {
			return;
		}

		final int mode;
		// The places are in order: start, then each via as given, then end. There are always at
		// least two.
		final ArrayList<String> places = new ArrayList<String>();
		try {
			final String type = req.getParameter("transportationType");
			mode = type == null ? 0 : scheme.getTransportationTypeIndex(type);
			places.add(ServerUtil.requireParameter(req, "start"));
			final String[] vias = req.getParameterValues("via");
			if (vias != null) {
				for (final String via : vias) {
					places.add(via);
				}
			}
			places.add(ServerUtil.requireParameter(req, "end"));
		} catch (final Exception e) {
			out.writeError("PARAM_ERROR", e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		final String size = RouteSender.normalizeSize(req.getParameter("size"));
		final boolean includePath = "true".equalsIgnoreCase(req.getParameter("includePath"));

		try {
			// Level 0 serves snapping, the search and writing the files.
			final RoutingLevel level = scheme.getLevel(0);
			final ArrayList<Snap> points = new ArrayList<Snap>();
			for (final String place : places) {
				// Every point is snapped before any leg is searched, so one point far from a road
				// fails the whole request with NO_ROUTE.
				points.add(snap(scheme, level, mode, place));
			}
			final String routeId = generate(scheme, level, mode, points, size);

			final Route route = readRoute(level, routeId);
			// Values 5 and 6 of the last part are reported as length and time. A route with no
			// parts reports 0 for both.
			final int last = route.getPartCount(0) - 1;
			out.beginRoot("Route");
			out.writeField("id", routeId);
			out.writeNumber("length", last < 0 ? "0" : route.getIntValue(last, 5) + "");
			out.writeNumber("time", last < 0 ? "0" : route.getIntValue(last, 6) + "");
			RouteSender.writeRouteSegments(route, out, includePath);
			out.endRoot();
			out.close();
			// A route is logged only after a complete answer.
			sender.logRoute(req, name, scheme);
		} catch (final NumberFormatException e) {
			out.writeError("PARAM_ERROR", "Invalid point: " + e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
		} catch (final NoRouteException e) {
			out.writeError("NO_ROUTE", e.getMessage(), HttpServletResponse.SC_BAD_REQUEST);
		} catch (final Exception e) {
			RouteSender.sendInternalError(req, resp, e);
		}
	}

	/**
	 * The scheme of the given name or alias, the default scheme when none is given; null, with the
	 * refusal written, for an expired alias or an unknown name.
	 */
	private RoutingScheme resolveScheme(final HttpServletRequest req, final ResponseWriter out, final String name)
			throws IOException {
		final RoutingSchemes registry = module.routeRegistry;
		// With no scheme given, the registry's default is used; the alias check is skipped.
		String schemeName = name == null ? registry.defaultScheme : name;
		// An access result of 3 is answered as an expired alias.
		if (name != null && aliases.checkAccess(name, req.getRequestURI()) == 3) {
			out.writeError("NO_SCHEME", String.format("Alias '%s' has expired.", name),
					HttpServletResponse.SC_BAD_REQUEST);
			return null;
		}
		// A name that is an alias is replaced by its target. Any other name stays as given.
		final String target = schemeName == null ? null : aliases.aliasStore.getAliasFor(schemeName);
		if (target != null) {
			schemeName = target;
		}
		final RoutingScheme scheme = schemeName == null ? null : registry.schemes.get(schemeName);
		if (scheme == null) {
			// The message quotes the name asked for, so it reads "null" when the default scheme is
			// missing.
			out.writeError("NO_SCHEME", String.format("Scheme '%s' does not exist.", name),
					HttpServletResponse.SC_BAD_REQUEST);
		}
		return scheme;
	}

	/** Makes the route through the points, writes its files and returns its id. */
	private String generate(final RoutingScheme scheme, final RoutingLevel level, final int mode,
			final ArrayList<Snap> points, final String size) throws Exception {
		final Lookup lookup = level.getLookup();
		final RoutePartWriter writer = new RoutePartWriter(level.coordType, level.yScale);
		// There is one leg per consecutive pair of points. Start, two vias and end make three
		// legs, with markVia after the first two only.
		for (int i = 1; i < points.size(); i++) {
			final ArrayList<RouteState> states = makeLeg(scheme, mode, points.get(i - 1), points.get(i));
			for (final RouteState s : states) {
				writer.add(s.maxLevel, s.name, s.totalLength, s.totalTime, s.points);
			}
			if (i < points.size() - 1) {
				writer.markVia();
			}
		}

		final String routeId = RouteSender.buildRouteId(String.format("%03d", module.instanceNumber),
				lastRouteNumber.incrementAndGet());
		// S gives 100 points per part and L gives 2000. Anything else gives 500.
		final int partPoints = "S".equals(size) ? 100 : ("L".equals(size) ? 2000 : 500);
		writer.write(new File(module.routeDirectory, ServerUtil.extractRouteId(routeId)), routeId, partPoints,
				scheme.maxLowResError);
		LOG.debug("Route " + routeId + ", " + writer.getLength() + " m");
		return routeId;
	}

	/**
	 * The steps of the route from one point to the next, each with its points: the piece of the
	 * start road, the roads between grouped by name and class, and the piece of the end road.
	 */
	static ArrayList<RouteState> makeLeg(final RoutingScheme scheme, final int mode, final Snap from,
			final Snap to) throws Exception {
		// Searches always use profile 0 of the scheme.
		final RouteCalculator calc = new RouteCalculator(new NetworkConfig(scheme, 0), mode);
		final ArrayList<RouteState> states = new ArrayList<RouteState>();

		// With both points on one road, no search runs.
		if (from.id == to.id) {
			// Both points on one road: along it, if the road may be driven that way (or not at all).
			final SearchNode road = new SearchNode();
			calc.context.loadNodeAt(from.id, road);
			final boolean forward = to.offset >= from.offset;
			// Equal offsets need no direction check and give a step of zero length.
			if (to.offset != from.offset && !road.accepts(forward, mode)) {
				throw new NoRouteException("No route found.");
			}
			final RouteState s = new RouteState();
			s.name = road.getName();
			s.maxLevel = road.getCategory();
			// Offsets 2000 and 7000 on a 300 m road give 5000 * 300 / 10000 = 150 m.
			s.totalLength = Math.abs(to.offset - from.offset) * road.getLength() / 10000;
			// The time is based on the slower of the road's speed and the transportation type's
			// maximum.
			s.totalTime = s.totalLength / Math.min(road.getSpeed(), scheme.transportationTypes[mode].maxSpeed);
			addPiece(road, Math.min(from.offset, to.offset), Math.max(from.offset, to.offset), forward, s.points);
			states.add(s);
			return states;
		}

		final ArrayList<RouteCalculator.Link2> starts = new ArrayList<RouteCalculator.Link2>();
		starts.add(new RouteCalculator.Link2(from.id, from.offset, -1, 0));
		final ArrayList<RouteCalculator.Link2> goals = new ArrayList<RouteCalculator.Link2>();
		goals.add(new RouteCalculator.Link2(to.id, to.offset, -1, 0));
		calc.setReverseLinks(goals);
		calc.setForwardLinks(starts);
		// A failed search and a search without a best node both answer NO_ROUTE.
		if (!calc.runInitialSearch() || calc.bestNode == null) {
			throw new NoRouteException("No route found.");
		}

		final SearchNode best = calc.bestNode;
		final ArrayList<RouteState> middle = new ArrayList<RouteState>();
		final long startFocus = calc.traceRoute(best, true, false, middle, new SearchNode());
		final RouteNode entry = new RouteNode();
		// Its id is what buildPartialLink gets for the piece of the end road.
		if (best.isForward()) {
			best.readFirst(entry);
		} else {
			best.readLast(entry);
		}

		// When buildPartialLink returns null, no step is added for the start road.
		final RouteState first = calc.buildPartialLink(from.id, from.offset, startFocus, true);
		if (first != null) {
			final boolean forward = first.flags.get(0) == 1;
			// Forward on the start road runs from the point to the road's end. For example, offset
			// 3000 gives 3000 to 10000; backward gives 0 to 3000.
			addPartialPiece(calc, from, forward ? from.offset : 0, forward ? 10000 : from.offset, forward, first);
			states.add(first);
		}
		// The trace walks back from the goal, so its groups come last first.
		for (int i = middle.size() - 1; i >= 0; i--) {
			final RouteState s = middle.get(i);
			for (int k = 0; k < s.links.size(); k++) {
				final SearchNode road = new SearchNode();
				calc.context.loadNodeAt(s.links.get(k), road);
				// Middle roads are walked whole. Flag 1 means along the road's direction.
				addPiece(road, 0, 10000, s.flags.get(k) == 1, s.points);
			}
			states.add(s);
		}
		final RouteState last = calc.buildPartialLink(to.id, to.offset, entry.getId(), false);
		if (last != null) {
			final boolean forward = last.flags.get(0) == 1;
			// Forward on the end road runs from its start to the point; backward runs from its end
			// down to the point.
			addPartialPiece(calc, to, forward ? 0 : to.offset, forward ? to.offset : 10000, forward, last);
			states.add(last);
		}
		return states;
	}

	private static void addPartialPiece(final RouteCalculator calc, final Snap point, final int low, final int high,
			final boolean forward, final RouteState state) throws RaveException {
		final SearchNode road = new SearchNode();
		calc.context.loadNodeAt(point.id, road);
		addPiece(road, low, high, forward, state.points);
	}

	/**
	 * Adds the points of a road between two offsets (0 to 10000 of its length), in its direction or
	 * against it; a point equal to the last one added is not repeated.
	 */
	private static void addPiece(final SearchNode road, final int low, final int high, final boolean forward,
			final PointArray points) {
		final Lookup lookup = road.network.lookup;
		final RoutingLevel level = road.network.context.config.scheme.getLevel(road.network.context.config.profileIndex);
		final int[] xs = lookup.pointsX[road.index];
		final int[] ys = lookup.pointsY[road.index];
		final double[] at = new double[xs.length];
		for (int i = 1; i < xs.length; i++) {
			// Metres per x unit depend on y, so each segment uses its own end's y. at[i] is the
			// distance in metres from the first point.
			final double dx = (xs[i] - xs[i - 1]) * level.metresX(ys[i]);
			final double dy = (ys[i] - ys[i - 1]) * level.metresY();
			at[i] = at[i - 1] + Math.sqrt(dx * dx + dy * dy);
		}
		// Offsets become metres. On a 500 m road, low 2500 gives 125 m.
		final double start = at[xs.length - 1] * low / 10000;
		final double end = at[xs.length - 1] * high / 10000;

		// The piece is built in road order and turned round below when walked backwards.
		final PointArray piece = new PointArray(2, 0);
		addAt(xs, ys, at, start, piece);
		for (int i = 0; i < xs.length; i++) {
			// Strict bounds keep a vertex at exactly start or end from doubling the interpolated
			// point.
			if (at[i] > start && at[i] < end) {
				piece.add(xs[i], ys[i]);
			}
		}
		addAt(xs, ys, at, end, piece);

		for (int k = 0; k < piece.size(); k++) {
			final int i = forward ? k : piece.size() - 1 - k;
			final int n = points.size();
			// Consecutive roads share their junction point, and this keeps it once.
			if (n == 0 || points.getX(n - 1) != piece.getX(i) || points.getY(n - 1) != piece.getY(i)) {
				points.add(piece.getX(i), piece.getY(i));
			}
		}
	}

	/** Adds the point at a distance along the line. */
	private static void addAt(final int[] xs, final int[] ys, final double[] at, final double distance,
			final PointArray piece) {
		// This finds the first segment whose end reaches the distance. Distances past the end fall
		// in the last segment, clamped to its end.
		int i = 1;
		while (i < xs.length - 1 && at[i] < distance) {
			i++;
		}
		final double span = at[i] - at[i - 1];
		final double f = span == 0 ? 0 : Math.max(0, Math.min(1, (distance - at[i - 1]) / span));
		piece.add((int) Math.round(xs[i - 1] + f * (xs[i] - xs[i - 1])), (int) Math.round(ys[i - 1] + f * (ys[i] - ys[i - 1])));
	}

	/**
	 * Takes a point ("x,y" in the data's coordinates) to the nearest road within the scheme's
	 * searchRadius that the transportation type may use.
	 */
	static Snap snap(final RoutingScheme scheme, final RoutingLevel level, final int mode, final String place)
			throws RaveException, NoRouteException {
		final int comma = place.indexOf(',');
		if (comma < 0) {
			throw new NumberFormatException(place);
		}
		// Coordinates become grid units: 13.4 at xScale 0.000001 gives 13400000.
		final int x = (int) Math.round(Double.parseDouble(place.substring(0, comma).trim()) / level.xScale);
		final int y = (int) Math.round(Double.parseDouble(place.substring(comma + 1).trim()) / level.yScale);

		final Lookup lookup = level.getLookup();
		// Metres per x unit are taken at the point's own y and used for every road.
		final double mx = level.metresX(y);
		final double my = level.metresY();
		// The search starts at searchRadius, so no road farther away can win. Because of "<=", a
		// road at exactly the radius counts, and a later road at an equal distance replaces an
		// earlier one.
		double best = scheme.searchRadius;
		short bestLink = -1;
		int bestOffset = 0;
		for (short link = 0; link < lookup.ids.length; link++) {
			// Links with a node level above 10 and links the transportation type may not use are
			// skipped.
			if (lookup.nodeLevels[link] > 10 || lookup.access[mode][link] == 0) {
				continue;
			}
			final int[] xs = lookup.pointsX[link];
			final int[] ys = lookup.pointsY[link];
			// The road's total length comes first, so the offset found below can be scaled to it.
			double total = 0;
			for (int i = 1; i < xs.length; i++) {
				total += Math.hypot((xs[i] - xs[i - 1]) * mx, (ys[i] - ys[i - 1]) * my);
			}
			double along = 0;
			for (int i = 1; i < xs.length; i++) {
				final double ax = (xs[i - 1] - x) * mx;
				final double ay = (ys[i - 1] - y) * my;
				final double dx = (xs[i] - xs[i - 1]) * mx;
				final double dy = (ys[i] - ys[i - 1]) * my;
				final double len2 = dx * dx + dy * dy;
				// t is the projection onto the segment, clamped to its ends.
				final double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
				final double distance = Math.hypot(ax + t * dx, ay + t * dy);
				if (distance <= best) {
					best = distance;
					bestLink = link;
					// The offset is in ten-thousandths of the road. For example, 80 m along a 400
					// m road gives 2000.
					bestOffset = total == 0 ? 0 : (int) Math.round(10000 * (along + t * Math.sqrt(len2)) / total);
				}
				along += Math.sqrt(len2);
			}
		}
		if (bestLink < 0) {
			throw new NoRouteException("No road within " + scheme.searchRadius + " m of " + place + ".");
		}
		return new Snap(lookup.ids[bestLink], bestOffset);
	}

	/** Reads a route just written back from its files, as GetRoute serves them. */
	private Route readRoute(final RoutingLevel level, final String routeId) throws Exception {
		final File directory = new File(module.routeDirectory, ServerUtil.extractRouteId(routeId));
		// This maps a route id and sequence number to a file in the route's directory.
		final DatasetSource files = (id, seqNo) -> Url.parse(
				new File(directory, ServerUtil.formatRouteId(id, seqNo)).getAbsolutePath());
		// The dataset at sequence number -1 is read whole and handed to Route. The parts are
		// loaded later through the same file mapping.
		final byte[] info = UrlReader.open(files.openDataset(routeId, -1)).readAll();
		final BitReader reader = new BitReader();
		reader.setData(info, 0, info.length);
		return new Route(new RoutePartLoader(routeId, null, files), reader, level.xScale, level.yScale);
	}
}
