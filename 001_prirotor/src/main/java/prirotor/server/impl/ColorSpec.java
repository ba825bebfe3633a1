package prirotor.server.impl;

import java.awt.Color;

/**
 * A colour of a map style together with the text it was configured with, so that the text can be
 * given back as a layer property.
 */
public final class ColorSpec {
    /** The configured text, for example "255 0 0" or the name of a resource. */
    private String spec;

    /** The colour. */
    public Color color;

    /**
     * The text is kept as given. set replaces it with numbers, so a resource name is not kept once
     * the colour changes.
     */
    public ColorSpec(String spec, Color color) {
        this.spec = spec;
        this.color = color;
    }

    /** Sets the colour and the text that describes it. */
    public final void set(Color color) {
        this.color = color;
        this.spec = toSpec(color);
    }

    /** Same as {@link #set(Color)}. */
    public final void setColor(Color color) {
        set(color);
    }

    /** The text as parsed by ViewUtils.parseColor: red, green, blue and, when not opaque, alpha. */
    private static String toSpec(Color c) {
        String s = c.getRed() + " " + c.getGreen() + " " + c.getBlue();
        // Alpha is added only when it is not 255, so opaque red gives "255 0 0" and
        // half-transparent red gives "255 0 0 128".
        return c.getAlpha() == 255 ? s : s + " " + c.getAlpha();
    }

    @Override
    public final String toString() {
        return spec;
    }
}
