package prirotor.server.impl;

import java.util.LinkedList;

/**
 * Hands out the tile ids of a TileProcessor to the threads that run it. A failed tile is handed
 * out again before any new one; new ids count up from 0, so an id past the last tile tells a
 * thread that the work is done.
 */
public final class TileQueue {
    private int nextId = 0;
    private final LinkedList<Integer> failed = new LinkedList<Integer>();

    public final synchronized int next() {
        // Failed tiles go out again first, in the order they failed.
        if (!failed.isEmpty())
            return failed.removeFirst();
        // Ids are never checked against a tile count. The caller decides when an id is past the
        // last tile.
        return nextId++;
    }

    /** A tile handed out is not handed out again unless it fails, so a done tile needs no record. */
    public final synchronized void complete(int tileId) {
    }

    public final synchronized void fail(int tileId) {
        // A tile that fails twice is queued twice.
        failed.add(tileId);
    }

    /** Called by a thread when it takes no more tiles; the queue holds nothing per thread. */
    public final synchronized void finish() {
    }
}
