package prirotor.server.impl;

import java.awt.Font;

/**
 * A font of a map style together with the text it was configured with ("SansSerif-BOLD-12" or
 * the name of a resource).
 */
public final class FontSpec {
    private final String spec;

    /** The font. */
    public final Font font;

    public FontSpec(String spec, Font font) {
        this.spec = spec;
        this.font = font;
    }

    @Override
    public final String toString() {
        // Gives the configured text, not the Font's own description.
        return spec;
    }
}
