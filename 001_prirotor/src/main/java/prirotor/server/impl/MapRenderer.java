/*
 * Renders the layers of a GeoMap into an off-screen image. render() gets an image of the map's
 * size, fills it with the background colour, gives each layer a transformer built from the map and
 * that layer's offset and CRS, prepares every layer, and then draws them in index order.
 * allLayersReady() does the same transformer setup but refreshes each layer instead of preparing
 * it, and reports whether any layer is still loading or incomplete.
 */
package prirotor.server.impl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import prirotor.map.GeoMap;
import prirotor.map.Layer;
import prirotor.misc.CoordinateTransformer;

/**
 * MapRenderer knows ordered set of layers and can render them all into an BufferedImage.
 *
 */
public final class MapRenderer {
    public final GeoMap map;
    private BufferedImage image;
    /**
     * When non-null, this colour replaces the map's own background in render().
     */
    public Color background = null;

    public MapRenderer(GeoMap map) {
        this.map = map;
    }

    public MapRenderer() {
        this(new GeoMap());
    }

    /**
     * Renders the map. All layers are painted into the BufferedImage.
     */
    public final BufferedImage render() throws Exception {
        map.getScale();

        int width = map.getWidth();
        int height = map.getHeight();
        Color background = this.background != null ? this.background : map.getBackground();

        // render() sets image to null before returning, so each call finds it null here and
        // allocates a new image.
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            // Any alpha below 255 needs an ARGB image to keep the transparency; an opaque
            // background gets a plain RGB image.
            if (background.getAlpha() != 255) {
                this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            } else {
                this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            }
        }

        Graphics graphics = image.getGraphics();
        graphics.setColor(background);
        graphics.fillRect(0, 0, map.getWidth(), map.getHeight());
        int numLayers = map.getLayerCount();

        // Every layer is prepared before any is drawn.
        for (int i = 0; i < numLayers; i++) {
            Layer layer = map.getLayer(i);
            layer.buffered = true;
            layer.mapTransformer = map.createTransformer(layer.getTransformer(),
                    layer.getOffset()[0],
                    layer.getOffset()[1],
                    layer.getCrs());
            layer.prepare(false, false, null);
        }

        for (int i = 0; i < numLayers; ++i) {
            Layer layer = map.getLayer(i);
            layer.draw(graphics);
        }

        // The caller takes the image, and the field is cleared so a later render cannot paint over
        // it.
        BufferedImage ret = image;
        image = null;

        return ret;
    }

    /**
     * Checks if all layers are ready.
     */
    public final boolean allLayersReady() throws Exception {
        map.getScale();
        int numLayers = map.getLayerCount();
        boolean ready = true;

        for (int i = 0; i < numLayers; i++) {
            Layer layer = map.getLayer(i);

            CoordinateTransformer transformer = map.createTransformer(layer.getTransformer(),
                    layer.getOffset()[0],
                    layer.getOffset()[1],
                    layer.getCrs());
            layer.mapTransformer = transformer;

            layer.refresh(false, false);
            // Every layer is refreshed even after one is found to be still loading or still
            // waiting for data of the view.
            if (layer.loading || layer.incomplete) {
                ready = false;
            }
        }

        return ready;
    }
}
