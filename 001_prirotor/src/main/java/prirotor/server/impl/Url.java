package prirotor.server.impl;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * An immutable representation of a URL in one of the following formats:
 * <p>
 * <code>file://localhost/<i>path</i></code><br>
 * <code>file:<i>path</i></code><br>
 * <i>(absolute path)</i><br>
 * <code>http://<i>host</i>:<i>port</i>/<i>path</i></code><br>
 * <code>https://<i>host</i>:<i>port</i>/<i>path</i></code><br>
 * <code>resource://<i>path</i></code>
 */
public final class Url {

//==================================================================================================
// Fields

    public final String protocol;
    private final String host;
    private final int port;
    private final String path;

//==================================================================================================
// Constructor

    private Url(final String protocol, final String host, final int port, final String path) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    /**
     * The trailing slash makes resolve treat the directory as a base instead of resolving against
     * its parent.
     */
    public static Url fromDirectory(final String absolutePath) {
        return parseUrl(absolutePath + "/", false);
    }

    /**
     * Parses the specified URL String into a <code>Url</code> object.
     *
     * @param url a String specifying a URL or an absolute path
     * @return a <code>Url</code> object
     */
    public static Url parse(final String url) {
        return parseUrl(url, false);
    }

    /**
     * Parses the specified Url String into a <code>Url</code> object.
     *
     * @param absolutePathOrUrl the String to be parsed
     * @param allowRelative <code>true</code> if relative paths are allowed;
     *     <code>false</code> otherwise
     * @return a <code>Url</code> object
     */
    public static Url parseUrl(final String absolutePathOrUrl, final boolean allowRelative) {
        ServerUtil.requireNonNull(absolutePathOrUrl, "absolutePathOrUrl");

        int protocolIndex = absolutePathOrUrl.indexOf("://");
        if (protocolIndex != -1) { // there's a protocol
            final String protocol = absolutePathOrUrl.substring(0, protocolIndex);
            return create(protocol.toLowerCase(), absolutePathOrUrl.substring(protocolIndex + 3));
        }

        if (absolutePathOrUrl.startsWith("file:")) {
            String localPath = absolutePathOrUrl.substring(5);
            String withoutSlash;
            // "file:/C:/x" drops its leading slash so the drive letter comes first in the path.
            if (localPath.startsWith("/") && isWindowsDrivePath(withoutSlash = localPath.substring(1))) {
                localPath = withoutSlash;
            }

            return parseLocalPath(localPath, false);
        }

        return parseLocalPath(absolutePathOrUrl, allowRelative);
    }

    private static Url parseLocalPath(final String localPath, final boolean allowRelativePath) {
        if (localPath.startsWith("/") || isWindowsDrivePath(localPath)) {
            // it's absolute
            return create("file", "localhost/" + localPath);
        } else {
            // it's relative
            if (allowRelativePath) {
                return ServerUtil.toFileUrl(localPath);
            } else {
                throw new IllegalArgumentException("Relative paths not allowed");
            }
        }
    }

    /**
     * True for a letter followed by ':' or '|', such as "c:" or "C|/x"; the rest of the string is
     * not checked.
     */
    private static boolean isWindowsDrivePath(final String absolutePath) {
        if (absolutePath.length() < 2) { return false; }
        if (!StringUtil.isAsciiLetter(absolutePath.charAt(0))) { return false; }
        final char separatorChar;
        if ((separatorChar = absolutePath.charAt(1)) != ':' && separatorChar != '|') { return false; }
        return true;
    }

//==================================================================================================
// Methods

    /**
     * Creates a <code>Url</code> using the specified protocol and contents.
     *
     * @param protocol the protocol
     * @param contents the rest of the of the URL
     * @return the newly created URL
     */
    private static Url create(final String protocol, final String contents) {
        int slash = contents.indexOf("/");

        if (protocol.equals("http") || protocol.equals("https")) {
            if (slash == -1) {
                return createHttp(protocol, contents, "");
            } else {
                return createHttp(
                        protocol,
                        contents.substring(0, slash),
                        contents.substring(slash + 1));
            }

        } else if (protocol.equals("file")) {
            if (slash == -1) {
                throw new IllegalArgumentException(
                        "Incomplete file URL " + protocol + "://" + contents);
            } else {
                final String hostname = contents.substring(0, slash);
                String path = contents.substring(slash + 1);
                if (isWindowsDrivePath(path)) {
                    // A Windows drive path: use forward slashes, lower case and a ':' separator.
                    String trimmed = path.replace('\\', '/');
                    trimmed = trimmed.toLowerCase();
                    trimmed = stripLeadingSlash(trimmed);
                    // The second character is forced to ':', so "c|/dir" becomes "c:/dir", and a
                    // bare drive "c:" gains a slash to give "c:/".
                    trimmed = trimmed.charAt(0) + ":" + trimmed.substring(2);
                    if (trimmed.length() == 2) {
                        trimmed += "/";
                    }
                    path = trimmed;
                }
                if (hostname.length() > 0 &&
                        !hostname.equalsIgnoreCase("localhost")) {
                    throw new IllegalArgumentException("Remote file URLs not allowed");
                } else {
                    return new Url(
                            "file",
                            "",
                            -1,
                            normalizePath(path));
                }
            }

        } else if (protocol.equals("resource")) {
            if (StringUtil.isEmpty(contents)) {
                throw new IllegalArgumentException("Resource path is missing.");
            }
            // Separators and wildcard-like characters are refused so a resource path cannot carry
            // a drive, query or fragment.
            int pos = StringUtil.indexOfAny(contents, ": \t\n\r\\!|?#");
            if (pos != -1) {
                char badChar = contents.charAt(pos);
                throw new IllegalArgumentException(
                        "Resource paths may not contain the character " + badChar);
            }
            final String normalizedPath = normalizePath(contents);
            // The stored path loses any leading slash; getPath adds back a leading '/'.
            return new Url("resource", "",
                    -1, stripLeadingSlash(normalizedPath));

        } else {
            throw new IllegalArgumentException("Unknown protocol " + protocol);
        }
    }

    /**
     * Strips any leading slash from a path.
     *
     * @param path a relative path
     * @return a corresponding path without a leading slash
     */
    private static String stripLeadingSlash(final String path) {
        if (path.startsWith("/")) {
            return path.substring(1);
        } else {
            return path;
        }
    }

    /**
     * Creates an HTTP URI.
     *
     * @param protocol the "http" or "https" protocol.
     * @param authority the authority (i.e. the hostname and optional port)
     * @param contents the rest of the URI
     * @return the newly created instance
     */
    private static Url createHttp(
            final String protocol, String authority, final String contents) {
        if (!protocol.equals("http") && !protocol.equals("https")) {
            throw new IllegalArgumentException("Unknown protocol " + protocol);
        }

        int defaultPort = protocol.equals("http") ? 80 : 443;

        // Index just past any user-info '@', or 0 when there is none, so a ':' inside user-info is
        // not taken for the port.
        final int st = authority.indexOf('@') + 1;
        int colon;
        // For an IPv6 literal, look for the port colon after the closing square bracket.
        colon = authority.indexOf("]");
        if (colon == -1) {
            // No IPv6 literal. Just look for a colon after the @.
            colon = authority.indexOf(":", st);
        } else {
            // For "[::1]:8080" the search starts at ']' and finds the port colon; "[::1]" with no
            // port gives -1 and the default port.
            colon = authority.indexOf(":", colon);
        }

        if (colon == -1) {
            // There's no port specified.
            return createFromParts(protocol, authority, defaultPort, contents);
        } else {
            // There's a port specified.
            return createFromParts(
                    protocol,
                    authority.substring(0, colon),
                    Integer.parseInt(authority.substring(colon + 1)),
                    contents);
        }
    }

    /**
     * Creates an <code>Url</code> from its constituent parts.
     *
     * @param protocol the protocol
     * @param hostname the hostname without the port
     * @param port the port number
     * @param path the path
     * @return a newly constructed <code>Url</code>
     */
    private static Url createFromParts(
            final String protocol, final String hostname, final int port, final String path) {
        return new Url(
                protocol,
                hostname,
                port,
                stripLeadingSlash(normalizeUrlPath(path)));
    }

    private static String normalizeUrlPath(final String url) {
        final int split = url.indexOf("://");
        if (split != -1) {
            // first portion of URL
            String urlPrefix = url.substring(0, split + "://".length());

            // Special case file URLs: keep the host part in the prefix.
            if (urlPrefix.equalsIgnoreCase("file://")) {
                final int startSlash = url.indexOf('/', urlPrefix.length());
                urlPrefix = url.substring(0, startSlash + 1);
            }

            // Recursively normalize the remainder.
            final String suffix = url.substring(urlPrefix.length());
            return urlPrefix + normalizeUrlPath(suffix);
        } else {
            return normalizePath(url);
        }
    }

    /**
     * Normalizes the specified path.
     *
     * @param path a path to be normalized
     * @return the corresponding normalized path
     */
    private static String normalizePath(final String path) {
        final String[] splits = StringUtil.split(path, '/');
        final Stack<String> pathList = new Stack<String>();
        for (int i = 0; i < splits.length; ++i) {
            if (splits[i].equals("..")) {
                // ".." removes the last segment; going above the first segment throws instead of
                // clamping at the root.
                popPathSegment(path, pathList);
            } else if (splits[i].equals(".")) {
                // Appending a dummy empty string will ensure that
                // we get a trailing slash after joining
                pathList.push("");
            } else {
                pathList.push(splits[i]);
            }
        }
        String normalized = StringUtil.join(pathList, "/");
        // A trailing "." or ".." marks a directory, so a slash is added, e.g. "a/b/.." gives "a/".
        if (path.endsWith("/.") || path.endsWith("/..")) {
            normalized += "/";
        }
        // Repeats until no "//" is left, so "a///b" becomes "a/b".
        return replaceAll(normalized, "//", "/");
    }

    private static void popPathSegment(final String path, final Stack<String> pathList) {
        try {
            pathList.pop();
        } catch (EmptyStackException e) {
            throw new IllegalArgumentException("Path, " + path + ", references above root");
        }
    }

    private static String replaceAll(String path, String originalString, String targetString) {
        while (true) {
            int pos = path.indexOf(originalString);
            if (pos != -1) {
                final String preSlash = path.substring(0, pos);
                final String postSlash = path.substring(pos + originalString.length());

                path = preSlash + targetString + postSlash;
            } else {
                return path;
            }
        }
    }

    /**
     * Returns the path of this URL.
     *
     * @return the path of this URL
     */
    public final String getPath() {
        if (protocol.equals("resource")) {
            return "/" + path;

        } else {
            return path;
        }
    }

//==================================================================================================
// Object methods

    @Override public final String toString() {
        // equals and hashCode use this string, so Urls that differ only in a default port or
        // protocol case are equal.
        return protocol + "://" + host + getPortSuffix() + "/" + path;
    }

    /**
     * Returns the suffix of this URL consisting of the port number. If the protocol does not support
     * a port number or if the protocol is set to its default value, then an empty string is returned.
     *
     * @return the port suffix of this URL
     */
    private String getPortSuffix() {
        if (protocol.equals("http")) {
            if (port == 80) {
                return "";
            } else {
                return ":" + port;
            }

        } else if (protocol.equals("https")) {
            if (port == 443) {
                return "";
            } else {
                return ":" + port;
            }

        } else {
            return "";
        }
    }


//==================================================================================================
// Resolution

    /**
     * Resolves the specified relative, absolute, or compete path as a <code>Url</code> object.
     *
     * @param path a relative, absolute, or complete path
     * @return the corresponding <code>Url</code> object
     */
    public final Url resolve(String path) {
        ServerUtil.requireNonNull(path, "path");

        // The prefix test ignores case, matching parseUrl, which lower-cases the protocol.
        if (path.toLowerCase().startsWith("file://") || path.toLowerCase().startsWith("http://")
                || path.toLowerCase().startsWith("https://")
                || path.toLowerCase().startsWith("resource://")) {
            // It's a complete URL. Just parse it.
            return parseUrl(path, false);
        }

        // For the remaining cases, we need a root path.
        final String root = protocol + "://" + host + getPortSuffix() + "/";

        if (path.startsWith("/")) {
            // It's an absolute path.
            return parseUrl(root + path, false);

        }

        if (protocol.equals("file") && isWindowsDrivePath(path)) {
            return parseUrl(root + path, false);
        }

        // It's a relative path. If this URL does not end in a slash, resolve against its parent.
        if (!this.path.endsWith("/")) {
            // "/../" lets normalizePath drop the last segment, e.g. base "a/b.txt" with "c.txt"
            // gives "a/c.txt".
            path = "/../" + path;
        }

        return parseUrl(root + getPath() + path, false);
    }


//==================================================================================================
// Object overrides

    @Override public final boolean equals(final Object obj) {
        if (obj instanceof Url) {
            final Url fileUrl = (Url) obj;
            return toString().equals(fileUrl.toString());
        } else {
            return false;
        }
    }

    @Override public final int hashCode() {
        return toString().hashCode();
    }
//==================================================================================================
// Methods

    /**
     * Determines whether this <code>Url</code> refers to a resource.
     *
     * @return <code>true</code> if this <code>Url</code> refers to a resource; <code>false</code>
     *     otherwise
     */
    public final boolean isResource() {
        return protocol.equalsIgnoreCase("resource");
    }

}
