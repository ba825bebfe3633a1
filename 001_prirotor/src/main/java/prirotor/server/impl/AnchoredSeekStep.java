package prirotor.server.impl;

/**
 * Advances positions until the route is misaligned or the
 * anchor has reached the starting position.
 */
public final class AnchoredSeekStep implements Stepper
{
    /** Copy of the starting anchor. */
    private final RoutePosition start;

    /** The triple that is updated. */
    private final PositionTriple lookahead;

    /** Working triple used for seeking. */
    private final PositionTriple current;

    /** Receives the result. */
    private final RoutePosition end;

    private RoadClassStep seeker;

    public AnchoredSeekStep(PositionTriple triple, RoutePosition end)
    {
        // The start is copied before the reset, because the reset moves triple's anchor back to
        // zero.
        this.start = new RoutePosition(triple.anchor);
        this.lookahead = triple;
        triple.reset();

        this.end = end;

        current = new PositionTriple(triple.anchor.route);
        // The seek runs on its own triple from the route start, with no time limit.
        seeker = new RoadClassStep(current, current.anchor, Integer.MAX_VALUE);
    }

    @Override
    public final boolean advance()
    {
        while (true)
        {
            // Align the road and find the new anchor.
            if (!seeker.advance() || !current.allValid())
            {
                break;
            }

            // Stop once the anchor has reached the start.
            final RoutePosition anchor = current.anchor;
            // Lexicographic comparison on (part, segment, offset): true once the anchor is at or
            // past the start.
            boolean atEnd = ((anchor.partIndex < start.partIndex) ? false
                : ((anchor.partIndex > start.partIndex) ? true
                : ((anchor.segmentIndex < start.segmentIndex) ? false
                : ((anchor.segmentIndex > start.segmentIndex) ? true
                : anchor.offset >= start.offset))));
            if (atEnd)
            {
                // The result is taken from the last aligned triple before the start was reached.
                end.copyFrom(lookahead.previous);
                return true;
            }

            // Copy all data.
            lookahead.anchor.copyFrom(current.anchor);
            lookahead.previous.copyFrom(current.previous);
            lookahead.lookahead.copyFrom(current.lookahead);
            lookahead.settled = current.settled;
            
            // Continue aligning from the new anchor.
            seeker = new RoadClassStep(current, current.anchor, Integer.MAX_VALUE);
        }

        return false;
    }
}
