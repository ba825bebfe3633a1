package prirotor.server.impl;

import prirotor.GeoObject;
import prirotor.labeler.QuickLabeler;
import prirotor.labeler.TextAccessor;

/**
 * A horizontal label at a point. Depending on the style it is tried centred on the point and at
 * the four corners around it; the first position that is free of placed labels is taken.
 * <p />
 * The anchor is where the text is drawn: its left end on the base line of the last line.
 */
public final class PointLabel extends AbstractLabel {
    /** The labelled point, in pixels. */
    private final int pointX;
    private final int pointY;

    // candidate offsets of the label centre from the point, as multiples of half the label size
    // plus the point distance: {dx, dy}; 0 is the centre, the rest the corners NE, NW, SE, SW
    private static final int[][] CORNERS = { { 1, -1 }, { -1, -1 }, { 1, 1 }, { -1, 1 } };

    public PointLabel(int x, int y, TextAccessor textAccessor, String text, short priority,
            int subPriority, LabelStyle style, GeoObject geoObject) {
        this.pointX = x;
        this.pointY = y;
        this.style = style;
        this.text = breakLines(text, style.breakLineAt);
        this.priority = priority;
        this.group = subPriority;
        this.geoObject = geoObject;
        // a point label is a box, not a stretch of line
        this.layer = 0;
        // The width is the widest line and the height is the sum of the line heights; lines of
        // 20x10 and 40x10 give 40x20.
        int[] size = new int[2];
        int w = 0, h = 0;
        for (String line : StringUtil.split(this.text, '\n')) {
            textAccessor.textSize(line, geoObject, size);
            w = Math.max(w, size[0]);
            h += size[1];
        }
        this.width = (short) w;
        this.height = (short) h;
        setPosition(0);
    }

    /**
     * Breaks the text at spaces into lines of at most the given number of characters; a word
     * longer than that stays whole.
     */
    static String breakLines(String text, int breakAt) {
        // A limit of 0 or less turns breaking off, and text within the limit comes back unchanged.
        if (breakAt <= 0 || text.length() <= breakAt) return text;
        StringBuilder out = new StringBuilder(text.length());
        int lineLength = 0;
        for (String word : StringUtil.split(text, ' ')) {
            // Empty words from repeated spaces are dropped, so a run of spaces becomes one. With a
            // limit of 7, "big old town" becomes "big old" and "town" on two lines.
            if (word.length() == 0) continue;
            if (lineLength > 0 && lineLength + 1 + word.length() > breakAt) {
                out.append('\n');
                lineLength = 0;
            } else if (lineLength > 0) {
                out.append(' ');
                lineLength++;
            }
            out.append(word);
            lineLength += word.length();
        }
        return out.toString();
    }

    /** Number of positions the style allows. */
    private int positionCount() {
        // CENTER_FIX only ever uses the centre; every other kind has five positions.
        return style.kind == LabelStyle.KIND_CENTER_FIX ? 1 : 5;
    }

    /**
     * Moves the label to its i-th position. For CORNER the corners come first and the centre
     * last; for the centred styles the centre comes first.
     */
    private void setPosition(int i) {
        int cx = pointX, cy = pointY;
        int corner;
        if (style.kind == LabelStyle.KIND_CORNER) {
            // For CORNER, i 0 to 3 are the corners and 4 is the centre (-1); otherwise 0 is the
            // centre and 1 to 4 are the corners.
            corner = i < 4 ? i : -1;
        } else {
            corner = i - 1;
        }
        if (corner >= 0) {
            int d = style.pointDistance;
            // Example: width 40, height 20 and distance 2 give hw 22 and hh 12, so NE centres the
            // label at (x+22, y-12); CENTER_AVERAGE halves these to 11 and 6.
            int hw = width / 2 + d, hh = height / 2 + d;
            if (style.kind == LabelStyle.KIND_CENTER_AVERAGE) {
                // half way between the centre and the corner
                hw /= 2;
                hh /= 2;
            }
            cx += CORNERS[corner][0] * hw;
            cy += CORNERS[corner][1] * hh;
        }
        anchorX = cx - width / 2;
        anchorY = cy + height / 2;
        // startY is the label's middle, and overlaps measures half the height from it either way.
        startX = anchorX;
        endX = anchorX + width;
        startY = endY = cy;
    }

    @Override
    public final void layout(QuickLabeler ql) {
        placed = false;
        suppressed = false;
        // Position 0 is the NE corner for CORNER and the centre for the other kinds.
        setPosition(0);
    }

    @Override
    public final boolean tryPlace(int index, QuickLabeler ql, int tryMode) {
        // a label whose point is out of view is not shown
        if (ql.viewOptimization && ql.isOutsideView(pointX, pointY)) {
            suppressed = true;
            return false;
        }
        // tryMode caps how many positions are tried; a value of 0 or less still tries the first.
        int n = Math.min(positionCount(), Math.max(1, tryMode));
        for (int i = 0; i < n; i++) {
            setPosition(i);
            if (ql.strictlyInside
                    && ql.isRectOutsideView(startX, startY - height / 2, endX, startY + height / 2)) {
                continue;
            }
            if (ql.overlapsPlaced(this)) {
                continue;
            }
            ql.addPlacedLabel(this);
            ql.hideDuplicateLabels(index, text);
            return true;
        }
        // A label that fits nowhere is left at its first position.
        setPosition(0);
        suppressed = true;
        return false;
    }

    @Override
    public final boolean overlaps(int x0, int y0, int x1, int y1) {
        // The edges are inclusive, so rectangles that only touch count as overlapping.
        return startX <= x1 && endX >= x0 && startY - height / 2 <= y1 && startY + height / 2 >= y0;
    }
}
