package prirotor.server.impl;

/**
 * For each row of a class table in a cluster, the row (counted from 1) of the coarser version of
 * the same object in the parent cluster, 0 when there is none.
 */
public final class LevelIndex {
    /** Number of rows. */
    public final int count;

    private final int[] levels;

    LevelIndex(int[] levels, int count) {
        this.levels = levels;
        this.count = count;
    }

    /** The parent row of row i (0-based). */
    public final int getLevel(int i) {
        // i counts from 0, while the returned parent row counts from 1, with 0 for none.
        return levels[i];
    }
}
