/*
 * Lock object for one batch in TileCreator. The tile is the batch's lower left coordinate, and
 * created records that the batch was produced while the slot was held. Equality and hash follow
 * the tile alone.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final class TileSlot {
    @NonNull
    public final TileCoordinate tile;
    /**
     * Read and written only inside synchronized (slot) in TileCreator.
     */
    public boolean created;

    public TileSlot(@NonNull TileCoordinate tile) {
        this.created = false;
        this.tile = tile;
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        return o instanceof TileSlot && this.tile.equals(((TileSlot)o).tile);
    }

    @Override
    public final int hashCode() {
        return this.tile.hashCode();
    }
}
