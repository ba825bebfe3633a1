/*
 * Downsamples a classified byte grid by majority vote: each output cell takes the class with the
 * largest weighted count in its square block of the input. The stage asks its input for a grid
 * resampleFactor times wider and taller. It then calls KernelFilter.applyWeights with the
 * configured weights and the per-class weight table before voting.
 */
package prirotor.server.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import prirotor.misc.ConfigNode;

public final class MajorityResampler extends Stage{

	private final int resampleFactor;
	/**
	 * One vote weight per unsigned byte class value 0 to 255, each starting at 1 before
	 * KernelFilter.applyWeights runs.
	 */
	private final float classWeights[] = new float[256];
	
	private HashMap<String, Float> weightSettings;

	private MajorityResampler(String label, Stage input, int resampleFactor, HashMap<String, Float> weightSettings) {

		super(label, input);
		this.resampleFactor = resampleFactor;
		this.weightSettings = weightSettings;
		Arrays.fill(classWeights, 1);
	}
	
	/**
	 * Config defaults are name "unnamed", input "_prev_" and resampleFactor 2; the new stage is
	 * stored in previous under its label so later stages can name it as input.
	 */
	public MajorityResampler(ConfigNode node, Map<String, Object> previous)
			throws ConfigException {
		
		this(
				node.getValue("name", "unnamed"),
				(Stage)previous.get(node.getValue("input", "_prev_")),
				node.getValue("resampleFactor", 2),
				KernelFilter.parseWeights(node.getSubNode("weights")));

		previous.put(label, this);
	}
	
	@Override
	public final ByteGrid evaluate(WorldRect location, int width,
			int height, String param) throws EvaluationException {

		ByteGrid big = next.evaluate(location, width * resampleFactor,
				height * resampleFactor, param);
		
		KernelFilter.applyWeights(big, weightSettings, classWeights);
		
		// Integer division drops any partial block at the right and bottom edges.
		ByteGrid small = new ByteGrid(big.width / resampleFactor, big.height
				/ resampleFactor, big.defaults);
		
		float voteCount[] = new float[256];

		// (x, y) in the small grid
		for (int y = 0; y < small.height; ++y) {

			for (int x = 0; x < small.width; ++x) {

				byte maxClass = 0;
				float maxClassVotes = 0;

				final int bigX = x * resampleFactor;
				final int bigY = y * resampleFactor;

				// Counts restart for every output cell.
				Arrays.fill(voteCount, 0);
				
				// tally votes
				// (rx, ry) in the corresponding high-res subgrid
				for (int ry = 0; ry < resampleFactor; ++ry) {

					for (int rx = 0; rx < resampleFactor; ++rx) {

						// The & 0xFF turns the signed byte into an index from 0 to 255.
						final int key = big.get(bigX + rx, bigY + ry) & 0xFF;
						voteCount[key] += classWeights[key];

						// The strict comparison keeps the first class to reach the top count.
						// Example with factor 2 and weights of 1: the block 3, 5, 5, 3 gives 3 one
						// vote, 5 one vote (no change), 5 two votes (new maximum), 3 two votes (no
						// change), so the cell becomes 5. If no class in the block gets a positive
						// total, the cell stays 0.
						if (voteCount[key] > maxClassVotes) {

							maxClass = (byte) key;
							maxClassVotes = voteCount[key];
						}
					}
				}

				small.set(x, y, maxClass);
			}
		}
		
		return small;
	}
}
