package prirotor.server.impl;

/**
 * Holds only the route module's version as a static constant.
 */
public final class RouteConstants {
	/**
	 * The version of the route module; the last argument is a source revision id.
	 */
	public final static Version VERSION = new Version(1, 3, 0, "4831cac");
}
