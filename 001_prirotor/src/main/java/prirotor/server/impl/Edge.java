package prirotor.server.impl;

/**
 * A directed relationship between a pair of connected nodes in a graph.
 * <p>
 * Edges are immutable objects, having a fixed <i>source</i> (from) and <i>target</i> (to) node.
 */
public final class Edge<E> {

//==================================================================================================
// Fields

    /** The source node that this edge connects from. */
    final E source;

    /** The target node that this edge connects to. */
    public final E target;

//==================================================================================================
// Constructor

    /**
     * Constructs an instance of this class.
     *
     * @param source the source node that the edge connects from
     * @param target the target node that the edge connects to
     */
    public Edge(final E source, final E target) {
        // Both ends are checked here so that hashCode, equals and toString never meet a null node.
        if (source == null) {
            throw new IllegalArgumentException("sourceNode may not be null");
        }
        if (target == null) {
            throw new IllegalArgumentException("targetNode may not be null");
        }

        this.source = source;
        this.target = target;
    }

//==================================================================================================
// Object methods

    @Override public final int hashCode() {
        // XOR makes an edge and its reverse hash alike, and an edge from a node to itself hashes
        // to zero; equals still tells direction apart.
        return source.hashCode() ^ target.hashCode();
    }

    @Override public final boolean equals(Object obj) {
        if (!(obj instanceof Edge)) {
            return false;
        }

        final Edge<?> other = (Edge<?>) obj;
        // Direction matters: A -> B is not equal to B -> A, so a set may hold both.
        if (!source.equals(other.source) || !target.equals(other.target)) {
            return false;
        }
        return true;
    }

    @Override public final String toString() {
        return source.toString() + " -> " + target.toString();
    }
}
