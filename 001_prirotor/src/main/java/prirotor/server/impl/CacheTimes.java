package prirotor.server.impl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Response headers for served files, chosen by file extension: the MIME type, the character
 * encoding and how long clients may cache the file.
 */
public final class CacheTimes {

    /** MIME types by extension (lower case, without the dot). */
    public final @NonNull Map<String, String> mimeTypes = new HashMap<>();

    /** Character encodings by extension. */
    public final @NonNull Map<String, String> encodings = new HashMap<>();

    /** Cache lifetimes in milliseconds by extension; files of other extensions get no caching headers. */
    public final @NonNull Map<String, Long> expiryTimes = new HashMap<>();


    /**
     * Sets Content-Type (with charset when an encoding is known), and Cache-Control and Expires
     * when the extension has a cache lifetime. Unknown extensions leave the headers unset.
     */
    public final void setCacheHeaders(@NonNull HttpServletResponse response, @NonNull String fileName) {
        // Only the part after the last dot is looked up. A name with no extension maps to the key
        // "", which can be given types like any other.
        final String extension = extensionOf(fileName);
        final String mimeType = mimeTypes.get(extension);
        final String encoding = encodings.get(extension);
        if (mimeType != null) {
            // The charset goes into the content type itself, e.g. "text/html" with "UTF-8" gives
            // "text/html; charset=UTF-8".
            response.setContentType(encoding == null ? mimeType : mimeType + "; charset=" + encoding);
        } else if (encoding != null) {
            response.setCharacterEncoding(encoding);
        }
        final Long expiry = expiryTimes.get(extension);
        if (expiry != null) {
            // max-age is in seconds and the map holds milliseconds: 86400000 gives max-age=86400.
            // A lifetime under 1000 ms gives max-age=0.
            response.setHeader("Cache-Control", "max-age=" + (expiry.longValue() / 1000L));
            response.setDateHeader("Expires", System.currentTimeMillis() + expiry.longValue());
        }
    }


    /** The content type a file is served with, for listings; "unknown" for extensions not mapped. */
    public final @NonNull String describe(@NonNull String fileName) {
        final String extension = extensionOf(fileName);
        final String mimeType = mimeTypes.get(extension);
        final String encoding = encodings.get(extension);
        if (mimeType == null) {
            return encoding == null ? "unknown" : "charset " + encoding;
        }
        return encoding == null ? mimeType : mimeType + "; charset=" + encoding;
    }


    private static @NonNull String extensionOf(@NonNull String fileName) {
        final int slash = fileName.lastIndexOf('/');
        final int dot = fileName.lastIndexOf('.');
        // A dot before the last slash is in a directory name, so "a.b/c" has no extension.
        if (dot == -1 || dot < slash) {
            return "";
        }
        // A fixed locale keeps the lower-casing the same under every default locale: "Page.HTML"
        // looks up "html".
        return fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }
}
