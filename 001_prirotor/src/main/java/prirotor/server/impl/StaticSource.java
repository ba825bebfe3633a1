package prirotor.server.impl;

import java.util.Map;

import prirotor.misc.ConfigNode;

/**
 * A source that gives the same category everywhere, for example as the second input of an
 * OverlayFilter.
 */
public final class StaticSource extends Stage {
	private final String category;

	public StaticSource(ConfigNode config, Map<String, Object> stages) throws ConfigException {
		super(config.getValue("name", "unnamed"), null);
		category = config.getValue("category");
		// The stage registers itself under its label, so later stages can name it as an input.
		stages.put(label, this);
	}

	@Override
	public final ByteGrid evaluate(WorldRect area, int width, int height, String tileName) throws EvaluationException {
		ByteGrid grid = new ByteGrid(width, height, null);
		// Every cell gets the same interned code of the category, cast to a byte.
		grid.fill((byte) grid.defaults.internString(category));
		return grid;
	}
}
