package prirotor.server.impl;

import java.util.BitSet;

import prirotor.misc.ObjectArray;

/**
 * The state of a search for connected boundaries: the edges visited, the rings reached and two
 * flags per edge.
 */
public final class ConnectionBuffer {
    /** Nonzero for each edge already visited, by edge index. */
    public byte[] visited = new byte[0];

    /** The rings reached, as Boundary.BoundaryNode. */
    public final ObjectArray visitedRings = new ObjectArray();

    /**
     * Unlike visited, which starts empty and must be replaced by an array long enough for the
     * edges, these sets grow as edges are set.
     */
    private final BitSet flagsA = new BitSet();
    private final BitSet flagsB = new BitSet();

    /** Forgets everything visited and every flag. */
    public final void clear() {
        // The visited array is zeroed, not replaced, so it keeps its length for the next search.
        java.util.Arrays.fill(visited, (byte) 0);
        visitedRings.clear();
        flagsA.clear();
        flagsB.clear();
    }

    public final int checkFlagA(int edge) {
        return flagsA.get(edge) ? 1 : 0;
    }

    public final void setFlagA(int edge) {
        flagsA.set(edge);
    }

    public final int checkFlagB(int edge) {
        return flagsB.get(edge) ? 1 : 0;
    }

    public final void setFlagB(int edge) {
        flagsB.set(edge);
    }
}
