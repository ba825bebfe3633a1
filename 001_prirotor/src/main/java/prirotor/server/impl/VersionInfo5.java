package prirotor.server.impl;

/**
 * Build version of this module.
 */
public final class VersionInfo5
{
	public static final Version VERSION = 
			new Version (2, 4, 4, "4831cac");
}
