package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.impl.RouteGraph.SearchNode;

/** Stop criteria which attempts to reach the specified target. */
public final class TargetStopCriteria extends StopCriteria {
    /** Nodes of the target segment that end the search. */
    private final int startNode, endNode;
    public final @NonNull Location target;
    public @Nullable SearchNode found;

    public TargetStopCriteria(final @NonNull Location target, long clock, @NonNull RouteGraph graph) {
        startNode = graph.startNodeOf(target.id);
        endNode = graph.endNodeOf(target.id);
        this.target = target;
    }

    @Override
    public final boolean accept(@Nullable SearchNode next) throws NoRouteException {
        if (next == null) {
            throw new NoRouteException("No route found");
        }
        int nodeId = next.nodeId();
        // The search ends on reaching either end node of the target segment, whatever the
        // direction.
        if (nodeId != startNode && nodeId != endNode) {
            // If we can't find the end in reasonable number of searches then give up
            if (++steps > 5_000_000) {
                throw new NoRouteException("Max Iterations");
            }
            return false;
        }
        // This keeps the node so the caller can read the route after accept returns true.
        found = next;
        return true;
    }

    @Override
    public final boolean isFound() { return found != null; }

}
