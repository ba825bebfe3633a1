/*
 * Holds one name, splitting a run of number-like words off its front or back into prefix, and
 * collects the AddressItem entries for that name. updateMinCost must be rerun after entries change
 * for minCost to reflect them. findEntry picks an entry by id, cost limit and partition.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class NameNode {
    @NonNull
    String name;
    @Nullable
    String prefix = null;
    @Nullable
    final short[] indices;
    final ArrayList<AddressItem> entries = new ArrayList<AddressItem>();
    int minCost = Integer.MAX_VALUE;
    int count = 0;
    final int level;
    @Nullable
    NameNode parent = null;

    /**
     * Words matching numPattern at the start are joined without spaces into prefix, and the rest
     * becomes name; failing that, the same is done at the end. With pattern [0-9]+, '12 34 Main
     * St' gives prefix 1234 and name 'Main St'. 'Main St 5 6' gives prefix 56 and name 'Main St',
     * while '1 2' gives name 12 with no prefix. Other names are only trimmed.
     */
    public NameNode(@NonNull final String name, @Nullable final short[] indices, @NonNull final String numPattern,
            final int level) {
        this.indices = indices;
        this.level = level;
        final String[] parts = name.split("[ ]+");
        if (parts.length > 1) {
            if (parts[0].matches(numPattern)) {
                this.prefix = parts[0];

                int i;
                for (i = 1; i < parts.length && parts[i].matches(numPattern); ++i) {
                    this.prefix = this.prefix + parts[i];
                }
                if (i == parts.length) {
                    this.name = this.prefix;
                    this.prefix = null;
                } else {
                    this.name = parts[i];
                    ++i;
                    while (i < parts.length) {
                        this.name = this.name + ' ' + parts[i];
                        ++i;
                    }
                }
                return;
            }

            if (parts[parts.length - 1].matches(numPattern)) {
                this.prefix = parts[parts.length - 1];

                int i;
                // Stops at index 1 so at least one word is left for name, e.g. 'A 5 6' keeps A as
                // name.
                for (i = parts.length - 2; i > 0 && parts[i].matches(numPattern); --i) {
                    this.prefix = parts[i] + this.prefix;
                }

                this.name = parts[i];
                --i;
                while (i >= 0) {
                    this.name = parts[i] + ' ' + this.name;
                    --i;
                }
                return;
            }
        }
        this.name = name.trim();
    }

    /**
     * Lowest level among the entries, or Integer.MAX_VALUE when there are none.
     */
    public final void updateMinCost() {
        this.minCost = Integer.MAX_VALUE;
        for (final AddressItem e : this.entries) {
            this.minCost = Math.min(this.minCost, e.level());
        }
    }

    /**
     * Returns the first entry in list order that has the given id, a level no higher than maxCost,
     * and a partition that area descends from. Returns null if none qualifies.
     */
    @Nullable
    final AddressItem findEntry(final int code, final int maxCost, final GeocodePartition area) {
        for (AddressItem item : this.entries) {
            if (item.id != code || item.level() > maxCost) {
                continue;
            }
            if (area.isDescendantOf(item.partition)) {
                return item;
            }
        }
        return null;
    }
}
