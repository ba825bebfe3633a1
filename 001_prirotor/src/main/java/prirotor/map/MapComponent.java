package prirotor.map;

import java.awt.Component;

/**
 * The view that shows a map. Layers use it to ask for a repaint when data has arrived and to
 * measure text on its graphics. The server renders without one.
 */
public interface MapComponent {
    /** The map shown. */
    GeoMap getMap();

    /** The AWT component the map is painted on. */
    Component getComponent();

    /** Asks for a repaint within the given number of milliseconds. */
    void repaint(long time);
}
