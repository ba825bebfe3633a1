/*
 * Hands out one TileSlot per coordinate so that threads working on the same batch lock the same
 * object. Both methods synchronize on the map instance. getSlot creates and stores a slot on the
 * first request, and removeSlot drops it so the next request gets a new one.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public final class TileSlotMap {
    private final Map<TileCoordinate, TileSlot> slots = new HashMap<TileCoordinate, TileSlot>();

    public final synchronized void removeSlot(@NonNull TileCoordinate tile) {
        this.slots.remove(tile);
    }

    @NonNull
    public final synchronized TileSlot getSlot(@NonNull TileCoordinate tile) {
        TileSlot spot = this.slots.get(tile);
        if (spot == null) {
            spot = new TileSlot(tile);
            this.slots.put(tile, spot);
        }
        return spot;
    }
}
