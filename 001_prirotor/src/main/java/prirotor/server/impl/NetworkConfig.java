package prirotor.server.impl;

/**
 * What a route search is made on: a routing scheme's level (profileIndex) and how its coordinates
 * turn into distances.
 */
public final class NetworkConfig {
	final RoutingScheme scheme;
	/** The index of the routing level searched. */
	final int profileIndex;
	/** Factors from route units to the data's coordinates. */
	final double xScale;
	final double yScale;
	/** 1 when the coordinates are degrees, 0 when they are metres. */
	final int coordType;

	public NetworkConfig(final RoutingScheme scheme, final int profileIndex) {
		// The level's scales and coordinate type are read once here; the values stay as they were
		// at construction.
		final RoutingLevel level = scheme.getLevel(profileIndex);
		this.scheme = scheme;
		this.profileIndex = profileIndex;
		this.xScale = level.xScale;
		this.yScale = level.yScale;
		this.coordType = level.coordType;
	}
}
