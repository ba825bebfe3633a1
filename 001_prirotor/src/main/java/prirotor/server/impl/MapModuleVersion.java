/*
 * Holds the map module's version as a constant Version built from three numbers and a string.
 */
package prirotor.server.impl;

public final class MapModuleVersion
{
	public static final Version VERSION = 
			new Version (2, 4, 4, "4831cac");
}
