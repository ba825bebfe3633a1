package prirotor.server.impl;

/**
 * Width of a line and the software renderer used for wide lines where the platform has no
 * strokes.
 */
public final class LineStyle {
    /** Line width in pixels. */
    public int width = 1;

    /** Made on first use of a wide line. */
    public PixelBuffer renderer;
}
