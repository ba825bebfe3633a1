/*
 * Costs a segment as its travel time plus a fixed cost for its road class, added to the cost so
 * far. The travel time uses the lower of the segment's speed and the configured maximum.
 */
package prirotor.server.impl;

import static java.lang.Math.min;

import org.eclipse.jdt.annotation.NonNull;

/**
 * classCosts is also read by PenaltyCostModel and has entries for classes 0 to 18; any higher
 * class throws ArrayIndexOutOfBoundsException.
 */
public final class RoadCostModel extends CostModel {

    /** Cost added for a segment, indexed by its road class. */
    public static int[] classCosts = new int[] {
        0,
        1,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
    };

    private final float maxSpeed;

    public RoadCostModel(@NonNull RouteSettings settings) {
        this.maxSpeed = settings.maxSpeed;
    }

    @Override
    public final float computeCost(float cost, int searchNodeId, @NonNull SegmentData data, long clock) {
        // Example: length 100 at speed 20 with maxSpeed 25 gives 100 / 20 = 5, plus 4 for class 2,
        // so 9 above the incoming cost.
        return data.lengths[searchNodeId] / min(data.speeds[searchNodeId], maxSpeed)
                + classCosts[data.classes[searchNodeId]]
                + cost // accumulated cost so far
                ;
    }
}
