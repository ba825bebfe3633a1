/*
 * Holds the server version as a constant made of three numbers and a tag.
 */
package prirotor.server.impl;

public final class WebMapVersion {

	/** WebMap server version. */
	public static final Version version = new Version(2, 4, 9, "4831cac");

}
