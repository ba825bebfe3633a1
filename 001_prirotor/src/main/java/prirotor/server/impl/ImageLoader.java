package prirotor.server.impl;

import java.awt.Image;

/**
 * Loads images for map symbols.
 */
public interface ImageLoader {
    /** Starts loading the image at the given location and returns it. */
    Image loadImage(Url imageLocation);
}
