package prirotor;

import prirotor.server.impl.PolylineMath;
import prirotor.server.impl.PositionTriple;
import prirotor.server.impl.RoadClassStep;
import prirotor.server.impl.RoutePosition;

/**
 * Follows a route from its start to the next manoeuvre: the first point where the road bends,
 * changes type or changes name. The manoeuvre is looked for as the route's parts load; until
 * then the iterator is not ready.
 */
public final class RouteIterator
{
	private final Route route;

	/** position: the segment before the manoeuvre; anchor: the one after it. */
	private final PositionTriple positions;

	/**
	 * Kept across calls so the search goes on where it stopped as more parts load.
	 */
	private RoadClassStep seek = null;
	private boolean found = false;

	public RouteIterator(Route route)
	{
		this.route = route;
		this.positions = new PositionTriple(route);
	}

	public final Route getRoute()
	{
		return route;
	}

	/**
	 * Looks for the manoeuvre if it has not been found yet. Returns false while the parts needed
	 * are still loading.
	 */
	public final synchronized boolean isReady()
	{
		if (!found)
		{
			if (seek == null)
			{
				final RoutePosition start = new RoutePosition(route, 0, 0, 0);
				// No search starts until the start position is ready; the next call tries again.
				if (!start.isReady())
				{
					return false;
				}
				seek = new RoadClassStep(positions, start, Integer.MAX_VALUE);
			}
			// Once true, found stays true and the search is not run again.
			found = seek.advance();
		}
		return found;
	}

	/** Returns true if a manoeuvre lies ahead, that is the route does not just end. */
	public final synchronized boolean isManAvailable()
	{
		// found alone is not enough: when the anchor is at the route's end, only the end lies
		// ahead.
		return found && positions.isSettled() && !positions.anchor.isAtEnd();
	}

	/** x of the manoeuvre point, in route units. */
	public final int getManPositionX()
	{
		return manPoint().x;
	}

	/** y of the manoeuvre point, in route units. */
	public final int getManPositionY()
	{
		return manPoint().y;
	}

	/** The bearing in degrees with which the manoeuvre point is reached. */
	public final int getDirectionBeforeMan()
	{
		return positions.previous.endDirection();
	}

	/** The turn at the manoeuvre point in degrees, between -180 and 180 (positive to the right). */
	public final int getTurnAngleInMan()
	{
		return positions.lookaheadDelta();
	}

	/** The start of the segment after the manoeuvre; getProjectedPoint holds its x and y. */
	private PolylineMath manPoint()
	{
		return positions.anchor.getProjectedPoint();
	}
}
