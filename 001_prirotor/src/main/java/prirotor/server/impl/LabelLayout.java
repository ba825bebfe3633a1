package prirotor.server.impl;

import java.util.Random;

/**
 * One candidate layout of the network labeler: the edge each label starts on, and what the
 * layout costs. Besides the labels' own costs, two labels that run over the same site of the
 * connectivity graph cost extra, since their texts would cross there.
 */
final class LabelLayout implements Comparable {
    /** Shared by all layouts; a fixed seed makes the placement repeatable. */
    static final Random random = new Random(20100);

    /** What two labels over the same site cost. */
    private static final int CONFLICT_COST = 50;

    /** The start edge of each label, by label index. */
    final byte[] starts;
    /** Sum of the labels' costs on their first {@link #span} edges, with the distance from the middle. */
    int baseCost;
    /** Sum of the labels' costs over all edges they run over. */
    int spanCost;
    /** The number of edges the base cost looks at. */
    final int span = 1;

    /** The labels and the sites of the graph, for counting crossings. */
    private final PathLabel[] labels;
    private final LabelSite[] nodes;

    /** The first layout: every label in the middle of its path. */
    LabelLayout(PathLabel[] labels, LabelSite[] nodes) {
        this.labels = labels;
        this.nodes = nodes;
        starts = new byte[labels.length];
        for (int i = 0; i < labels.length; i++) {
            PathLabel l = labels[i];
            if (l.rejected) continue;
            // The middle start is half the highest start, capped at 100 so it fits the byte array.
            // A highest start of 30 gives 15, and 400 gives 100.
            starts[i] = (byte) Math.min(100, l.maxStart(l.edgeLengths.length - 1) / 2);
            // baseCost and spanCost are running sums that perturb keeps up to date by taking out a
            // label's old costs and adding its new ones.
            baseCost += l.adjustedCost(starts[i], span);
            spanCost += l.placementCost(starts[i], l.lastEdge(starts[i]) - starts[i] + 1);
        }
    }

    LabelLayout(LabelLayout other) {
        labels = other.labels;
        nodes = other.nodes;
        // The copy shares labels and sites but clones the starts, so perturbing it leaves the
        // original unchanged.
        starts = other.starts.clone();
        baseCost = other.baseCost;
        spanCost = other.spanCost;
    }

    /**
     * Moves one label, picked at random among those with more than one start, to a random start.
     *
     * @return false when no label can move
     */
    final boolean perturb(PathLabel[] labels, LabelSite[] nodes) {
        int n = labels.length;
        if (n == 0) return false;
        // The search begins at a random label and wraps around, so each label is tried at most
        // once.
        int offset = random.nextInt(n);
        for (int t = 0; t < n; t++) {
            int i = (t + offset) % n;
            PathLabel l = labels[i];
            if (l.rejected) continue;
            int limit = Math.min(100, l.maxStart(l.edgeLengths.length - 1));
            // A limit of 0 leaves only one start, so the label can't move.
            if (limit <= 0) continue;
            byte start = (byte) random.nextInt(limit + 1);
            // A draw equal to the current start moves on by one, wrapping at the limit, so the
            // label always moves. With limit 4, current 4 and draw 4, the new start is 0.
            if (start == starts[i]) start = (byte) ((start + 1) % (limit + 1));
            // The old costs must be taken out before starts[i] changes, since they are computed
            // from it.
            baseCost -= l.adjustedCost(starts[i], span);
            spanCost -= l.placementCost(starts[i], l.lastEdge(starts[i]) - starts[i] + 1);
            starts[i] = start;
            baseCost += l.adjustedCost(start, span);
            spanCost += l.placementCost(start, l.lastEdge(start) - start + 1);
            return true;
        }
        return false;
    }

    /** How many labels run over each site of the graph, by site index. */
    private int[] coverage(PathLabel[] labels, LabelSite[] nodes) {
        int[] count = new int[nodes.length];
        for (int i = 0; i < labels.length; i++) {
            PathLabel l = labels[i];
            if (l.rejected || l.sites == null) continue;
            int last = Math.min(l.lastEdge(starts[i]), l.edgeLengths.length - 1);
            // A label over edges start..last touches sites start..last+1, bounded by the length of
            // its site list.
            for (int k = starts[i]; k <= last + 1 && k < l.sites.length; k++) {
                int node = l.sites[k].index;
                // Site indexes outside the graph are not counted.
                if (node >= 0 && node < count.length) count[node]++;
            }
        }
        return count;
    }

    /** The higher the better: minus the costs of the labels and of their crossings. */
    final int score() {
        int cost = baseCost + spanCost;
        int[] count = coverage(labels, nodes);
        for (int i = 0; i < count.length; i++) {
            // Every pair of labels on one site costs CONFLICT_COST. Three labels give 3 pairs,
            // which cost 150.
            cost += CONFLICT_COST * count[i] * (count[i] - 1) / 2;
        }
        return -cost;
    }

    /**
     * Leaves out labels that still cross a better one at a site, looking again up to the given
     * number of times.
     */
    final void apply(PathLabel[] labels, LabelSite[] nodes, int passes) {
        for (int pass = 0; pass < passes; pass++) {
            boolean changed = false;
            // The taken sites are rebuilt each pass from the labels not yet left out.
            boolean[] taken = new boolean[nodes.length];
            // labels are ranked best first, so a later label gives way at a taken site
            for (int i = 0; i < labels.length; i++) {
                PathLabel l = labels[i];
                if (l.rejected || l.sites == null) continue;
                int last = Math.min(l.lastEdge(starts[i]), l.edgeLengths.length - 1);
                boolean crosses = false;
                for (int k = starts[i]; k <= last + 1 && k < l.sites.length; k++) {
                    int node = l.sites[k].index;
                    // The whole span is checked before any site is marked, so a label that is left
                    // out takes no sites.
                    if (node >= 0 && node < taken.length && taken[node]) crosses = true;
                }
                if (crosses) {
                    l.rejected = true;
                    changed = true;
                    continue;
                }
                for (int k = starts[i]; k <= last + 1 && k < l.sites.length; k++) {
                    int node = l.sites[k].index;
                    if (node >= 0 && node < taken.length) taken[node] = true;
                }
            }
            // A pass that leaves nothing out ends the loop early.
            if (!changed) return;
        }
    }

    /** The better layout first. */
    @Override
    public final int compareTo(Object o) {
        // Higher scores sort first. Each comparison recounts the crossings of both layouts.
        return ((LabelLayout) o).score() - score();
    }
}
