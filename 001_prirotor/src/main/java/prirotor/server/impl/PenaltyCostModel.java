/*
 * Costs a segment by travel time plus a road-class cost. It sets a 1,000,000 penalty for class 4
 * and above once the accumulated cost passes a threshold derived from the maximum speed.
 */
package prirotor.server.impl;

import static java.lang.Math.min;

import org.eclipse.jdt.annotation.NonNull;

@SuppressWarnings("UnusedDeclaration")
public final class PenaltyCostModel extends CostModel {
    private final float maxSpeed, cappedSpeed, penaltyThreshold;

    public PenaltyCostModel(@NonNull RouteSettings settings) {
        this.maxSpeed = settings.maxSpeed;
        this.cappedSpeed = Math.min(25F, maxSpeed);
        // Example: maxSpeed 30 is capped to 25, giving a threshold of 4000, so the penalty applies
        // once cost exceeds 120,000.
        this.penaltyThreshold = 100_000 / cappedSpeed;
    }

    @Override
    public final float computeCost(final float cost, final int searchNodeId, @NonNull SegmentData graph, @SuppressWarnings("UnusedParameters") long clock) {
        final float time = graph.lengths[searchNodeId] / min(graph.speeds[searchNodeId], maxSpeed);
        this.penalty = (cost > penaltyThreshold * 30 && graph.classes[searchNodeId] >= 4) ? 1_000_000 : 0;
        return time + RoadCostModel.classCosts[graph.classes[searchNodeId]] + cost;
    }
}
