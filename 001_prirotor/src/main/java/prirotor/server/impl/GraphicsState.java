package prirotor.server.impl;

import java.awt.Graphics;

/**
 * Saves the state of graphics settings during rendering, and restores it after drawing.
 * <p />
 * At this time, the only information in the GraphicsState object is specifying whether
 * antialiased text is in use or not, and it's this state which is saved and reset.
 * <p />
 * Typical usage:
 * <code>
 * GraphicsState gs = new GraphicsState(g, myDesiredAntialiasState);
 * ...
 * ... draw stuff 
 * ...
 * gs.restore();
 * </code>
 *
 */
public final class GraphicsState {
    private final Graphics graphics;
    private final boolean savedState;

    public GraphicsState(Graphics graphics, boolean antialias) {
        this.graphics = graphics;
        // The previous antialias state must be read before it is changed, or restore would put
        // back the new state.
        this.savedState = PlatformSpecifics.isAntialiased(graphics);
        // Set the desired antialiasing state
        PlatformSpecifics.setAntialias(graphics, antialias);
    }


   /**
    * Restores graphics settings to initial state.
    * <p />
    * Restores the relevant graphics settings to the state in effect when 
    * this object was constructed.
    */
    public final void restore() {
      // Can be called more than once; each call sets the state captured at construction.
      PlatformSpecifics.setAntialias(graphics, savedState);
    }


}
