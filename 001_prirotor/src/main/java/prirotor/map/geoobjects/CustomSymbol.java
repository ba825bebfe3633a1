package prirotor.map.geoobjects;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import prirotor.geometry.PointArray2D;
import prirotor.misc.CoordinateTransformer;

/**
 * A symbol at one world position, drawn as an image (or a filled square when it has none)
 * centred on the position, or on the position a symbol placer snapped it to.
 */
public class CustomSymbol
extends GeoPointsObject
{
    private Image image = null;
    private int symbolWidth = 15;
    private int symbolHeight = 15;
    private Color color = Color.blue;

    public CustomSymbol() {
        super(new PointArray2D(0.0, 0.0));
    }

    public CustomSymbol(double x, double y, Image image) {
        super(new PointArray2D(x, y));
        this.image = image;
        if (image != null) {
            // Image.getWidth and getHeight return -1 while the size is not yet known; clamping to
            // 1 keeps the box from going empty or negative.
            this.symbolWidth = Math.max(1, image.getWidth(null));
            this.symbolHeight = Math.max(1, image.getHeight(null));
        }
    }

    @Override
    public String getClassName() { return "CustomSymbol"; }

    public final double getPositionX() {
        return this.getGeometry(null).getX(0);
    }

    public final double getPositionY() {
        return this.getGeometry(null).getY(0);
    }

    /** The display box of the symbol at its own position: minimum corner, then maximum corner. */
    @Override
    public void displayBounds(int[] min, int[] max, CoordinateTransformer trafo) {
        int[] p = new int[2];
        trafo.geo2display(new double[] { getPositionX(), getPositionY() }, p);
        // This is the box drawSnappedSymbol fills: with width 15, half is 7, so it spans p - 7 to
        // p + 8.
        min[0] = p[0] - this.symbolWidth / 2;
        min[1] = p[1] - this.symbolHeight / 2;
        max[0] = min[0] + this.symbolWidth;
        max[1] = min[1] + this.symbolHeight;
    }

    @Override
    public void draw(Graphics g, CoordinateTransformer trafo) {
        int[] p = new int[2];
        trafo.geo2display(new double[] { getPositionX(), getPositionY() }, p);
        drawSnappedSymbol(g, trafo, p[0], p[1]);
    }

    /** Draws the symbol centred on the given display point instead of its own position. */
    public void drawSnappedSymbol(Graphics g, CoordinateTransformer trafo, int x, int y) {
        // Same centring as displayBounds, so picking matches what is drawn at the symbol's own
        // position.
        int left = x - this.symbolWidth / 2;
        int top = y - this.symbolHeight / 2;
        if (this.image != null) {
            g.drawImage(this.image, left, top, null);
        } else {
            // The selection colour applies only to the filled square; an image is drawn unchanged
            // when selected.
            g.setColor(this.isSelected() ? Color.magenta : this.color);
            g.fillRect(left, top, this.symbolWidth, this.symbolHeight);
        }
    }
}
