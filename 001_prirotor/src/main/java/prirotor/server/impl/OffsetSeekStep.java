/*
 * Turns a distance from the route start into a part, segment and 0..10000 offset. It first picks
 * the first part whose cumulative value from getRouteValue exceeds the distance. It then subtracts
 * the previous part's cumulative value and walks that part's segment lengths. Finally it writes
 * the result into the shared position and optionally asks the receiver whether to continue.
 */
package prirotor.server.impl;

import prirotor.Route;
import prirotor.RoutePart;
import prirotor.misc.EventReceiver;

/**
 * Finds a route position at a given distance from the beginning of
 * the route.
 */
public final class OffsetSeekStep implements Stepper
{
    /**  The position to modify. */
    private final RoutePosition position;

    /**  Offset value. */
    private final int offset;

    private final EventReceiver receiver;

    /**
     * Constructs a new step.
     *
     * @param position  the position to modify
     * @param offset    the offset value
     * @param receiver  callback
     */
    public OffsetSeekStep(RoutePosition position, int offset,
        EventReceiver receiver)
    {
        this.position = position;
        this.offset = offset;
        this.receiver = receiver;

        position.reset();
    }


    @Override
    public final boolean advance()
    {
        Route route = position.route;
        int index;

        for (index = 0; index < route.getPartCount(0); index++)
        {
            if (prirotor.server.impl.ServerUtil.getRouteValue(route, index)
                > offset) {
                break;
            }
        }

        // Clamps to the last part when the offset is at or beyond every cumulative value.
        if (index >= route.getPartCount(0))
        {
            index = route.getPartCount(0) - 1;
        }

        if (!position.isReady())
        {
            return false;
        }

        // For example, with cumulative values 100 and 250 and an offset of 180, index is 1 and the
        // remainder is 180 - 100 = 80.
        int interceptOffset = (index > 0)
            ? prirotor.server.impl.ServerUtil.getRouteValue(position.route, index - 1)
            : 0;

        interceptOffset = offset - interceptOffset;

        boolean ok;

        RoutePart part = position.getPart(index);
        if (part == null)
        {
            ok = false;
        }
        else
        {
            // Skip segments that end before the offset
            int segment_begin_offset = 0;
            int r = 0;
            // Stops at the last segment, so a remainder past the part's end lands in that segment.
            while (r < part.getSegmentCount() - 1 &&
                segment_begin_offset + part.getLength(r) <= interceptOffset)
            {
                segment_begin_offset += part.getLength(r);
                r++;
            }

            // With segment lengths 50 and 60 and a remainder of 80, r is 1 and (80 - 50) * 10000 /
            // 60 = 5000. The long arithmetic keeps 10000 times the remainder from overflowing int,
            // and a zero-length segment makes the division throw ArithmeticException.
            int segmentOffset = (int)(10000L * (interceptOffset - segment_begin_offset) /
                part.getLength(r));

            position.set(index, r, segmentOffset);

            ok = true;
        }

        if (ok)
        {
            if (receiver != null)
            {
                Boolean [] continueB = new Boolean[1];
                receiver.event("position update callback message", null, continueB, null);
                // The receiver must fill continueB[0], or unboxing throws NullPointerException.
                return continueB[0].booleanValue();
            }
            return true;
        }
        return false;
    }
}
