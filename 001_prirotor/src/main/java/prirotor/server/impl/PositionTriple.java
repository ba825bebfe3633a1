package prirotor.server.impl;

import prirotor.Route;

/**
 * Three linked route positions: the anchor, the position it was
 * advanced from, and a lookahead one step beyond the anchor.
 */
public final class PositionTriple
{
    /** The anchor position. */
    public final RoutePosition anchor;

    /** The position the anchor was last advanced from. */
    public final RoutePosition previous;

    /** The lookahead position. */
    final RoutePosition lookahead;

    /** Whether the triple has settled. */
    boolean settled = true;

    /**
     * All three positions start at the route start.
     */
    public PositionTriple(Route route)
    {
        anchor = new RoutePosition(route, 0, 0, 0);
        previous = new RoutePosition(anchor);
        lookahead = new RoutePosition(anchor);
    }

    /**
     * Moves all positions one step forwards.
     */
    final void stepAll()
    {
        previous.copyFrom(anchor);
        anchor.advance();
        lookahead.copyFrom(anchor);
        lookahead.advance();
    }

    /**
     * Resets all positions.
     */
    public final synchronized void reset()
    {
        anchor.reset();
        previous.reset();
        lookahead.reset();
    }

    /** Heading change from the position to the anchor. */
    public int headingDelta()
    {
        return headingDifference(anchor.startDirection());
    }

    /** Heading change to the lookahead for segment type 11, else the anchor heading change. */
    public final int lookaheadDelta()
    {
        if (anchor.getType() == 11)
        {
            return headingDifference(lookahead.startDirection());
        }

        return headingDelta();
    }

    private int headingDifference(int anchorHeading)
    {
        return angleDifference(previous.endDirection(), anchorHeading);
    }

    /**
     * Normalizes b - a into the range (-180, 180]. For example, a=350 and b=10 gives 20, and a=0
     * and b=180 gives 180.
     */
    public static int angleDifference(int a, int b)
    {
        int delta = b - a;
        if (delta > 180)
        {
            delta -= 360;
        }
        if (delta <= -180)
        {
            delta += 360;
        }
        return delta;
    }

    @Override
    public final String toString()
    {
        StringBuffer b = new StringBuffer();
        // The labels are swapped relative to the fields: "anchor" prints previous and "position"
        // prints anchor.
        b.append("anchor: " + previous.toString());
        b.append(", position: " + anchor.toString() + ", " + lookaheadDelta());
        return b.toString();
    }

    /** Returns true if the triple is settled and all positions are ready. */
    public final boolean isSettled()
    {
        if (!settled)
        {
            return false;
        }

        return allValid();
    }

    /** Returns true if all positions are ready. */
    public final boolean allValid()
    {
        return previous.isReady() && anchor.isReady() && lookahead.isReady();
    }
}
