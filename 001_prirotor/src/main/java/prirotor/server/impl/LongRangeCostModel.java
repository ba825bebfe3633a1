/*
 * Costs a segment by its length alone, and sets a 1,000,000 penalty once the accumulated cost
 * exceeds 100,000 on a road of class 4 or above.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

@SuppressWarnings("UnusedDeclaration")
public final class LongRangeCostModel extends CostModel {

    @Override
    public final float computeCost(final float cost, final int searchNodeId, @NonNull SegmentData graph, @SuppressWarnings("UnusedParameters") long clock) {
        this.penalty = (cost > 100_000 && graph.classes[searchNodeId] >= 4) ? 1_000_000 : 0;
        return graph.lengths[searchNodeId] + cost;
    }
}
