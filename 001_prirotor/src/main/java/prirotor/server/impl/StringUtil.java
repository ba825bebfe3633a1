package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * String helpers shared by the server: splitting, joining, blank tests, file name matching and
 * size and case formatting.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Splits at every occurrence of the separator. Empty parts are kept, also leading and trailing
     * ones: "a  b" on ' ' gives "a", "", "b", and "dir/" on '/' gives "dir", "".
     */
    public static String[] split(final String s, final char separator) {
        final List<String> parts = new ArrayList<String>();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) != -1) {
            parts.add(s.substring(start, pos));
            start = pos + 1;
        }
        // The last part is always added, so the result has at least one entry. For example, ""
        // gives one empty part.
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    public static String join(final String[] parts, final String separator) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The separator goes only between parts; an empty array gives "".
            if (i > 0) sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static String join(final Collection<String> parts, final String separator) {
        final StringBuilder sb = new StringBuilder();
        for (final Iterator<String> i = parts.iterator(); i.hasNext();) {
            sb.append(i.next());
            // The separator is appended only when another part follows; an empty collection gives
            // "".
            if (i.hasNext()) sb.append(separator);
        }
        return sb.toString();
    }

    /** Returns null for null or "", the string itself otherwise. */
    public static String nullIfEmpty(final String s) {
        return isEmpty(s) ? null : s;
    }

    public static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    /** True for null, "" and strings of whitespace only. */
    public static boolean isBlank(final String s) {
        // trim removes every character up to U+0020, so control characters also count as blank.
        return s == null || s.trim().length() == 0;
    }

    /** True when the string has a character other than whitespace. */
    public static boolean hasText(final String s) {
        return !isBlank(s);
    }

    /** The first index in s of any of the given characters, or -1. */
    public static int indexOfAny(final String s, final String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) return i;
        }
        return -1;
    }

    /** a-z or A-Z only; letters of other alphabets give false. */
    public static boolean isAsciiLetter(final char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Whether a file name has the given extension ("xml" or ".xml"), ignoring case. A null or
     * empty extension matches every name.
     */
    public static boolean matches(final String fileName, final String extension) {
        if (isEmpty(extension)) return true;
        final String suffix = extension.startsWith(".") ? extension : "." + extension;
        // Locale.ENGLISH keeps the case folding from depending on the default locale.
        return fileName.toLowerCase(Locale.ENGLISH).endsWith(suffix.toLowerCase(Locale.ENGLISH));
    }

    /**
     * The part of s from start to end with its whitespace normalized: leading and trailing
     * whitespace removed and every inner run of whitespace (line breaks included) made one space.
     */
    public static String normalize(final String s, final int start, final int end) {
        final StringBuilder sb = new StringBuilder(end - start);
        boolean space = false;
        for (int i = start; i < end; i++) {
            final char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                // Space is only remembered after text has been written, so leading whitespace is
                // dropped. It is only written before the next character, so trailing whitespace is
                // dropped too. For example, "  a \n b  " gives "a b".
                space = sb.length() > 0;
            } else {
                if (space) sb.append(' ');
                space = false;
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Mixed case for the part of s from start to end: the first letter of each word upper case,
     * the other letters lower case ("NEW YORK" gives "New York"); the rest of s is kept as it is.
     */
    public static String toMixedCase(final String s, final int start, final int end) {
        // Characters outside start..end are copied unchanged, and the result has the length of s.
        final StringBuilder sb = new StringBuilder(s);
        boolean wordStart = true;
        for (int i = start; i < end; i++) {
            final char c = s.charAt(i);
            if (Character.isLetter(c)) {
                sb.setCharAt(i, wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
                wordStart = false;
            } else {
                // A digit does not start a new word, but other non-letters do. "4TH" gives "4th",
                // and "o'neil" gives "O'Neil".
                wordStart = !Character.isDigit(c);
            }
        }
        return sb.toString();
    }

    /**
     * A byte count in the largest unit (bytes, KB, MB, GB, TB, 1024 each) that keeps the number
     * at least 1, with one decimal: 1536 gives "1.5 KB", 100 gives "100 bytes".
     */
    public static String formatBytes(final long bytes) {
        // Negative counts also take this path, for example "-5 bytes".
        if (bytes < 1024) return bytes + " bytes";
        final String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Division stops at TB, so 2048 TB shows as "2048.0 TB". 1048576 bytes gives 1024 KB, then
        // "1.0 MB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the default locale.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
