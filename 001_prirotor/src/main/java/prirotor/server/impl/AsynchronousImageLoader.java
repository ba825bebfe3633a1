package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

/**
 * This class defines an image loader that loads the images asynchronously and
 * registers for notifications.
 *
 */
public final class AsynchronousImageLoader implements ImageLoader {
    private static final Logger logger = Logger.get("prirotor.map.internal.AsynchronousImageLoader");

    /**
     * Starts loading the image from the specified location and registers an
     * observer that logs load failures.
     * @param imageLocation Address to load the image from.
     * @return The image being loaded.
     */
  @Override
  public final Image loadImage(Url imageLocation) {
          Image image;
          URL url = ViewUtils.toURL(imageLocation);
          image = Toolkit.getDefaultToolkit().getImage(url);
          ImageLoadObserver observer = new ImageLoadObserver(url);
          // Asking for the width starts the asynchronous load and registers the observer; the
          // width returned is not used.
          image.getWidth(observer);
          return image;
  }

    /**
     * Observes the loading of an image, logs an error if loading fails and
     * stops observing once the whole image is loaded.
     */
    static final class ImageLoadObserver implements ImageObserver {
        private final URL url;

        public ImageLoadObserver(URL url) {
            this.url = url;
        }

        /**
         * Handles updates from the image producer.
         *
         * @param img       The image being observed.
         * @param infoflags The bitmask of the available information.
         * @param x         The x coordinate.
         * @param y         The y coordinate.
         * @param width     The image width.
         * @param height    The image height.
         * @return          false once the whole image is loaded, otherwise true.
         */
        public final boolean imageUpdate(java.awt.Image img, int infoflags, int x, int y, int width, int height) {
            // Errors are logged but the observer keeps returning true, so it is still notified
            // afterwards unless ALLBITS arrives.
            if ((infoflags & java.awt.image.ImageObserver.ERROR) > 0) {
                logger.error("Failed to load image: " + url);
            }
            if ((infoflags & java.awt.image.ImageObserver.ALLBITS) != 0) {
                return false;
            }
            // The image is not completely loaded yet.
            return true;
        }

    }

}
