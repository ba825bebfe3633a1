package prirotor.server.impl;

/**
 * Settings of the device a map is rendered for.
 */
public final class MapSettings {
    /**
     * Size of a display pixel in metres, used to turn the view into a map scale. The default is
     * the standard rendering pixel of 0.28 mm.
     */
    public double pixelSize = 0.00028;
}
