package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/** What a route search minimises: the cost of the way so far plus the cost of the next segment. */
public abstract class CostModel {
    /** Extra cost of the segment last given to computeCost, added to the search node's cost; 0 for none. */
    public float penalty;

    /**
     * @param cost cost of the way up to the segment
     * @param searchNodeId the segment's id
     * @param data the segments' values
     * @param clock time of the search in milliseconds
     * @return the cost of the way including the segment
     */
    public abstract float computeCost(float cost, int searchNodeId, @NonNull SegmentData data, long clock);
}
