package prirotor.server.impl;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import prirotor.PointArray;

/**
 * Draws short texts along a line, on its left or right side, at its start, middle or end. An
 * anchor method first fixes the point and the direction of the line there; the draw methods then
 * place a text relative to that anchor, turned along the line and never upside down.
 */
public final class TextStyle {
    /** The font of the texts. */
    public FontSpec font;
    /** Distance of a text from the line end, counted in widths of a space. */
    public int horizontalOffset;
    /** Distance of a text from the line, in pixels. */
    public int verticalOffset;
    /** The horizontal offset in pixels; -1 until measured by prepare. */
    public int horizontalOffsetWidth = -1;

    private FontMetrics metrics;

    // the anchor: a display point and the unit direction of the line there
    private int anchorX;
    private int anchorY;
    private double dirX = 1.0;
    private double dirY = 0.0;

    private final int[] p0 = new int[2];
    private final int[] p1 = new int[2];

    public TextStyle(FontSpec font, int horizontalOffset, int verticalOffset) {
        this.font = font;
        this.horizontalOffset = horizontalOffset;
        this.verticalOffset = verticalOffset;
    }

    /** Sets the font on the graphics and measures the horizontal offset. */
    public final void prepare(Graphics g) {
        g.setFont(font.font);
        metrics = g.getFontMetrics(font.font);
        if (horizontalOffsetWidth < 0) {
            // The offset is measured once. A later change of font or horizontalOffset is only
            // picked up if horizontalOffsetWidth is set back to -1. For example, an offset of 2
            // with a 4-pixel space gives 8.
            horizontalOffsetWidth = horizontalOffset * metrics.charWidth(' ');
        }
    }

    /** Anchors at the first point of the line, which is in dataset coordinates. */
    public final void anchorStart(PointArray line, SideLabelLayer layer) {
        // A one-point line anchors on the segment 0..0, whose zero length gives the default
        // direction.
        anchor(line, 0, Math.min(1, line.size() - 1), -1, layer);
    }

    /** Anchors at the last point of the line. */
    public final void anchorEnd(PointArray line, SideLabelLayer layer) {
        int n = line.size();
        // With one point, n - 2 is clamped to 0, so the segment is 0..0.
        anchor(line, Math.max(0, n - 2), n - 1, 1, layer);
    }

    /** Anchors at the middle of the middle segment of the line. */
    public final void anchorMiddle(PointArray line, SideLabelLayer layer) {
        // With 4 points, i is 1, the middle one of the three segments. With 1 point, -1 / 2
        // truncates to 0.
        int i = Math.max(0, (line.size() - 2) / 2);
        anchor(line, i, Math.min(i + 1, line.size() - 1), 0, layer);
    }

    /**
     * Takes the segment from..to in display coordinates as the line direction.
     *
     * @param at -1 to anchor at the segment start, 1 at its end, 0 at its middle
     */
    private void anchor(PointArray line, int from, int to, int at, SideLabelLayer layer) {
        p0[0] = line.getX(from);
        p0[1] = line.getY(from);
        p1[0] = line.getX(to);
        p1[1] = line.getY(to);
        // Source and target are the same array, so the points are converted in place.
        layer.datasetToDisplay(p0, p0);
        layer.datasetToDisplay(p1, p1);
        double dx = p1[0] - p0[0];
        double dy = p1[1] - p0[1];
        double len = Math.sqrt(dx * dx + dy * dy);
        // A segment of repeated points has no direction, so the text runs left to right.
        if (len == 0) {
            dirX = 1.0;
            dirY = 0.0;
        } else {
            dirX = dx / len;
            dirY = dy / len;
        }
        if (at < 0) {
            anchorX = p0[0];
            anchorY = p0[1];
        } else if (at > 0) {
            anchorX = p1[0];
            anchorY = p1[1];
        } else {
            // Integer halving truncates, so the middle may sit half a pixel off.
            anchorX = (p0[0] + p1[0]) / 2;
            anchorY = (p0[1] + p1[1]) / 2;
        }
    }

    public final void drawLeftStart(Graphics g, String text) {
        draw(g, text, -1, 1);
    }

    public final void drawRightStart(Graphics g, String text) {
        draw(g, text, 1, 1);
    }

    public final void drawLeftMiddle(Graphics g, String text) {
        draw(g, text, -1, 0);
    }

    public final void drawRightMiddle(Graphics g, String text) {
        draw(g, text, 1, 0);
    }

    public final void drawLeftEnd(Graphics g, String text) {
        draw(g, text, -1, -1);
    }

    public final void drawRightEnd(Graphics g, String text) {
        draw(g, text, 1, -1);
    }

    /**
     * Draws a text beside the anchor.
     *
     * @param side -1 for the left of the line direction, 1 for the right
     * @param along 1 to run from the anchor into the line, -1 to end before the anchor, 0 to centre
     */
    private void draw(Graphics g, String text, int side, int along) {
        // Empty text draws nothing and does not touch the graphics.
        if (text.length() == 0) return;
        if (metrics == null) prepare(g);
        int w = metrics.stringWidth(text);
        int ascent = metrics.getAscent();
        // An offset that was never measured counts as 0.
        int offset = horizontalOffsetWidth < 0 ? 0 : horizontalOffsetWidth;
        // start of the text along the line, measured from the anchor
        double s;
        // With an offset of 8 and a text 40 wide, s is 8 running in, -48 ending before the anchor,
        // or -20 centred.
        if (along > 0) s = offset;
        else if (along < 0) s = -offset - w;
        else s = -w / 2.0;
        // the side normal: left of the direction in screen coordinates (y down) is (dy, -dx)
        double nx = side < 0 ? dirY : -dirY;
        double ny = side < 0 ? -dirX : dirX;
        // the baseline sits verticalOffset away from the line, the text reaching away from it
        double d = side < 0 ? verticalOffset : verticalOffset + ascent;
        double bx = anchorX + dirX * s + nx * d;
        double by = anchorY + dirY * s + ny * d;
        double angle = Math.atan2(dirY, dirX);
        // Only lines running leftward are turned; a vertical line (dirX 0) is not.
        boolean flip = dirX < 0;
        if (flip) {
            // turned half round to stay readable: start at the other end, baseline on the other side
            bx += dirX * w + (nx * (side < 0 ? ascent : -ascent));
            by += dirY * w + (ny * (side < 0 ? ascent : -ascent));
            angle += Math.PI;
        }
        if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D) g;
            // The saved transform is restored, so the rotation does not carry over to later
            // drawing.
            AffineTransform saved = g2.getTransform();
            g2.rotate(angle, bx, by);
            g2.drawString(text, (int) Math.round(bx), (int) Math.round(by));
            g2.setTransform(saved);
        } else {
            // Without Graphics2D the text is drawn level, at the same baseline point.
            g.drawString(text, (int) Math.round(bx), (int) Math.round(by));
        }
    }
}
