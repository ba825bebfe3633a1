package prirotor.server.impl;

import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.labeler.QuickLabeler;

/**
 * A label along a line. It is placed on a straight stretch of the line as long as the text,
 * tried at the middle of the line first and then further towards its ends.
 * <p />
 * The anchor is the centre of the text and the offset its angle in tenths of a degree,
 * counterclockwise.
 */
public final class RotatedLabel extends AbstractLabel {
    /** The line in pixels. */
    private final PointArray line;
    /** Length of the line up to each of its points. */
    private final double[] arc;

    // where the label centre may go, as fractions of the free length of the line
    private static final double[] POSITIONS = { 0.5, 0.35, 0.65, 0.2, 0.8, 0.05, 0.95 };

    private final int[] point = new int[2];

    public RotatedLabel(PointArray line, short width, short height, String text, short priority,
            LabelStyle style, GeoObject geoObject) {
        this.line = line;
        this.width = width;
        this.height = height;
        this.text = text;
        this.priority = priority;
        this.style = style;
        this.geoObject = geoObject;
        this.layer = 1;
        arc = new double[line.size()];
        for (int i = 1; i < line.size(); i++) {
            double dx = line.getX(i) - line.getX(i - 1);
            double dy = line.getY(i) - line.getY(i - 1);
            arc[i] = arc[i - 1] + Math.sqrt(dx * dx + dy * dy);
        }
        setPosition(0);
    }

    /** The point at the given length along the line. */
    private void pointAt(double s, int[] p) {
        int n = line.size();
        // An s before 0 or past the end is clamped to the first or last point.
        int i = 1;
        while (i < n - 1 && arc[i] < s) i++;
        double seg = arc[i] - arc[i - 1];
        double t = seg == 0 ? 0 : (s - arc[i - 1]) / seg;
        t = Math.max(0, Math.min(1, t));
        p[0] = (int) Math.round(line.getX(i - 1) + t * (line.getX(i) - line.getX(i - 1)));
        p[1] = (int) Math.round(line.getY(i - 1) + t * (line.getY(i) - line.getY(i - 1)));
    }

    /**
     * Puts the label on the i-th position.
     *
     * @return false when the line is too short or too bent there
     */
    private boolean setPosition(int i) {
        double length = arc[arc.length - 1];
        // A line shorter than the text gives free 0; the end is then clamped to the last point and
        // false is returned.
        double free = Math.max(0, length - width);
        double s = free * POSITIONS[i];
        pointAt(s, point);
        startX = point[0];
        startY = point[1];
        pointAt(s + width, point);
        endX = point[0];
        endY = point[1];
        // text that would read right to left is turned round
        if (style.rotateReadable && (endX < startX || (endX == startX && endY > startY))) {
            // A vertical label running downwards is turned too, so it reads upwards.
            int x = startX, y = startY;
            startX = endX;
            startY = endY;
            endX = x;
            endY = y;
        }
        anchorX = (startX + endX) / 2;
        anchorY = (startY + endY) / 2;
        // Pixel y grows downwards, hence the negated y difference: start (0, 10) and end (10, 0)
        // give 45 degrees, offset 450.
        offset = (short) Math.round(Math.toDegrees(Math.atan2(startY - endY, endX - startX)) * 10);
        // Width 100 round a right-angle bend with legs of 50 gives a chord near 71, under 80, so
        // the position is refused.
        double dx = endX - startX, dy = endY - startY;
        // the straight stretch must be nearly as long as the text
        return length >= width && Math.sqrt(dx * dx + dy * dy) >= 0.8 * width;
    }

    @Override
    public final void layout(QuickLabeler ql) {
        placed = false;
        suppressed = false;
        setPosition(0);
    }

    @Override
    public final boolean tryPlace(int index, QuickLabeler ql, int tryMode) {
        // At least the middle is tried, even for tryMode 0 or below.
        int n = Math.min(POSITIONS.length, Math.max(1, tryMode));
        for (int i = 0; i < n; i++) {
            if (!setPosition(i)) continue;
            if (ql.viewOptimization && (ql.isOutsideView(startX, startY) || ql.isOutsideView(endX, endY))) {
                continue;
            }
            if (ql.overlapsPlaced(this)) continue;
            ql.addPlacedLabel(this);
            ql.hideDuplicateLabels(index, text);
            return true;
        }
        setPosition(0);
        suppressed = true;
        return false;
    }

    @Override
    public final boolean overlaps(int x0, int y0, int x1, int y1) {
        // The box around start and end, grown by half the height each way; touching edges count as
        // overlap.
        int h = height / 2;
        return Math.min(startX, endX) - h <= x1 && Math.max(startX, endX) + h >= x0
                && Math.min(startY, endY) - h <= y1 && Math.max(startY, endY) + h >= y0;
    }
}
