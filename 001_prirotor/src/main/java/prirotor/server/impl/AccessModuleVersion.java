/*
 * Holds the access module's version as one shared Version constant.
 */
package prirotor.server.impl;

public final class AccessModuleVersion {
	public final static Version VERSION = new Version(1, 1, 0, "4831cac");
}
