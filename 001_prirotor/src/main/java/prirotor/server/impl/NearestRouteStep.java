/*
 * Searches the route's parts for the segment nearest to the point (x, y) and writes the best match
 * into the shared position. It marks the position valid only if that match lies within radius. If
 * a receiver is given, the receiver then decides whether stepping continues. The constructor
 * resets the position, so the search always starts at part 0.
 */
package prirotor.server.impl;

import prirotor.PointArray;
import prirotor.Route;
import prirotor.RoutePart;
import prirotor.misc.EventReceiver;
import prirotor.misc.PointFunctions;

public final class NearestRouteStep implements Stepper
{
    private final RoutePosition position;
    private final int x;
    private final int y;
    private final int radius;
    private final EventReceiver receiver;
    private boolean found = false;

    public NearestRouteStep(RoutePosition position, int x, int y, int radius, EventReceiver receiver)
    {
        this.position = position;
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.receiver = receiver;
        position.reset();
    }

    @Override
    public final boolean advance()
    {
        Route route = position.route;

        // Widens the search box by radius plus 50 on each side so that isWithinBounds can cheaply
        // skip parts. For x = 1000 and radius 20, x0 is 930 and x1 is 1070.
        final int boundsThreshold = 50;
        int x0 = x - radius - boundsThreshold;
        int y0 = y - radius - boundsThreshold;
        int x1 = x + radius + boundsThreshold;
        int y1 = y + radius + boundsThreshold;

        // Compare in a space where longitudes are scaled for the latitude.
        double scale = PolylineMath.getLongitudeScale(y, route);
        // Scales the query point's x with the same factor as the segment points, so that both
        // sides are compared in one space.
        int[] xy = { (int) (scale * x), y };
        int[] closest = new int[2];
        boolean[] flags = new boolean[1];

        // Stays Integer.MAX_VALUE when no segment gives a non-negative value. Its square root,
        // 46340, then fails the radius test unless radius is at least that large.
        int result = Integer.MAX_VALUE;

        // Iterate through all parts and segments.
        for (int cIdx = position.partIndex; cIdx < route.getPartCount(0); cIdx++)
        {
            if (route.isWithinBounds(0, cIdx, x0, y0, x1, y1))
            {
                RoutePosition cRoute = new RoutePosition(route, cIdx, 0, 0);
                if (!cRoute.isReady())
                {
                    // Returns false from inside the loop, so an earlier match may already have
                    // been copied into the position.
                    return false;
                }

                RoutePart part = cRoute.currentPart();
                int[] xPoints = part.getXPoints();
                int[] yPoints = part.getYPoints();
                int[] sd = new int[1];
                int segmentCount = part.getSegmentCount();
                PointArray sp = new PointArray(2, 200);
                for (int sIdx = 0; sIdx < segmentCount; sIdx++)
                {
                    int ps = part.getPointsBegin(sIdx);
                    int pe = part.getPointsEnd(sIdx);
                    sp.resize(pe - ps);
                    for (int i = 0; i < pe - ps; i++)
                    {
                        sp.setX(i, (int)(scale * xPoints[ps + i]));
                        sp.setY(i, yPoints[ps + i]);
                    }

                    int offset = PointFunctions.closestPointOnLine(sp, xy, radius, closest, sd, flags);
                    // Strict less-than keeps the earliest part and segment when two matches tie.
                    if (offset >= 0 && offset < result)
                    {
                        result = offset;
                        position.copyFrom(new RoutePosition(route, cIdx, sIdx, sd[0]));

                        // At the end of the segment, move on to the next one.
                        if (sd[0] == 10000)
                        {
                            // An in-segment offset of 10000 is the segment's end, so advance moves
                            // the position to the start of the next segment or part. At the
                            // route's last segment it stays at 10000.
                            position.advance();
                        }
                    }
                }
            }
        }

        // The best value is compared after a square root, so it is treated as a squared distance.
        // For example, 400 gives 20, which is found when radius is 20 or more.
        found = (int)Math.sqrt(result) <= radius;
        position.valid = found;

        if (receiver == null)
        {
            return true;
        }
        Boolean [] continueB = new Boolean[1];
        receiver.event("position update callback message", null, continueB, null);
        // The receiver must store a flag in continueB[0]; if it leaves the slot null, unboxing
        // throws NullPointerException.
        return continueB[0].booleanValue();
    }
}
