/*
 * Merges two labelled byte grids, each cell holding an index into its grid's label list, into one
 * grid whose labels come from configured overlay rules. The constructor reads the second input and
 * the rules, and registers the stage by its label. evaluate runs both inputs, builds the lookup
 * table from their label lists, and maps every cell pair through it. An input that fails with a
 * label is replaced by a grid whose list holds only that label; when both fail, the combined label
 * is computed the same way and thrown instead.
 */
package prirotor.server.impl;

import java.util.Arrays;
import java.util.Map;

import prirotor.misc.ConfigNode;

/**
 * Combines the two inputs by using a lookup table that contains the mapping of
 * label1 + 256 * label2 --> output label
 */
public final class OverlayFilter extends Stage {

    /**
     * Rebuilt on every buildLookup call; each slot combines two unsigned labels, so labels 3 and 2
     * use slot 3 + 256 * 2 = 515.
     */
    private final byte[] lookupTable = new byte[256 * 256];
    /**
     * Flat triples, one per rule: first category, second category (null for the "*" wildcard), and
     * output category.
     */
    private final String[] functionRules;

    private final Stage secondInput;

    public OverlayFilter(ConfigNode cfg, Map<String, Object> stages) throws ConfigException {
        super(cfg.getValue("name", "unnamed"), (Stage) stages.get(cfg.getValue("input", "_prev_")));

        this.secondInput = (Stage) stages.get(cfg.getValue("input2"));

        // Registering under label lets later stages find this one in the same map, as this
        // constructor finds its own inputs.
        stages.put(label, this);

        // Load overlay rules.
        ConfigNode[] functions = cfg.getSubNodes("function");
        this.functionRules = new String[3 * functions.length];

        for (int i = 0; i < functions.length; ++i) {
            ConfigNode c = functions[i];

            this.functionRules[3 * i] = nullIfWildcard(c.getValue("cat1", "*"));
            this.functionRules[3 * i + 1] = nullIfWildcard(c.getValue("cat2", "*"));
            this.functionRules[3 * i + 2] = c.getValue("catOut");
        }
    }

    private static String nullIfWildcard(String v) {
        if ("*".equals(v)) {
            return null;
        } else {
            return v;
        }
    }

    @Override
    public final ByteGrid evaluate(WorldRect tl, int w, int h, String aoi) throws EvaluationException {

        ByteGrid m0 = null;
        String r0 = null;
        try {
            m0 = this.next.evaluate(tl, w, h, aoi);
        } catch (EvaluationException ex) {
            // The failure label is kept so the missing grid can be replaced below; m0 stays null.
            r0 = ex.label;
        }

        ByteGrid m1 = null;
        String r1 = null;
        try {
            m1 = this.secondInput.evaluate(tl, w, h, aoi);
        } catch (EvaluationException ex) {
            r1 = ex.label;

            // A failed input is replaced by a grid labelled with its failure reason.
            if (m0 != null) {
                m1 = createQuickResult(w, h, r1);
            }
        }

        // A replacement for m0 is made only when m1 is a real result, since m1 is replaced only if
        // m0 succeeded.
        if (m0 == null && m1 != null) {
            m0 = createQuickResult(w, h, r0);
        }

        // Both inputs failed: each label is placed alone at index 0 of its list, so lookup slot 0
        // + 256 * 0 holds the combined label that is thrown.
        if (m0 == null && m1 == null) {

            ServerUtil l0 = new ServerUtil();
            l0.internString(r0);
            ServerUtil l1 = new ServerUtil();
            l1.internString(r1);
            ServerUtil result = new ServerUtil();
            this.buildLookup(l0, l1, result);

            String combinedLabel = result.strings[this.lookupTable[0] & 0xff];
            
            System.out.println("OverlayFilter " + this.label + " quick skipping: " + r0 + " + " + r1 + " -> " + combinedLabel);
            
            throw new EvaluationException(combinedLabel);
        }

        ByteGrid merged = new ByteGrid(w, h, null);

        // Filling merged.defaults here gives the output indices written below their labels.
        this.buildLookup(m0.defaults, m1.defaults, merged.defaults);

        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                // Grid values are label indices, masked to read the bytes as unsigned 0..255.
                merged.set(x, y, this.lookupTable[(m0.get(x, y) & 0xff)
                        + 256 * (m1.get(x, y) & 0xff)]);
            }
        }

        return merged;
    }

    private static ByteGrid createQuickResult(int w, int h, String failureReason) {

        ServerUtil l = new ServerUtil();
        l.internString(failureReason);
        ByteGrid m = new ByteGrid(w, h, l);

        return m;
    }

    /**
     * Copies each first-input label into result, points every slot of its column at that label,
     * then applies the rules in order, so later rules overwrite earlier ones. For example, cat1
     * "*" with cat2 "water" at index 2 of l1 fills slots 512..767 with the index of catOut.
     */
    private void buildLookup(ServerUtil l0, ServerUtil l1, ServerUtil result) {
        for (int i0 = 0; i0 < l0.stringIndexes.size(); ++i0) {
            // Default operation: keep the original value.
            result.internString(l0.strings[i0]);

            // v0 equals i0 because result starts from these same labels in the same order.
            byte v0 = (byte) i0;

            for (int i1 = 0; i1 < l1.stringIndexes.size(); ++i1) {
                this.lookupTable[i0 + 256 * i1] = v0;
            }
        }

        // Take rules one at a time.
        for (int i = 0; i < this.functionRules.length / 3; ++i) {
            final String cat0 = this.functionRules[3 * i];
            final String cat1 = this.functionRules[3 * i + 1];
            // Interning the output can add a new label to result; its index is cast to a byte, so
            // only the low eight bits are stored.
            final byte catOut = (byte) result.internString(this.functionRules[3 * i + 2]);

            if (cat0 == null && cat1 == null) {
                // Everything in lut becomes catOut.
                Arrays.fill(this.lookupTable, catOut);
            } else if (cat0 == null) {
                // Integer.MAX_VALUE is the not-found value of lookupString; such rules are skipped.
                int idx1 = l1.lookupString(cat1);
                // Only labels present in the inputs can match a rule; a rule naming an absent
                // label changes nothing.
                if (idx1 != Integer.MAX_VALUE) {
                    // Every entry whose second label matches becomes catOut.
                    Arrays.fill(this.lookupTable, 256 * idx1, 256 * idx1 + 256, catOut);
                }
            } else if (cat1 == null) {
                int idx0 = l0.lookupString(cat0);
                if (idx0 != Integer.MAX_VALUE) {
                    // Every entry whose first label matches becomes catOut.
                    for (int i1 = 0; i1 < 256; ++i1) {
                        this.lookupTable[idx0 + 256 * i1] = catOut;
                    }
                }
            } else {
                int idx0 = l0.lookupString(cat0);
                int idx1 = l1.lookupString(cat1);
                if (idx0 != Integer.MAX_VALUE && idx1 != Integer.MAX_VALUE) {
                    this.lookupTable[idx0 + 256 * idx1] = catOut;
                }
            }
        }
    }
}
