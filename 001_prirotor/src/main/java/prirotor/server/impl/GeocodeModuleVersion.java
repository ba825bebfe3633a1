package prirotor.server.impl;

/**
 * Exposes the module's version as a single shared static constant.
 */
public final class GeocodeModuleVersion {
    
    public static final Version info = new Version(2, 5, 7, "4831cac");
    
}
