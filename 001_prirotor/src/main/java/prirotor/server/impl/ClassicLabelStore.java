package prirotor.server.impl;

import java.util.HashSet;

import prirotor.misc.ObjectArray;

/**
 * The boxes of the labels placed so far on one map by the classic labeler, so that later labels
 * keep clear of them. The boxes are kept from the first label layer of a map to the last: the
 * first layer made after a map has been drawn starts with an empty store.
 */
public final class ClassicLabelStore {
    /** Boxes as int[4]: minimum x and y, maximum x and y. */
    private final ObjectArray boxes = new ObjectArray();
    /** Layers were made for a map that has not been drawn yet. */
    private boolean pending = false;
    /** Texts placed so far. */
    private final HashSet<String> texts = new HashSet<>();

    /** Called when a label layer is made: clears the boxes of a map already drawn. */
    final synchronized void begin() {
        // Only the first begin() after a drawing clears the store. Later layers of the same map
        // keep the boxes placed by earlier ones.
        if (!pending) {
            boxes.clear();
            texts.clear();
            pending = true;
        }
    }

    /** Called when labels are drawn: the next layer made belongs to a new map. */
    final synchronized void drawn() {
        pending = false;
    }

    /** True when the box meets no stored box. */
    final synchronized boolean isFree(int x0, int y0, int x1, int y1) {
        // Synchronized because label layers on different threads share one store.
        for (int i = 0; i < boxes.size(); i++) {
            int[] b = (int[]) boxes.get(i);
            // Bounds are inclusive, so boxes that only touch at an edge count as overlapping.
            if (x0 <= b[2] && x1 >= b[0] && y0 <= b[3] && y1 >= b[1]) return false;
        }
        return true;
    }

    /** Stores a placed label. */
    final synchronized void add(int x0, int y0, int x1, int y1, String text) {
        // Stored with min and max sorted, so callers may pass the corners in either order.
        boxes.add(new int[] { Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1) });
        texts.add(text);
    }

    /** True when a label with this text was placed. */
    final synchronized boolean hasText(String text) {
        return texts.contains(text);
    }
}
