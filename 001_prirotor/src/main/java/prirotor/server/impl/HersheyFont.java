package prirotor.server.impl;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A stroke font in the Hershey ".jhf" format, drawn with lines at any size and angle.
 * <p />
 * Each glyph of the file is a record: five columns of glyph number, three columns of the number
 * of coordinate pairs, then the pairs, each coordinate a character counted from 'R'. The first
 * pair gives the left and right edges of the glyph, and the pair " R" lifts the pen. A record may
 * run on over several lines. The glyphs stand for the characters from the space on, in order.
 */
public final class HersheyFont {
    /** Horizontal alignment: the anchor is in the middle of the text. */
    public static final int CENTER = 1;
    /** Horizontal alignment: the text ends at the anchor. */
    public static final int RIGHT = 2;
    /** Horizontal alignment: the text starts at the anchor. */
    public static final int LEFT = 3;
    /** Vertical alignment: the anchor is halfway up the capitals. */
    public static final int MIDDLE = 0;
    /** Vertical alignment: the anchor is on the base line. */
    public static final int BASELINE = 1;
    /** Vertical alignment: the anchor is at the top of the capitals. */
    public static final int TOP = 2;

    /**
     * Coordinates are a character minus 'R', so no coordinate can ever equal this marker.
     */
    private static final int PEN_UP = Integer.MIN_VALUE;

    /** Name the font was loaded under. */
    public String name;
    /** Pixels per font unit across the text. */
    public float width = 1.0f;
    /** Pixels per font unit up the text. */
    public float height = 1.0f;
    /** Angle of the text in degrees, counterclockwise. */
    public double rotation = 0.0;
    public int horizontalAlignment = LEFT;
    public int verticalAlignment = BASELINE;

    /** Per character from the space on: left edge, right edge, then x,y pairs. */
    private final int[][] glyphs;
    /** Top of the capitals and the base line, in font units (y grows downwards). */
    private final int capTop;
    private final int baseLine;

    /**
     * Reads the font.
     *
     * @throws IllegalArgumentException if the font cannot be read
     */
    public HersheyFont(URL url) {
        try (InputStream in = url.openStream()) {
            glyphs = parse(new InputStreamReader(in, StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read the Hershey font " + url + ": " + e.getMessage());
        }
        int[] h = glyph('H');
        // These defaults stay when the font has no 'H' glyph or that glyph holds only its edges.
        int top = -12, base = 9;
        if (h != null && h.length > 2) {
            top = Integer.MAX_VALUE;
            base = Integer.MIN_VALUE;
            // Starting at 2 skips the edge pair, and pen-up pairs carry no y to measure.
            for (int i = 2; i < h.length; i += 2) {
                if (h[i] == PEN_UP) continue;
                top = Math.min(top, h[i + 1]);
                base = Math.max(base, h[i + 1]);
            }
        }
        capTop = top;
        baseLine = base;
    }

    private static int[][] parse(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) > 0) text.append(buf, 0, n);
        ArrayList<int[]> list = new ArrayList<>();
        int pos = 0, len = text.length();
        while (pos < len) {
            // skip line ends between records
            while (pos < len && (text.charAt(pos) == '\n' || text.charAt(pos) == '\r')) pos++;
            // Fewer than 8 characters left cannot hold a record header, so any trailing remainder
            // is ignored.
            if (pos + 8 > len) break;
            int count;
            try {
                // The count sits in columns 5 to 7. The glyph number is never read, because glyphs
                // are indexed by their order in the file.
                count = Integer.parseInt(text.substring(pos + 5, pos + 8).trim());
            } catch (NumberFormatException e) {
                throw new IOException("Bad glyph record at character " + pos);
            }
            pos += 8;
            // The count includes the edge pair. A count of 3 gives 6 values: the edges and then
            // two points.
            int[] g = new int[count * 2];
            for (int i = 0; i < count * 2; i++) {
                // a record continues on the next line
                while (pos < len && (text.charAt(pos) == '\n' || text.charAt(pos) == '\r')) pos++;
                if (pos >= len) throw new IOException("Glyph record cut short");
                // 'R' maps to 0, so 'M' gives -5 and 'W' gives 5.
                g[i] = text.charAt(pos++) - 'R';
            }
            // Starting at 2 keeps an edge pair of " R" from being turned into a pen-up.
            for (int i = 2; i < g.length; i += 2) {
                // " R" lifts the pen
                if (g[i] == ' ' - 'R' && g[i + 1] == 0) g[i] = PEN_UP;
            }
            list.add(g);
        }
        return list.toArray(new int[list.size()][]);
    }

    private int[] glyph(char c) {
        // Glyph 0 is the space, so 'A' (65) is glyphs[33].
        int i = c - ' ';
        if (i < 0 || i >= glyphs.length) {
            // unknown characters are drawn as a space
            return glyphs.length > 0 ? glyphs[0] : null;
        }
        return glyphs[i];
    }

    /** Width of the text in font units. */
    private int advance(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int[] g = glyph(s.charAt(i));
            // The advance is right edge minus left edge. A glyph with edges -5 and 5 advances by
            // 10.
            if (g != null && g.length >= 2) w += g[1] - g[0];
        }
        return w;
    }

    /** Draws the text with its anchor at x, y. */
    public final void drawString(String s, int x, int y, Graphics g) {
        trace(s, x, y, g, null);
    }

    /** The pixels the text covers when drawn with its anchor at x, y. */
    public final Rectangle getStringBounds(String s, int x, int y, Graphics g) {
        int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
        trace(s, x, y, null, box);
        // When no point was traced (an empty string, or only spaces), the bounds are an empty
        // rectangle at the anchor.
        if (box[0] > box[2]) return new Rectangle(x, y, 0, 0);
        // The +1 counts both end pixels, so points from 10 to 12 give a width of 3.
        return new Rectangle(box[0], box[1], box[2] - box[0] + 1, box[3] - box[1] + 1);
    }

    /** Draws the text, or with no graphics only collects its bounds. */
    private void trace(String s, int x, int y, Graphics g, int[] box) {
        double a = Math.toRadians(rotation);
        double cos = Math.cos(a), sin = Math.sin(a);
        double ox;
        switch (horizontalAlignment) {
        case CENTER: ox = -advance(s) / 2.0; break;
        case RIGHT: ox = -advance(s); break;
        default: ox = 0; break;
        }
        double oy;
        switch (verticalAlignment) {
        // With the defaults of -12 and 9 this gives oy = 1.5, halfway between the cap top and the
        // base line.
        case MIDDLE: oy = -(capTop + baseLine) / 2.0; break;
        case TOP: oy = -capTop; break;
        default: oy = -baseLine; break;
        }
        double pen = ox;
        for (int c = 0; c < s.length(); c++) {
            int[] gl = glyph(s.charAt(c));
            if (gl == null || gl.length < 2) continue;
            // Shifts the glyph so that its left edge lands on the pen position.
            double left = pen - gl[0];
            int lastX = 0, lastY = 0;
            boolean down = false;
            for (int i = 2; i < gl.length; i += 2) {
                if (gl[i] == PEN_UP) {
                    down = false;
                    continue;
                }
                double fx = (left + gl[i]) * width;
                double fy = (gl[i + 1] + oy) * height;
                // With y growing downwards, this rotation turns the text counterclockwise on the
                // screen. At 90 degrees a step along the text points up.
                int px = x + (int) Math.round(fx * cos + fy * sin);
                int py = y + (int) Math.round(-fx * sin + fy * cos);
                if (box != null) {
                    box[0] = Math.min(box[0], px);
                    box[1] = Math.min(box[1], py);
                    box[2] = Math.max(box[2], px);
                    box[3] = Math.max(box[3], py);
                }
                // The first point after a pen-up only moves the pen; lines join consecutive points
                // while the pen is down.
                if (down && g != null) g.drawLine(lastX, lastY, px, py);
                lastX = px;
                lastY = py;
                down = true;
            }
            pen += gl[1] - gl[0];
        }
    }
}
