/*
 * A load job whose callback asks the map component to repaint(10), doing nothing when the
 * component is unset.
 */
package prirotor.server.impl;

import prirotor.LoadJob;
import prirotor.map.MapComponent;

/**
 * Tells the map component to repaint.
 */
public final class RepaintJob extends LoadJob {

    MapComponent component;

    public final void callback() {
        if (component != null) {
            component.repaint(10);
        }
    }
}
