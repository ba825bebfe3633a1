package prirotor.server.impl;

/**
 * Advances a position triple while the road stays nearly straight,
 * of a compatible type and with the same name as the target.
 */
public final class RoadClassStep implements Stepper
{
    /**
     * The position used for evaluation.
     */
    private final RoutePosition target;

    /**
     * The positions that are advanced.
     */
    private final PositionTriple positions;

    /** Maximum time difference allowed between anchor and target. */
    private final int maxTimeDifference;

    /**
     * Constructs a new step.
     *
     * @param seek         the positions to modify
     * @param target       the target position
     * @param maxTimeDifference  maximum time difference allowed between
     *                     anchor and target
     */
    public RoadClassStep(PositionTriple seek, RoutePosition target,
        int maxTimeDifference)
    {
        // Moves seek's anchor onto the target and steps once, so position starts at the target and
        // anchor starts one step beyond it.
        positions = seek;
        this.maxTimeDifference = maxTimeDifference;

        this.target = new RoutePosition(target);
        seek.anchor.copyFrom(target);

        seek.stepAll();
    }

    @Override
    public final boolean advance()
    {
        while (true)
        {
            if (!positions.allValid() || !target.isReady())
            {
                return false;
            }

            positions.settled = true;

            // Reached the end of the route.
            if (positions.anchor.isAtEnd())
            {
                return true;
            }

            // Stops with settled false once the anchor is more than maxTimeDifference time units
            // past the target.
            if (positions.anchor.time() - target.time() > maxTimeDifference)
            {
                positions.settled = false;
                return true;
            }

            // The walk continues only while the heading is nearly straight, the types are
            // compatible and the name matches; any one failing ends it.
            boolean fullStraight = isNearlyStraight(positions.lookaheadDelta());
            boolean laTypeCompat = isCompatibleType(positions.previous.getType(),
                positions.anchor.getType());
            boolean sameRoadName = sameRouteName(positions.anchor.getName(),
                target.getName());

            if (!fullStraight || !laTypeCompat || !sameRoadName)
            {
                break;
            }

            positions.stepAll();
        }

        return positions.allValid();
    }

    /* Returns true if the route segment is close enough to a straight line,
     * false otherwise.
     */

    public static boolean isNearlyStraight(int delta)
    {
        // Straight means a heading change of less than 15 degrees in either direction, so 15
        // itself is not straight.
        if (Math.abs(delta) < 15)
        {
            return true;
        }
        return false;
    }

    /* Returns true if offerType is compatible with currType, false otherwise.
     */

    public static boolean isCompatibleType(short currType, short offerType)
    {
        if (currType == offerType)
        {
            return true;
        } 
        // Offer types 10 to 13 only match the same type.
        else if ((offerType == 12)
              || (offerType == 10)
              || (offerType == 11)
              || (offerType == 13))
        {
            return false;
        }
        // Other offer types match anything except types 10, 11 and 13.
        else if ((currType != 10)
              && (currType != 11)
              && (currType != 13))
        {
            return true;
        }

        return false;
    }

    /**
     * Check if the two road names are referring to the same road.
     *
     * @param curr  current road name
     * @param offer offer road name
     * @return true if the two road names are similar, false otherwise
     */
    public static boolean sameRouteName(String curr, String offer)
    {
        // Strip away any text after the first forward slash ('/').
        int i = curr.indexOf('/');
        // Only the part before the first slash is compared, so "A/B" and "A/C" match. A null name
        // throws.
        if (i >= 0)
        {
            curr = curr.substring(0, i);
        }
        i = offer.indexOf('/');
        if (i >= 0)
        {
            offer = offer.substring(0, i);
        }
        return curr.equals(offer);
    }
}
