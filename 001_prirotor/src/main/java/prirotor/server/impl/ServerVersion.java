/*
 * Holds the single static Version constant for the server.
 */
package prirotor.server.impl;

public final class ServerVersion {
	static final Version version = new Version(4, 15, 0, "4831cac");
}
