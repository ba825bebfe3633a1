package prirotor.server.impl;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import prirotor.misc.CoordinateTransformer;

/**
 * A loaded raster image, drawn scaled into the display rectangle of the geo bounds it covers.
 */
public final class Tile {
    public final Image image;

    public Tile(Image image) {
        this.image = image;
    }

    /**
     * @param bounds the geo bounds the image covers
     * @param interpolationMode a RenderingHints.VALUE_INTERPOLATION_... value
     * @param observer told about the image's loading, may be null
     */
    public final void draw(Graphics g, CoordinateTransformer transformer, Bounds2D bounds, Object interpolationMode,
            Component observer) {
        final int[] upperLeft = new int[2];
        final int[] lowerRight = new int[2];
        // The display y axis points down, so the upper left corner is min x and max y.
        transformer.geo2display(new double[] { bounds.min.x, bounds.max.y }, upperLeft);
        transformer.geo2display(new double[] { bounds.max.x, bounds.min.y }, lowerRight);
        // Taking min and abs keeps the rectangle right whichever way the transformer's axes point.
        // For example, corners (10, 90) and (50, 20) give x 10, y 20, width 40 and height 70.
        final int x = Math.min(upperLeft[0], lowerRight[0]);
        final int y = Math.min(upperLeft[1], lowerRight[1]);
        final int width = Math.abs(lowerRight[0] - upperLeft[0]);
        final int height = Math.abs(lowerRight[1] - upperLeft[1]);
        // A plain Graphics cannot take the hint, so it draws with its own interpolation. A null
        // mode leaves the hint already set on g unchanged.
        if (g instanceof Graphics2D && interpolationMode != null) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationMode);
        }
        g.drawImage(image, x, y, width, height, observer);
    }
}
