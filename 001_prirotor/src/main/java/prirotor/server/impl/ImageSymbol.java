package prirotor.server.impl;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * An image used as a map symbol or fill pattern, together with the text it was configured with.
 */
public final class ImageSymbol {
    /**
     * A single loader is shared by every symbol.
     */
    private static final ImageLoader loader = new AsynchronousImageLoader();

    private final String spec;

    /** The image; the icon waits until the image is fully loaded. */
    public final ImageIcon image;

    /**
     * Loads the symbol from a file path or URL.
     *
     * @param spec the configured value
     * @param path absolute path or URL of the image
     */
    public ImageSymbol(String spec, String path) {
        // The image is only started loading here; the icon does the waiting for it.
        this(spec, loader.loadImage(Url.parse(path)));
    }

    public ImageSymbol(String spec, Image image) {
        this.spec = spec;
        this.image = new ImageIcon(image);
    }

    /** Draws the image centred on the given point. */
    public final void draw(Graphics g, int x, int y) {
        int w = image.getIconWidth();
        int h = image.getIconHeight();
        // An image that failed to load has no size and is not drawn.
        if (w <= 0 || h <= 0) return;
        // Integer halves: a 15 x 15 image centred on (100, 100) is drawn from (93, 93).
        g.drawImage(image.getImage(), x - w / 2, y - h / 2, null);
    }

    @Override
    public final String toString() {
        // Gives back the configured text, not the path of the image.
        return spec;
    }
}
