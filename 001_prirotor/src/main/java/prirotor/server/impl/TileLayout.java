/*
 * Sums integer vectors: each part adds up its sizes, and computeSize adds up the part sums, giving
 * (0, 0) when there are no parts. Parts can only be created within this package, through the
 * constructor that takes an ignored byte.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

public final class TileLayout {
    public final List<LayoutPart> parts = new ArrayList<LayoutPart>();

    @NonNull
    public final IntVector computeSize() {
        IntVector sum = new IntVector(0, 0);
        for (LayoutPart part : this.parts) {
            sum = sum.add(part.sum());
        }
        return sum;
    }

    public static final class LayoutPart {
        public final List<IntVector> sizes = new ArrayList<IntVector>();

        @NonNull
        public final IntVector sum() {
            IntVector sum = new IntVector(0, 0);
            for (IntVector size : this.sizes) {
                sum = sum.add(size);
            }
            return sum;
        }

        private LayoutPart() {
        }

        LayoutPart(byte ignored) {
            this();
        }
    }
}
