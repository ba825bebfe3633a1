package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;

/**
 * Applies 2 dimensional filters to a source image. When this stage filter generates a grid:
 * <ol>
 *     <li>Initially a handle to an upstream grid is obtained.</li>
 *     <li>If {@link #categoryWeights} is enabled the weight of each value in the upstream image is looked up</li>
 *     <li>Each pixel in the final image gets the value with the highest weighted kernel sum over the nearby pixels
 *     of the upstream image.</li>
 * </ol>
 *
 * <h3>Trigger Dependent Compute</h3>
 * Using a trigger kernel makes it possible to filter selectively on pixels. When a non-null trigger kernel is
 * defined then each pixel is offered to the trigger kernel. The result of
 * that is a value. If that value is in the range of <code>triggerMin</code> to <code>triggerMax</code>(inclusive)
 * then the result grid gets the majority pixel for the orignal image in that same location. Otherwise it gets the
 * pixel as it was given in the original grid.
 */
public final class KernelFilter extends Stage {

	/**
	 * The values in the kernel, contains the contributions based on relative postion
	 */
	private final float[] kernel;

    /**
     * Square size of the kernel, size x size.
     */
    private final int size;

    /**
     * Optional second kernel that decides per pixel whether the main kernel is applied at all;
     * null when no triggerType is configured.
     */
    private final float[] triggerKernel;

    /**
     * Side length of the trigger kernel, 0 when there is none.
     */
    private final int triggerSize;

    /**
     * Lower bound of the accepted trigger sum, inclusive; defaults to the whole int range so any
     * sum triggers.
     */
    private float triggerMin = -2147483647;

    private float triggerMax = 2147483647;

    /**
     * If present gives a weight to each category of the source grid.
     */
    private HashMap<String, Float> categoryWeights;

    /**
     * When processing the weights applied to each possible source value. This array provides constant time lookup of that
     */
    private float[] weights = new float[256];

    /**
     * Creates a new instance
     * @param config
     *      a config tree, needs kernel type or kernel rows, optionally a list of weights, input region
     */
	public KernelFilter(ConfigNode config, Map<String, Object> pipelines) throws ConfigException {
        super(
            config.getValue("name", "unnamed"),
            (Stage) pipelines.get(config.getValue("input", "_prev_"))
        );

        final String kernelType = config.getValue("type", (String) null);
        if (kernelType != null) {
            kernel = parseKernel(kernelType);
        } else {
            ConfigNode k = config.getSubNode("kernel");

            ConfigNode[] rows = k.getSubNodes("row");
            if (rows.length == 0) {
                throw new ConfigException("No rows in kernel");
            }
            // A custom kernel has as many columns as rows, so rows.length squared cells are filled
            // row by row.
            float[] tempKernel = kernel = new float[rows.length * rows.length];
            int kPos = 0;
            for (ConfigNode row : rows) {

                String contents = row.getContents();

                // Values are separated by one or more spaces; a leading space would give an empty
                // first value and a parse failure.
                String[] vals = contents.split(" +");
                if (vals.length != rows.length) {
                    throw new ConfigException("Invalid length of row");
                }
                for (String val : vals) {
                    tempKernel[kPos++] = Float.parseFloat(val);
                }
            }
        }
		
		// Row parsing forces a square kernel, so the square root is exact; e.g. 9 values gives
		// size 3.
		size = (int) Math.sqrt(kernel.length);

        categoryWeights = parseWeights(config);

        // Registers this stage under its label so later stages can name it as input.
        pipelines.put(label, this);

        // everything requested with all weights on
        Arrays.fill(weights, 1.0f);

        // A missing triggerType gives a null trigger kernel, which switches off trigger processing
        // in evaluate.
        triggerKernel = parseKernel(config.getValue("triggerType", (String) null));
        triggerSize = triggerKernel == null ? 0 : (int) Math.sqrt(triggerKernel.length);

        triggerMin = config.getValue("triggerMin", triggerMin);
        triggerMax = config.getValue("triggerMax", triggerMax);
    }

    /**
     * Reads the optional category weights from the config, null when there are none
     */
    static HashMap<String, Float> parseWeights(ConfigNode config) throws ConfigException {

        if (config == null) {
            return null;
        }

        ConfigNode[] weightNodes = config.getSubNodes("weight");

        if (weightNodes.length == 0) {
            return null;
        } else {

            HashMap<String, Float> w = new HashMap<String, Float>();
            for (ConfigNode node : weightNodes) {
                w.put(node.getValue("category"), node.getValue("value", 1f));
            }

            return w;
        }
    }

    private static float[] parseKernel(String spec) throws ConfigException {
        if (spec == null) {
            return null;
        }

        final float[] kernel;


        final String[] parts = spec.split("/");
        if (parts.length == 0) {
            throw new ConfigException("Invalid type");
        }

        if (parts[0].equalsIgnoreCase("square")) {
            // Each value after the type is one ring; n rings give a side of 2n-1, e.g.
            // "square/1/2/3" gives 5x5 with the outer ring 1 and the center 3.
            kernel = new float[(2 * (parts.length - 1) - 1) * (2 * (parts.length - 1) - 1)];
            float[] ringValues = new float[parts.length - 1];
            for (int i = 0; i < ringValues.length; i++) {
                ringValues[i] = Float.parseFloat(parts[i + 1]);
            }

            int size = 2 * (parts.length - 1) - 1;
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    // The ring index is the distance to the nearest edge, so ringValues[0] is the
                    // border.
                    int r = Math.min(col, Math.min(row, Math.min(size - 1 - col, size - 1 - row)));
                    kernel[row * size + col] = ringValues[r];
                }
            }

        } else if (parts[0].equalsIgnoreCase("circular")) {
            kernel = new float[(2 * (parts.length - 1) - 1) * (2 * (parts.length - 1) - 1)];
            float[] ringValues = new float[parts.length - 1];
            for (int i = 0; i < ringValues.length; i++) {
                ringValues[i] = Float.parseFloat(parts[i + 1]);
            }

            int size = 2 * (parts.length - 1) - 1;
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    double distance = distance(col, row, size);
                    // Distance is scaled by sqrt(2) and the value blends linearly between the two
                    // rings around it; ringValues are read from the center outward.
                    int ceil = (int) Math.ceil(distance / Math.sqrt(2));
                    int floor = (int) Math.floor(distance / Math.sqrt(2));
                    if (ceil == floor) {
                        kernel[row * size + col] = ringValues[ringValues.length - 1 - floor];
                    } else {
                        float percentage = (float) (distance / Math.sqrt(2) - floor);
                        kernel[row * size + col] = percentage * ringValues[ringValues.length - 1 - ceil] + (1 - percentage) * ringValues[ringValues.length - 1 - floor];
                    }
                }
            }

        } else if (parts[0].equalsIgnoreCase("closest")) {
            // Exactly one argument, the radius, is accepted.
            if (parts.length != 2) {
                throw new ConfigException("Invalid number of arguments to extend kernel, expected 1, found " + (parts.length - 1));
            }

            int radius = Integer.parseInt(parts[1]);

            int size = radius * 2 + 1;

            ArrayList<Neighbor> neighbors = new ArrayList<Neighbor>();
            kernel = new float[size * size];
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    double distance = distance(col, row, size);
                    // little slop to get points that should be exactly along an axis exactly
                    if (distance > radius + 0.00001) {
                        // 0 for cells outside of the radius
                        kernel[row * size + col] = 0;
                    } else {
                        neighbors.add(new Neighbor(col, row, distance));
                    }
                }
            }

            // Sorted farthest first so that the loop below assigns values from the outside in.
            Collections.sort(neighbors);

            // values are taken from the outermost ring in; each closer ring gets a bit more than the sum of all
            // values so far, so closer cells always win
            float sum = 0.0001f;
            float lastVal = 0.0001f;
            // the sorted list means that distance only decreases, the last value set is the center element
            double lastDistance = 10000000000.0;
            for (Neighbor n : neighbors) {
                // Cells at the same distance share one value; each nearer ring gets slightly more
                // than everything assigned before it, so one nearer cell outweighs all farther
                // ones.
                if (n.distance < lastDistance) {
                    lastVal = sum * 1.0001f;
                    lastDistance = n.distance;
                }
                kernel[n.y * size + n.x] = lastVal;
                sum += lastVal;
            }

            logger.trace("Center value in closest kernel is " + lastVal);

        } else if (parts[0].equalsIgnoreCase("allsame")) {
            if (parts.length != 3) {
                throw new ConfigException("Invalid type, " + spec);
            }
            // "allsame/n/v" gives an n x n kernel filled with v.
            int sizex = Integer.parseInt(parts[1]);
            kernel = new float[sizex * sizex];
            float fillval = Float.parseFloat(parts[2]);
            Arrays.fill(kernel, fillval);

        } else if (parts[0].equalsIgnoreCase("custom")) {
            throw new ConfigException("Invalid type, " + spec);
        } else if (parts[0].equalsIgnoreCase("disabled")) {
            return null;
        } else {
            throw new ConfigException("Invalid kernel type: " + spec);
        }

        return kernel;
    }

    /*
        The distance from a point to the center ( (size-1)/2, (size-1)/2), size is the length of one side
     */
    private static double distance(int x, int y, int size) {
        // Assumes an odd size so the center is a whole cell; for size 5 the center is (2, 2).
        int half = (size - 1) / 2;
        int dx = x - half;
        int dy = y - half;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Neighbors are sorted by distance from a point, farthest first
     */
    static final class Neighbor implements Comparable {

        final double distance;

        final int x;

        final int y;

        public Neighbor(int x, int y, double distance) {
            this.x = x;
            this.y = y;
            this.distance = distance;
        }

        @Override
        public final int compareTo(Object o) {
            // signum is 1 if we have a smaller distance
        	return (int) Math.signum(((Neighbor)o).distance - distance);
        }
    }

    /**
     * Looks up the weight of each of the 256 possible source values by its category, 1 where no weight is given
     * @param source
     *      source grid, contents unchanged
     */
    static void applyWeights(ByteGrid source, HashMap<String, Float> weights, float[] result) {
        if (weights == null) {
            return;
        }

        // All 256 byte values are looked up; values without a category string or without a
        // configured weight get 1.
        for (int i = 0; i < 256; i++) {
            String s = source.defaults.strings[i];
            Float weight = (s == null) ? null : weights.get(s);

            result[i] = (weight == null) ? 1f : weight;
        }
    }

    private byte findMaxIndex(ByteGrid source, int cx, int cy, float[] sums, int stringIndexes) {

        // Only sums for indexes below stringIndexes are reset, so source values are expected to
        // stay under that count.
        Arrays.fill(sums, 0, stringIndexes, 0.0f);
        int left = cx - size / 2;
        int right = left + size;
        int bottom = cy - size / 2;
        int top = bottom + size;
        // Ties keep the first value that reached the maximum in scan order, starting from the
        // top-left of the window.
        float max = -999999.0f;
        byte maxIndex = 0;
        for (int y = bottom; y < top; y++) {
            for (int x = left; x < right; x++) {
                // Masked to treat the byte as unsigned 0..255 for the array lookups.
                int index = source.get(x, y) & 0xFF;
                sums[index] += weights[index] * kernel[(y - cy + size / 2) * size + (x - cx + size / 2)];
                if (sums[index] > max) {
                    max = sums[index];
                    maxIndex = (byte) index;
                }
            }
        }
        return maxIndex;
    }

    private static final Logger logger = Logger.getLogger("com.mivalor.areafiltering.KernelFilter");

	@Override
	public final ByteGrid evaluate(WorldRect area, int width, int height, String uri) throws EvaluationException {

        /*
             Amount of padding needed, in cells
        */
        int pad = size / 2;

        /*
            Amount of margin we'll need to get, keeping the cell aspect, in coordinate space.
        */
        double amountX = area.width * ((double)pad / width);
        // The margin is converted from cells to coordinates so the padded request keeps the same
        // cell size; e.g. pad 2 on a width of 100 adds 2% of the area width on each side.
        double amountY = area.height * ((double)pad / height);

        // create a source grid that includes enough margin for the result grid's edges to be computed
        ByteGrid source = next.evaluate(new WorldRect(
                area.x - amountX,
                area.y - amountY,
                area.x + area.width + amountX,
                area.y + area.height + amountY),
            width + 2 * pad,
            height + 2 * pad,
            uri
        );

        long started = System.currentTimeMillis();

        applyWeights(source, categoryWeights, weights);

        final ByteGrid result;
        final int rWidth = source.width - 2 * pad;
        final int rHeight = source.height - 2 * pad;

        // A grid too small to hold the padding produces an empty result instead of negative sizes.
        if (rWidth > 0 && rHeight > 0) {
            result = new ByteGrid(rWidth, rHeight, source.defaults);
        } else {
            return new ByteGrid(0, 0, source.defaults);
        }

        // Indexed by unsigned byte values, so at least 256 entries are needed.
        float[] sums = new float[257];

        // only the sums of the categories present in the data need clearing
        int stringIndexes = source.defaults.stringIndexes.size();

        /*
            there's no requirement to use trigger processing. None means don't use a trigger based kernel
         */
        if (triggerKernel == null) {
            // Only the inner cells have a full kernel window, so each result cell (x, y) comes
            // from source cell (x+pad, y+pad).
            for (int cy = pad; cy < source.height - pad; cy++) {
                for (int cx = pad; cx < source.width - pad; cx++) {
                    result.set(cx - pad, cy - pad, findMaxIndex(source, cx, cy, sums, stringIndexes));
                }
            }

        } else {
            // mark in the pixels that we care about. This is used when processing the trigger kernel
            float[] desiredPixels = new float[256];
            Arrays.fill(desiredPixels, 0);

            for (int cy = pad; cy < source.height - pad; cy++) {
                for (int cx = pad; cx < source.width - pad; cx++) {

                    int pixel = source.get(cx, cy) & 0xff;
                    // Marks the center pixel's value so the trigger sum counts only neighbors with
                    // that same value.
                    desiredPixels[pixel] = 1;

                    // The trigger window is clipped at the source edges, unlike the main kernel
                    // window.
                    final int left = Math.max(0, cx - triggerSize / 2);
                    final int right = Math.min(source.width, cx - triggerSize / 2 + triggerSize);
                    final int bottom = Math.max(0, cy - triggerSize / 2);
                    final int top = Math.min(source.height, cy - triggerSize / 2 + triggerSize);
                    float triggerSum = 0;
                    for (int y = bottom; y < top; y++) {
                        for (int x = left; x < right; x++) {
                            int index = source.get(x, y) & 0xff;
                            triggerSum += desiredPixels[index] * triggerKernel[(y - cy + triggerSize / 2) * triggerSize + (x - cx + triggerSize / 2)];
                        }
                    }
                    // Cleared again so the next pixel starts with no value marked.
                    desiredPixels[pixel] = 0;

                    boolean triggered = triggerSum >= triggerMin && triggerSum <= triggerMax;

                    if (triggered) {
                        result.set(cx - pad, cy - pad, findMaxIndex(source, cx, cy, sums, stringIndexes));
                    } else {
                        // Untriggered pixels keep their source value.
                        result.set(cx - pad, cy - pad, source.get(cx, cy));
                    }
                }
            }
        }

        logger.trace("KernelFilter " + label + ", " + (System.currentTimeMillis() - started) + "ms");

        return result;
    }
}
