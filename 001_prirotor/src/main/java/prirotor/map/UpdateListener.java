package prirotor.map;

import java.awt.Graphics;

/**
 * A listener for reacting to updates of the map (invocation of the draw()
 * method of MapLayer). Can be useful when animating and the map has to
 * react to changed parameters during redraw (like an animation tick).
 */
public interface UpdateListener {
    /**
     * Called when a new map update is about to start.
     * @param g the graphics (also available on 'beforeBufferSwitch')
     * @param updateCount a number incremented after each call to beforeBufferSwitch
     * @param previewCount a number incremented each time a preview image is made.
     */
    void beforeUpdate(Graphics g, int updateCount, int previewCount);

    /**
     * Called when a new map update will switch map buffers.
     * For automatic image layers this is called after the images have
     * been merged.
     * @param g the graphics (also available on 'beforeBufferSwitch')
     * @param updateCount a number incremented after each call to beforeBufferSwitch
     * @param previewCount a number incremented each time a preview image is made.
     */
    void beforeBufferSwitch(Graphics g, int updateCount, int previewCount);

    /**
     * Called after buffers have been switched.
     * @param g the graphics (also available on 'beforeBufferSwitch')
     * @param updateCount a number incremented after each call to beforeBufferSwitch
     * @param previewCount a number incremented each time a preview image is made.
     */
    void afterBufferSwitch(Graphics g, int updateCount, int previewCount);

    /**
     * Called when an exception occurs during draw.
     */
    void exceptionDuringUpdate(Throwable exception);
}
