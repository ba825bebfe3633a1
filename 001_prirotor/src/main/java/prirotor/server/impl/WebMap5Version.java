/*
 * Holds one shared Version constant, read through the static field.
 */
package prirotor.server.impl;

public final class WebMap5Version
{
    public final static Version version = new Version(6, 12, 0, "4831cac");
}
