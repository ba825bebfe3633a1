package prirotor.server.impl;

import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.impl.RouteGraph.SearchNode;

/** Decides when a route search is done: RouteSearch hands it every node it takes from its queue. */
public abstract class StopCriteria {
    /** Nodes taken so far that did not end the search. */
    protected int steps;

    /** @return true when the search ends with this node */
    public abstract boolean accept(@Nullable SearchNode next) throws NoRouteException;

    /** @return whether the search reached what it was looking for */
    public abstract boolean isFound();

    /**
     * Nothing here counts; the value is what the subclass has added to steps.
     */
    public final int stepCount() {
        return steps;
    }
}
