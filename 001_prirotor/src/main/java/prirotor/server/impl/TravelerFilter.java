/*
 * Spreads one category over neighbouring cells of a category grid. evaluate reads the input tile
 * widened by distance cells on each side, runs a breadth-first search from every cell of the
 * travelling category into side neighbours whose category is open, then crops back to the
 * requested size. A cell reached in at most distance steps takes the travelling category, and
 * every other cell keeps its input value.
 */
package prirotor.server.impl;

import java.util.Arrays;
import java.util.Map;

import prirotor.misc.ConfigNode;

/**
 * Lets one category travel from its cells into the neighbouring cells, side by side, up to a
 * number of cells, over the categories it may pass (all when none are given). The input is read
 * with a margin of that many cells, so that the tiles fit together.
 */
public final class TravelerFilter extends Stage {
	private final String traveler;
	private final String[] through;
	private final int distance;

	public TravelerFilter(ConfigNode config, Map<String, Object> stages) throws ConfigException {
		super(config.getValue("name", "unnamed"), (Stage) stages.get(config.getValue("input", "_prev_")));
		traveler = config.getValue("category");
		through = config.getValue("through", (String[]) null);
		distance = config.getValue("distance", 1);
		stages.put(label, this);
	}

	@Override
	public final ByteGrid evaluate(WorldRect area, int width, int height, String tileName) throws EvaluationException {
		int pad = distance;
		// The margin in world units is the pad's share of the tile; for an area 100 units wide at
		// 50 cells and distance 2, amountX is 4, so the input is 54 cells wide at the same cell
		// size.
		double amountX = area.width * ((double) pad / width);
		double amountY = area.height * ((double) pad / height);
		ByteGrid source = next.evaluate(new WorldRect(area.x - amountX, area.y - amountY,
				area.x + area.width + amountX, area.y + area.height + amountY), width + 2 * pad, height + 2 * pad, tileName);

		int sw = source.width;
		int sh = source.height;
		int[] steps = new int[sw * sh];
		Arrays.fill(steps, -1);
		int from = source.defaults.lookupString(traveler);
		// An unknown traveler category gives Integer.MAX_VALUE; then nothing moves and the result
		// is the cropped input.
		if (from != Integer.MAX_VALUE) {
			boolean[] open = new boolean[256];
			if (through == null) {
				Arrays.fill(open, true);
			} else {
				for (String category : through) {
					int index = source.defaults.lookupString(category);
					if (index != Integer.MAX_VALUE) {
						open[index] = true;
					}
				}
			}
			int[] queue = new int[sw * sh];
			int tail = 0;
			// Every starting cell is queued at step 0 before any spreading, so the queue stays
			// ordered by step count.
			for (int i = 0; i < steps.length; i++) {
				if ((source.get(i % sw, i / sw) & 0xff) == from) {
					steps[i] = 0;
					queue[tail++] = i;
				}
			}
			for (int head = 0; head < tail; head++) {
				int c = queue[head];
				// A cell at the limit spreads no further, so no step exceeds distance.
				if (steps[c] >= distance) {
					continue;
				}
				int cx = c % sw;
				int cy = c / sw;
				for (int[] n : new int[][] { { cx + 1, cy }, { cx - 1, cy }, { cx, cy + 1 }, { cx, cy - 1 } }) {
					if (n[0] >= 0 && n[1] >= 0 && n[0] < sw && n[1] < sh && steps[n[1] * sw + n[0]] < 0
							&& open[source.get(n[0], n[1]) & 0xff]) {
						steps[n[1] * sw + n[0]] = steps[c] + 1;
						queue[tail++] = n[1] * sw + n[0];
					}
				}
			}
		}

		ByteGrid result = new ByteGrid(width, height, source.defaults);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Shifting by pad on both axes skips the margin; starting cells count as reached.
				int i = (y + pad) * sw + x + pad;
				result.set(x, y, steps[i] >= 0 ? (byte) from : source.get(x + pad, y + pad));
			}
		}
		return result;
	}
}
