package prirotor.server.impl;

import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

/**
 * Software renderer for wide lines: each segment is filled as a quadrilateral of the pen size and
 * the joints are rounded. Without a transformer the points and the pen are in pixels; with one,
 * both are in dataset units and every corner is transformed to the display, so the line keeps its
 * width on the ground in a perspective view.
 */
public final class PixelBuffer {
    /** Where to draw. */
    public Graphics graphics;

    /** Transforms dataset points to the display, or null when the points are display points. */
    public CoordinateTransformer transformer;

    private int penWidth = 1;
    private int penHeight = 1;

    // reused buffers
    private final int[] xs = new int[8];
    /**
     * Eight entries because the joint octagon is the largest polygon drawn; a segment uses only
     * the first four.
     */
    private final int[] ys = new int[8];
    private final int[] in = new int[2];
    private final int[] out = new int[2];

    /** Sets the pen size across x and y. */
    public final void setPenSize(int width, int height) {
        // Sizes of 0 or less become 1, so segments and joints always keep some extent.
        penWidth = Math.max(1, width);
        penHeight = Math.max(1, height);
    }

    /**
     * Draws count points of the line from index start on.
     */
    public final void drawPolyline(PointArray points, int start, int count) {
        int end = start + count;
        // No points draw nothing, and a single point draws only its round joint.
        if (count <= 0) return;
        if (count == 1) {
            drawJoint(points.getX(start), points.getY(start));
            return;
        }
        // Every joint, both ends included, is drawn after all segments; the round joints at the
        // ends give the line round caps.
        for (int i = start; i < end - 1; i++) {
            drawSegment(points.getX(i), points.getY(i), points.getX(i + 1), points.getY(i + 1));
        }
        // joints and caps are rounded
        for (int i = start; i < end; i++) {
            drawJoint(points.getX(i), points.getY(i));
        }
    }

    private void drawSegment(int x0, int y0, int x1, int y1) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double len = Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment from two equal consecutive points is skipped, which also avoids
        // dividing by zero; its joint is still drawn.
        if (len == 0) return;
        // half the pen across the segment direction
        int ox = (int) Math.round(-dy / len * penWidth / 2.0);
        int oy = (int) Math.round(dx / len * penHeight / 2.0);
        corner(0, x0 + ox, y0 + oy);
        corner(1, x1 + ox, y1 + oy);
        corner(2, x1 - ox, y1 - oy);
        corner(3, x0 - ox, y0 - oy);
        graphics.fillPolygon(xs, ys, 4);
    }

    private void drawJoint(int x, int y) {
        // A display oval cannot be mapped through the transformer, so transformed joints are
        // octagons whose corners are mapped one by one.
        if (transformer == null) {
            graphics.fillOval(x - penWidth / 2, y - penHeight / 2, penWidth, penHeight);
            return;
        }
        // an octagon around the point, transformed corner by corner
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            corner(i, x + (int) Math.round(Math.cos(a) * penWidth / 2.0),
                    y + (int) Math.round(Math.sin(a) * penHeight / 2.0));
        }
        graphics.fillPolygon(xs, ys, 8);
    }

    /**
     * Writes into the shared buffers, so one PixelBuffer serves one drawing at a time.
     */
    private void corner(int i, int x, int y) {
        if (transformer == null) {
            xs[i] = x;
            ys[i] = y;
        } else {
            in[0] = x;
            in[1] = y;
            transformer.dataset2display(in, out);
            xs[i] = out[0];
            ys[i] = out[1];
        }
    }
}
