package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * An edge-and-node graph.
 * <p>
 * Graphs track nodes within themselves. However, the connectivity of nodes in a graph is conveyed
 * through <b>edges</b>, which are directed relationships between two nodes.
 * <p>
 * Nodes may potentially exist within a graph in isolation, <b>disconnected</b> from all other nodes
 * within the graph.
 */
public final class Graph<E> {

//==================================================================================================
// Fields

    /** The set of nodes in this graph. */
    public final Set<E> nodes;

    /** The set of edges in this graph. */
    public final Set<Edge<E>> edges;

//==================================================================================================
// Constructors

    /** Constructs an instance of this class. */
    public Graph() {
        nodes = new HashSet<E>();
        edges = new HashSet<Edge<E>>();
    }

    /**
     * Copies only the two sets; nodes and edges themselves are shared with the source graph.
     */
    public Graph(final Graph<E> graph) {
        nodes = new HashSet<E>(graph.nodes);
        edges = new HashSet<Edge<E>>(graph.edges);
    }

//==================================================================================================
// Methods

    public final Collection<Edge<E>> edgesFrom(final E node) {
        // Scans every edge, so each call costs time in proportion to the edge count; a node with
        // no outgoing edges gives an empty list, never null.
        final Collection<Edge<E>> result = new ArrayList<Edge<E>>();
        for (final Edge<E> edge : edges) {
            if (edge.source.equals(node)) {
                result.add(edge);
            }
        }
        return result;
    }

    /**
     * The same linear scan as edgesFrom, but it matches on the target end.
     */
    public final Collection<Edge<E>> edgesTo(final E node) {
        final Collection<Edge<E>> result = new ArrayList<Edge<E>>();
        for (final Edge<E> edge : edges) {
            if (edge.target.equals(node)) {
                result.add(edge);
            }
        }
        return result;
    }

//==================================================================================================
// Object methods

    @Override public final String toString() {
        final StringBuilder text = new StringBuilder();

        boolean first = true;
        text.append("{nodes: [");
        // Set iteration order is not fixed, so two equal graphs may print their nodes and edges in
        // different orders.
        for (final E node : nodes) {
            if (first) {
                first = false;
            } else {
                text.append(", ");
            }
            text.append(node.toString());
        }

        first = true;
        text.append("], edges: [");
        for (final Edge<E> edge : edges) {
            if (first) {
                first = false;
            } else {
                text.append(", ");
            }
            text.append(edge.toString());
        }

        text.append("]}");

        return text.toString();
    }

}
