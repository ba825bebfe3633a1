package prirotor.server.impl;

import java.awt.Color;
import java.awt.Font;
import java.net.MalformedURLException;
import java.net.URL;

import prirotor.geometry.PointArray2D;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/**
 * A few utility functions that should be visible from all the classes implementing the interface to
 * prirotor.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    //~ Static constants

    public static final ColorSpec defaultColor = new ColorSpec("0 0 0", Color.black);
    public static final FontSpec defaultFont = new FontSpec("SansSerif-PLAIN-12", new Font("SansSerif", Font.PLAIN, 12));

    //~ Public static methods

    /**
     * Equivalent to <code>parseFont(node.getValue(key))</code> but with default value if
     * <code>key</code> is omitted. The string is a '-' separated string of FONTNAME, STYLE and
     * SIZE, as in "SansSerif-BOLD-12". The possible styles are "PLAIN", "BOLD", "ITALIC" and
     * "BOLD_ITALIC".
     *
     * @throws ConfigException
     */
    public static Font getFont(ConfigNode node, String key, Font defaultValue)
            throws ConfigException {
        if (!node.hasValue(key)) {
            return defaultValue;
        }

        String value = node.getValue(key);
        return parseFont(value);
    }

    /**
     * Parse a string containing font information and return the corresponding Font object. The
     * string is a '-' separated string of FONTNAME, STYLE and SIZE. The possible styles are "PLAIN",
     * "BOLD", "ITALIC" and "BOLD_ITALIC".
     *
     * @throws ConfigException
     */
    private static Font parseFont(String font) throws ConfigException {
        // Splits on every '-', so a font name that itself contains '-' yields more than three
        // parts and is rejected.
        String[] s = StringUtil.split(font, '-');
        int style, size;
        // The name, style and size must all be present; for example "SansSerif-BOLD" fails here.
        if (s.length != 3) {
            throw new ConfigException("A font must contain 3 components");
        }

        // A non-numeric size throws NumberFormatException, not ConfigException.
        size = Integer.parseInt(s[2]);
        // Style names are matched case-sensitively; "bold" is reported as an unknown style.
        if (s[1].equals("PLAIN")) {
            style = Font.PLAIN;
        } else if (s[1].equals("BOLD")) {
            style = Font.BOLD;
        } else if (s[1].equals("ITALIC")) {
            style = Font.ITALIC;
        } else if (s[1].equals("BOLD_ITALIC")) {
            style = Font.BOLD | Font.ITALIC;
        } else {
            throw new ConfigException("Unknown font style: " + s[1]);
        }

        return new Font(s[0], style, size);
    }

    /**
     * Parse a string containing color information. The string is space separated and contain
     * RED,GREEN,BLUE and ALPHA where each component ranges from 0 to 255. If alpha is ommited, 255
     * will be used as default. The special string "transparent" will be converted to
     * transparent-black.
     *
     * @throws ConfigException
     */
    public static Color parseColor(String color) throws ConfigException {
        // Only the exact lowercase word is special; "Transparent" falls through to component
        // parsing and fails.
        if (color.equals("transparent")) {
            return PlatformSpecifics.createColor(0, 0, 0, 0);
        }

        // Components are split on single spaces, so doubled spaces or tabs change the component
        // count.
        String[] c = StringUtil.split(color, ' ');

        // Four parts are read as red, green, blue and alpha; "255 0 0 128" is half-transparent
        // red.
        if (c.length == 4) {
            // Non-numeric components throw NumberFormatException rather than ConfigException.
            return PlatformSpecifics.createColor(Integer.parseInt(c[0]), Integer.parseInt(c[1]),
                    Integer.parseInt(c[2]), Integer.parseInt(c[3]));
        } else if (c.length == 3) {
            return PlatformSpecifics.createColor(Integer.parseInt(c[0]), Integer.parseInt(c[1]),
                    Integer.parseInt(c[2]), 255);
        } else {
            throw new ConfigException("A color must contain 3 or 4 components");
        }
    }


    /**
     * Equivalent to <code>parseColor(node.getValue(key))</code> but with default value if <code>key</code> is
     * ommited. Note that das value can be null.
     *
     * @throws ConfigException
     */
    public static Color getColor(ConfigNode node, String key, Color defaultValue) throws ConfigException {
        // The default is returned as given and may be null.
        if (node.hasValue(key)) {
            return parseColor(node.getValue(key));
        } else {
            return defaultValue;
        }
    }

    /**
     * Reads <code>node.getValue(key)</code> as pairs of x and y values, with default value if
     * <code>key</code> is omitted.
     *
     * @throws ConfigException
     */
    public static PointArray2D getPointArray(ConfigNode node, String key, PointArray2D defaultValue)
            throws ConfigException {
        if (node.hasValue(key)) {
            // Values are read as a flat list x0 y0 x1 y1 and so on.
            String[] pointString = node.getValue(key, (String[]) null);
            PointArray2D ret = new PointArray2D();

            // An odd trailing value has no partner and is dropped; seven numbers give three
            // points.
            int size = pointString.length / 2;
            ret.resize(size);

            for (int i = 0; i < size; i++) {
                try {
                    // Point i takes entries 2i and 2i+1; for i = 2 these are entries 4 and 5.
                    ret.set(i,
                            Double.valueOf(pointString[i << 1]),
                            Double.valueOf(pointString[(i << 1) + 1])
                    );
                } catch (NumberFormatException nfe) {
                    throw new ConfigException("Non-numeric value in point array!");
                }
            }
            return ret;
        } else {
            return defaultValue;
        }
    }

    /**
     * A parse failure is rethrown unchecked, so callers need not declare MalformedURLException.
     */
    public static URL toURL(Url url) {
        try {
            if (url.isResource()) {
                // Resources are resolved against this class, and a missing resource yields null
                // rather than an exception.
                return ViewUtils.class.getResource(url.getPath());
            } else if (url.protocol.equals("file")) {
                // File paths are joined without going through the full string form of the Url.
                return new URL("file", "", url.getPath());
            } else {
                return new URL(url.toString());
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(url + " could not be converted to a URL.");
        }
    }


    /**
     * Get <code>ColorSpec</code> for the given property. In order to facilitate color resources the value of the
     * property can either be an ordinary color in RGB format or a symbol starting with the dollar
     * sign. In the second case resources are searched for a ColorSpec with the name symbol[1-]
     *
     * @throws ConfigException
     */
    public static ColorSpec getColorSpec(ConfigNode node, String key, MapResources resources,
                                         ColorSpec defaultValue) throws ConfigException {
        // An absent key is treated the same as a null value and returns the default.
        String value = node.getValue(key, (String) null);
        if (value == null) {
            return defaultValue;
        } else {
            ColorSpec spec = null;
            if (resources != null) {
                // A '$' prefix is honored only when resources are given; otherwise "$name" is
                // parsed as a color and fails.
                if (value.length() > 0 && value.charAt(0) == '$') {
                    String name = value.substring(1);
                    spec = resources.resourceTable.getColor(name);
                    // An unknown resource name throws IllegalArgumentException, not
                    // ConfigException.
                    if (spec == null) {
                        throw new IllegalArgumentException("Resource color named <" + name
                                + "> not found.");
                    }
                }
            }
            // This runs only when no resource lookup took place, because a failed lookup has
            // already thrown.
            if (spec == null) {
                spec = new ColorSpec(value, parseColor(value));
            }
            return spec;
        }
    }

    /**
     * Get <code>ImageSymbol</code> for the given property. In order to facilitate symbol resources the value of the
     * property can either be an ordinary image path or a symbol starting with the dollar
     * sign. In the second case resources are searched for an ImageSymbol with the name symbol[1-]
     *
     * @throws ConfigException
     */
    public static ImageSymbol getSymbolSpec(ConfigNode node, String key, MapResources resources,
                                            ImageSymbol defaultValue) throws ConfigException {
        String value = node.getValue(key, (String) null);
        if (value == null) {
            return defaultValue;
        } else {
            if (resources != null) {
                // With no resources, "$name" is treated as an image path.
                if (value.length() > 0 && value.charAt(0) == '$') {
                    String name = value.substring(1);
                    ImageSymbol sym = resources.resourceTable.getSymbol(name);
                    if (sym == null) {
                        throw new IllegalArgumentException("Resource symbol named <" + name
                                + "> not found.");
                    }
                    return sym;
                }
            }
            // A plain value is resolved against the node's location, and the raw value is kept
            // alongside it.
            String absolutePath = node.absolutePath(value);
            ImageSymbol symbol = new ImageSymbol(value, absolutePath);
            return symbol;
        }
    }

    /**
     * Get <code>FontSpec</code> for the given property. In order to facilitate font resources the value of the
     * property can either be an ordinary font specification or a symbol
     * starting with the dollar sign. In the second case resources are searched for a FontSpec with
     * the name symbol[1-]
     *
     * @throws ConfigException
     */
    public static FontSpec getFontSpec(ConfigNode node, String key, MapResources resources,
                                       FontSpec defaultSpec) throws ConfigException {
        String value = node.getValue(key, (String) null);
        if (value == null) {
            return defaultSpec;
        } else {
            FontSpec spec = null;
            if (resources != null) {
                // As with colors, the '$' form is only looked up when resources are supplied.
                if (value.length() > 0 && value.charAt(0) == '$') {
                    String name = value.substring(1);
                    spec = resources.resourceTable.getFont(name);
                    if (spec == null) {
                        throw new IllegalArgumentException("Resource font named <" + name
                                + "> not found.");
                    }
                }
            }
            if (spec == null) {
                // The raw string is kept next to the parsed font so getProperty can return it.
                spec = new FontSpec(value, parseFont(value));
            }
            return spec;
        }
    }

    /**
     * The main difference to <code>toString</code> lays in that this method creates the empty
     * string when the argument is the null reference.
     */
    public static String asString(Object o) {
        if (o == null) {
            return "";
        } else {
            return o.toString();
        }
    }

    public static String nonBlankOrNull(String s) {
        // Whitespace-only strings count as blank and become null; any other string is returned
        // untrimmed.
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        return s;
    }
}
