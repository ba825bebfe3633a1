package prirotor.server.impl;

import prirotor.Route;
import prirotor.RoutePart;

/**
 * A position in a route. The values in this
 * class are undefined if the position isn't {@link
 * #isReady ready}.
 */
public final class RoutePosition
{
    /** The route. Never null. */
    public final Route route;

    /** The part index. */
    public int partIndex;

    /** The segment index. */
    public int segmentIndex;

    /** The offset in the segment. Between 0 and 10000. */
    int offset;

    /** Validity flag set by the steps that move this position. */
    public boolean valid;

    /** The cached projected point. */
    private PolylineMath cachedPoint = null;

    /**
     * A new position is always marked valid; readiness depends only on whether the part is loaded.
     */
    public RoutePosition(Route route, int part, int segment, int offset)
    {
        this.route = route;
        set(part, segment, offset);
        this.valid = true;
    }

    /**
     * Creates a new position and copies data from the
     * specified position.
     */
    RoutePosition(prirotor.server.impl.RoutePosition position)
    {
        this.route = position.route;
        reset();
        copyFrom(position);
    }

    /** Returns true if the current position is readable. */
    public final boolean isReady()
    {
        // Ready means the part at partIndex can be read now; route.getPart is asked with true.
        return getPart(partIndex) != null;
    }

    /** Resets the position to its initial state. */
    public final void reset()
    {
        set(0, 0, 0);
        this.valid = true;
    }

    /** Copies data from the specified position. */
    public final void copyFrom(prirotor.server.impl.RoutePosition position)
    {
        set(position.partIndex, position.segmentIndex, position.offset);
    }

    /**
     * Updates all fields in the position.
     */
    public final void set(int partIndex, int segmentIndex, int offset)
    {
        this.cachedPoint = null;
        this.partIndex = partIndex;
        this.segmentIndex = segmentIndex;
        this.offset = offset;
    }

    /**
     * Advances the position one step forwards.
     */
    final boolean advance()
    {
        if (!isReady())
        {
            return false;
        }

        cachedPoint = null;
        // offset is zeroed before the checks, so the final branch always sets 10000 on the last
        // segment of the last part, marking the end.
        offset = 0;

        if (segmentIndex + 1 < currentPart().getSegmentCount())
        {
            segmentIndex++;
        }
        else if (partIndex < route.getPartCount(0) - 1)
        {
            segmentIndex = 0;
            partIndex++;
        }
        else if (offset < 10000)
        {
            offset = 10000;
        }

        return isReady();
    }

    /**
     * Returns the current route part; throws if it is not readable.
     */
    final RoutePart currentPart()
    {
        RoutePart part = getPart(partIndex);
        if (part == null)
        {
            throw new IllegalStateException("Position is not ready.");
        }
        return part;
    }

    /**
     * Returns the requested route part, or null if it is not readable.
     */
    final RoutePart getPart(int part)
    {
        return route.getPart(0, part, true);
    }

    /** Returns the segment type, or -1 if invalid. */
    public final short getType()
    {
        if (!isReady())
        {
            return -1;
        }
        return currentPart().getType(segmentIndex);
    }

    /** Returns the segment name at the current location. */
    public final String getName()
    {
        return this.currentPart().getName(segmentIndex);
    }

    /** Returns true if at the end of the route. */
    public final boolean isAtEnd()
    {
        if (partIndex < route.getPartCount(0) - 1)
        {
            return false;
        }

        if (segmentIndex < currentPart().getSegmentCount() - 1)
        {
            return false;
        }

        if (offset == 10000)
        {
            return true;
        }
        return false;
    }

    /** Returns true if the position is at the start. */
    public final boolean isAtStart()
    {
        return (partIndex == 0) && (segmentIndex == 0) && (offset == 0);
    }

    /** Absolute distance from the route starting point. */
    public final int distance()
    {
        // Sum of the route values of the earlier parts, plus the lengths of earlier segments, plus
        // the rounded fraction. For example, length 200 at offset 2500 adds 50.
        int result = (partIndex == 0) ? 0
            : prirotor.server.impl.ServerUtil.getRouteValue(route, partIndex - 1);

        final RoutePart part = currentPart();
        for (int index = 0; index < segmentIndex; index++)
        {
            result += part.getLength(index);
        }

        return result + (int) (0.5 + part.getLength(segmentIndex) * offset / 10000.0);
    }

    /**
     * Returns the time at which this point is visited. The 
     * time is always absolute.
     *
     * @return the measurement at which the point is visited
     * @precondition isReady()
     */
    public final int time()
    {
        // Uses route int value 6 of the previous part as the cumulative time. The multiplication
        // is done in long before dividing by 10000.
        int v = (partIndex == 0)
              ? 0
              : route.getIntValue(partIndex - 1, 6);
        RoutePart part = currentPart();
        for (int index = 0; index < segmentIndex; index++)
        {
            v += part.getTime(index);
        }
        return (int) (v + (part.getTime(segmentIndex) * offset)  /
            10000L);
    }

    /** Returns the start direction. */
    final int startDirection()
    {
        return currentPart().getStartDirection(segmentIndex);
    }

    /** Returns the end direction. */
    public final int endDirection()
    {
        return currentPart().getEndDirection(segmentIndex);
    }

    /**
     * Returns a (possibly interpolated) position along
     * the route.
     *
     * @return the interpolated position
     * @precondition isReady()
     */
    public final PolylineMath getProjectedPoint()
    {
        if (!isReady())
        {
            throw new IllegalStateException("Position not ready.");
        }

        // The cache is cleared by set and advance, so it stays valid only until the position
        // moves.
        if (cachedPoint == null)
        {
            final RoutePart part = route.getPart(0, partIndex, true);
            final int[] xPoints = part.getXPoints();
            final int[] yPoints = part.getYPoints();
            int ps = part.getPointsBegin(segmentIndex);
            int pe = part.getPointsEnd(segmentIndex);

            // Get interpolated offset.
            double scale = PolylineMath.getLongitudeScale(yPoints[ps], route);
            PolylineMath.LinePosition lp;
            lp = PolylineMath.locateAlongLine(xPoints, yPoints, ps, pe, offset, scale);

            // Interpolate actual coordinate.
            int startX = xPoints[lp.index - 1];
            int startY = yPoints[lp.index - 1];
            int dx = xPoints[lp.index] - startX;
            int dy = yPoints[lp.index] - startY;
            int x = (int)(startX + dx * lp.fraction);
            int y = (int)(startY + dy * lp.fraction);

            cachedPoint = new PolylineMath(x, y, dx, dy);
        }

        return cachedPoint;
    }

    @Override
    public final String toString()
    {
        return partIndex + ", " + segmentIndex + ", " + offset + ", "
            + startDirection() + ", " + endDirection();
    }
}
