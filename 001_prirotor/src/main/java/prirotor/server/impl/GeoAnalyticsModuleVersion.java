package prirotor.server.impl;

/** Version of this module.
 */
public final class GeoAnalyticsModuleVersion {
    /** Version of this module. */
    public static final Version version = new Version(1, 13, 0, "4831cac");
}
