package prirotor.server.impl;

/**
 * Stand-in for the licence server that re-issues LEF licences. The licence server can't be had
 * here, so every fetch is refused.
 */
public final class LefFetcher {
	public static String fetch(String id, String version, String product, String application, boolean test) throws ApplicationException {
		// Always throws, so LicenseLoader.loadKey logs a warning and returns null for every
		// serial.
		throw new ApplicationException("The licence server refused the request for LEF " + id + ".");
	}
}
