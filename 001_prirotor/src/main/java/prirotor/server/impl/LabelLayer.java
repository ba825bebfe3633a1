package prirotor.server.impl;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.GeoIterator;
import prirotor.RaveException;
import prirotor.labeler.TextAccessor;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * Displays labels attached to geographic objects on the map.
 *
 */
public final class LabelLayer extends AbstractLabelLayer {

    /**
     * Initializes the label layer.
     *
     * @param config Configuration of the layer.
     * @param resources MapResources for creating style objects.
     * @throws Exception If the layer can't be configured.
     */
    LabelLayer(ConfigNode config, MapResources resources) throws Exception {
        super(config, resources);
    }

    @Override
	protected final boolean isRotated() {
		return false;
	}

    /**
     * Displays the labels created by the label renderer.
     *
     * @param g The graphics context to draw the labels on.
     * @param iterator Iterator referencing the geographic objects to label.
     * @throws RaveException If the feature information can't be accessed.
     * @see RaveException
     * @see GeoIterator
     * @see java.awt.Graphics
     */
    @Override
    public final void drawIterator(Graphics g, GeoIterator iterator) throws RaveException {
        g.setColor(getTextColor());
        g.setPaintMode();

        // Metrics must be computed on this Graphics before textSize is called for any line.
        textAccessor.calculateMetrics(g);
        
        // Enable antialiasing of text, if enabled
        boolean isAntialiased = PlatformSpecifics.isAntialiased(g);
        if (antialiasingSet) {
          PlatformSpecifics.setAntialias(g,antialiasing);
        }

        // Draw labels
        while (labelRenderer.hasNextLabel()) {
            LabelData dr = labelRenderer.getLabel();
            int bx = dr.anchorX;
            int by = dr.anchorY;
            String[] lines = StringUtil.split(dr.text, '\n');

            // 1) Calculate text block metrics
            int xOffsets[] = new int[lines.length];
            int yOffsets[] = new int[lines.length];
            int sizes[] = new int[2];
            int dy = 0;
            // Lines are walked bottom up: the last line sits on the anchor baseline (offset 0) and
            // each earlier line is raised by the height of the lines below it. Two lines of height
            // 12 get offsets -12 and 0.
            for (int ln = lines.length-1; ln>=0; --ln) {
                textAccessor.textSize(lines[ln], dr.geoObject, sizes);
                yOffsets[ln] = dy; dy -= sizes[1];
                // Each line is centred within the label width; a line wider than dr.width gets a
                // negative offset.
                xOffsets[ln] = (dr.width-sizes[0])/2;
            }

            g.setFont(textAccessor.getFont(dr.geoObject));

            // 2) Draw shield color
            if (getShieldColor() != null) {
                int w = (int)dr.width;
                g.setColor(getShieldColor());
                // The shield is padded 3 pixels left and right and extends 2 pixels below the
                // anchor baseline.
                g.fillRoundRect(bx-3, by-dr.height, w+6, dr.height+2, 5, 5);
                g.setColor(Color.gray);
                g.drawRoundRect(bx-3, by-dr.height, w+6, dr.height+2, 5, 5);
                g.setColor(getTextColor());
            }

            // 3) Draw halo
            if (getHaloColor() != null) {
                // Single pixel halo (simple, fast)
                g.setColor(getHaloColor());
                drawTextLines(g, lines, xOffsets, yOffsets, bx-1, by);
                drawTextLines(g, lines, xOffsets, yOffsets, bx+1, by);
                drawTextLines(g, lines, xOffsets, yOffsets, bx, by-1);
                drawTextLines(g, lines, xOffsets, yOffsets, bx, by+1);
                // Colour is restored to the text colour so the final pass draws in it.
                g.setColor(getTextColor());
            }

            // 4) Draw text
            drawTextLines(g, lines, xOffsets, yOffsets, bx, by);
        }

        // Reset antialiasing to initial state
        if (antialiasingSet) {
          PlatformSpecifics.setAntialias(g,isAntialiased);
        }
  }


    private static void drawTextLines(Graphics g, String[] lines, int[] xOffsets,
      int[] yOffsets, int x, int y) {
        for (int ln = 0; ln < lines.length; ln++)
            g.drawString(lines[ln], x+xOffsets[ln], y+yOffsets[ln]);
    }

}
