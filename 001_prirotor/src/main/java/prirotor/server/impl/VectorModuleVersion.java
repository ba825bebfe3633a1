package prirotor.server.impl;

/**
 * This class provides details of the current version of the software.
 *
 */
public final class VectorModuleVersion
{
    /**
     * Set once when the class loads.
     */
    public static final Version VERSION;
    static
    {
        // The last argument is a fixed text identifier that is handed to Version.
        VERSION = new Version(2, 3,
          4, "4831cac");
    }
}
