package prirotor.server.impl;

/**
 * A border that the Vectorizer traced between two categories of a tile, from node to node: the
 * category on its left (value) and on its right (info) as indexes of the tile's category table,
 * Integer.MIN_VALUE for the outside of the tile, with the traced cell border and the simplified
 * line.
 */
public final class Polyline {
	private final double[][] traced;
	/**
	 * Not final: it is set within the package after construction.
	 */
	double[][] simplified;
	private final int valueIndex;
	private final int infoIndex;

	Polyline(double[][] traced, int valueIndex, int infoIndex) {
		this.traced = traced;
		// At first the simplified line is the traced arrays themselves, not a copy, so both
		// getters return the same arrays.
		this.simplified = traced;
		this.valueIndex = valueIndex;
		this.infoIndex = infoIndex;
	}

	/**
	 * The x values and the y values of the points, of the simplified line or of the cell border as
	 * traced.
	 */
	public final double[][] getCoordinates(boolean simplified) {
		return simplified ? this.simplified : traced;
	}

	public final int getValueIndex() {
		return valueIndex;
	}

	public final int getInfoIndex() {
		return infoIndex;
	}
}
