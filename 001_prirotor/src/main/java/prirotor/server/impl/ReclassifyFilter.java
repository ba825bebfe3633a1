package prirotor.server.impl;

import java.util.Map;

import prirotor.misc.ConfigNode;

/**
 * Reclassifies the classes of a two-dimensional filter grid.
 * <p />
 * The reclassification is performed using a lookup table built from the
 * configured rules.
 *
 */
public final class ReclassifyFilter extends Stage {
    private final byte[] lookupTable = new byte[256];
    /**
     * Pairs of input and output class labels.
     */
    private final String[] reclassRules;
    /**
     * Default output to set reclassification to when none of the
     * reclassifications rules can be applied.
     */
    private String defaultOutput = "";

    /**
     * Creates a ReclassifyFilter from configuration.
     * <p />
     * <b>Configuration options</b>
     * <dl>
     * <dt>name (string)<dd>Name of the filter.
     * <dt>input (string)<dd>Name of filter to retrieve the values from, or "_prev_" (default).
     * <dt>defaultOut (string)<dd>Default output to set reclassification to when none of the reclassifications rules can be applied.
     * <dt>map (config)[0..n]<dd>Reclassification rule.
     * <dt>cat (string)<dd>Label to reclassify.
     * <dt>catOut (string)<dd>Label output when reclassify.
     * </dl>
     * @param config ConfigNode describing the filter.
     * @param filterMap Map from names to previously loaded
     *    Filters. Used for filterchaining by looking up the input filter
     *    in the filterMap.
     * @throws ConfigException Configuration error.
     * @see Stage
     */
    public ReclassifyFilter(ConfigNode config, Map<String,Object> filterMap) throws ConfigException {
        super(config.getValue("name", "unnamed"), (Stage)filterMap.get(config.getValue("input", "_prev_")));
        // Registering under label before the rules are read lets later filters in the same
        // configuration take this one as input.
        filterMap.put(label, this); // Register this filter so later filters can use it as input

        defaultOutput = config.getValue("defaultOut", "");

        ConfigNode[] mapArr = config.getSubNodes("map");
        // Rules are stored flat as input, output pairs: rule i is at 2*i and 2*i+1. The first rule
        // matching an input wins.
        reclassRules = new String[2*mapArr.length];
        for (int i=0;i<mapArr.length;i++) {
            ConfigNode cn = mapArr[i];
            reclassRules[2*i] = cn.getValue("cat");
            reclassRules[2*i+1] = cn.getValue("catOut");
        }
    }


   /**
    * Reclassifies the grid produced by the input filter.
    *
    * @exception EvaluationException Thrown with the output label when the
    *       input filter is quick skipped.
    */
    @Override
    public final ByteGrid evaluate(WorldRect environment, int width, int height, String targetLabel) throws EvaluationException {
        ByteGrid input;

        try {
            // Evaluate the input filter
            input = next.evaluate(environment, width, height, targetLabel);
        } catch (EvaluationException ex) {
            // Quick skip: the input filter gave a single label, so only
            // that label is reclassified.
            String inputLabel = ex.label;
            // Look up the output label
            String filterLabel = defaultOutput;
            for (int j=0;j<reclassRules.length/2;j++) {
                if (inputLabel.equals(reclassRules[2*j])) {
                    filterLabel = reclassRules[2*j+1];
                    break;
                }
            }

            // Quick skip-- return the answer
            System.out.println("ReclassifyFilter "+label+" quick skipping: "+ex.label+" -> "+filterLabel);
            throw new EvaluationException(filterLabel);
        }

        // Map each cell through the lookup table
        ByteGrid result = new ByteGrid(width, height, null);
        // The lookup table depends on both grids' label sets, so it is rebuilt on every
        // evaluation.
        buildLookup(input.defaults, result.defaults);
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                // Cell values index the 256-entry table, masked to read the byte as unsigned 0..255.
                result.set(x,y,
                           lookupTable[input.get(x,y) & 0xff]);
            }
        }
        return result;
    }


    private void buildLookup(ServerUtil mapIn, ServerUtil mapOut) {
      int defOut = mapOut.internString(defaultOutput);
      // Every input index not covered by a rule maps to the default output's index.
      for (int i=0; i<256; i++) lookupTable[i] = (byte)defOut;        
      for (int i=0;i<reclassRules.length/2;i++) {
          int val = mapIn.lookupString(reclassRules[2*i]);
          // lookupString returns Integer.MAX_VALUE for a label absent from the input, and such a rule
          // is skipped.
          if (val != Integer.MAX_VALUE) {
            int res = mapOut.internString(reclassRules[2*i+1]);
            lookupTable[val] = (byte)res;
          }
        }
    }

}
