package prirotor.server.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DebugDirectiveProcessor {

    DebugDirectiveProcessor() { }

    /**
     * The pattern must match the whole line; group 1 keeps the indentation and group 2 takes
     * everything between the outermost parentheses, since ".*" is greedy and reaches the last ')'.
     */
    static final Pattern DEBUG_PATTERN =
            Pattern.compile("(\\s*)//\\s*#\\s*DEBUG\\s*\\((.*)\\)\\s*");
    static final Pattern TRACE_PATTERN =
            Pattern.compile("(\\s*)//\\s*#\\s*TRACE\\s*\\((.*)\\)\\s*");

    public String text;

    /**
     * Rewrites a single line holding a directive comment such as
     * <code>// #DEBUG(arguments)</code>. If <code>enabledName</code> is not blank, the
     * comment becomes the call <code>enabledName(arguments);</code> with the leading
     * white space kept; otherwise the line is removed. Lines that do not match
     * <code>pattern</code> are returned unchanged.
     *
     * @param line a single line of source text
     * @param pattern the directive pattern to match
     * @param enabledName the name of the call to emit, or a blank value to remove the directive
     * @return the rewritten line
     */
    static String processLine(final String line, final Pattern pattern, final String enabledName) {
        final Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            // A blank or null enabled name turns directive removal on, so the line becomes empty
            // rather than disappearing from the line count.
            final boolean keep = !ServerUtil.isBlank(enabledName);
            if (keep) {
                return matcher.group(1) +        // leading white space
                        enabledName + "(" +      // enabled name
                        matcher.group(2) + ");"; // arguments of the directive
            } else {
                return "";
            }
        } else {
            return line;
        }
    }
}
