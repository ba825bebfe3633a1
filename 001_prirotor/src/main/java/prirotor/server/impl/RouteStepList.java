package prirotor.server.impl;

import java.util.ArrayList;

import prirotor.Route;
import prirotor.RoutePart;

/**
 * The steps of a route: its full-resolution segments (level 0) walked from the start and cut at
 * every manoeuvre, where the road bends, changes type or changes name (see RoadClassStep). The
 * route's parts must be loaded or loadable on the calling thread.
 */
final class RouteStepList {
	final ArrayList<RouteStep> steps = new ArrayList<RouteStep>();

	RouteStepList(final Route route) {
		// A route with no level-0 parts yields an empty step list.
		if (route.getPartCount(0) == 0) {
			return;
		}
		final PositionTriple positions = new PositionTriple(route);
		RoutePosition from = new RoutePosition(route, 0, 0, 0);
		int turnAngle = 0;

		while (from.isReady()) {
			final RoadClassStep seek = new RoadClassStep(positions, from, Integer.MAX_VALUE);
			if (!seek.advance()) {
				break;
			}
			// position is the last segment of this step, anchor the first of the next one (or the
			// end of the route).
			final RoutePosition last = positions.previous;
			final RoutePosition to = positions.anchor;
			final int type = from.getType();

			// Length and time are differences of the cumulative values at this step's first
			// segment and at the next step's first segment, or at the route's end. turnType is
			// non-zero only for special types (10 and up).
			steps.add(new RouteStep(to.distance() - from.distance(), to.time() - from.time(), from.getName(),
					type, type >= 10 ? type : 0, turnAngle, last.endDirection(), collectPoints(from, last)));

			if (to.isAtEnd()) {
				break;
			}
			// Read after this step is recorded, so the angle belongs to the next step. The first
			// step always has turn angle 0.
			turnAngle = positions.lookaheadDelta();
			from = new RoutePosition(to);
		}
	}

	/** The points of the segments from the one of first to the one of last, without repeats. */
	private static ArrayList<CoordinatePoint> collectPoints(final RoutePosition first, final RoutePosition last) {
		final ArrayList<CoordinatePoint> points = new ArrayList<CoordinatePoint>();
		final RoutePosition walk = new RoutePosition(first);
		while (true) {
			final RoutePart part = walk.currentPart();
			final int[] xs = part.getXPoints();
			final int[] ys = part.getYPoints();
			for (int i = part.getPointsBegin(walk.segmentIndex); i < part.getPointsEnd(walk.segmentIndex); i++) {
				final CoordinatePoint previous = points.isEmpty() ? null : points.get(points.size() - 1);
				// Consecutive segments share their joining point. Of two equal consecutive points,
				// only the first is kept.
				if (previous == null || previous.x != xs[i] || previous.y != ys[i]) {
					points.add(new CoordinatePoint(xs[i], ys[i]));
				}
			}
			// Stops at last's segment, or earlier if the route ends before reaching it.
			if ((walk.partIndex == last.partIndex && walk.segmentIndex == last.segmentIndex) || !walk.advance()) {
				break;
			}
		}
		return points;
	}
}
