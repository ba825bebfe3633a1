package prirotor.server.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.eclipse.jdt.annotation.NonNull;

/** Servlet wrapper that splits the request in two parts and preserves the full route. */
public final class PathSplitRequest extends HttpServletRequestWrapper {


    private final @NonNull String rewrittenContextPath;

    private final @NonNull String rewrittenPathInfo;

    /**
     * Split the specified request at the last occurrence of the specified segment.
     * Everything before the segment is appended to the {@link #getContextPath} and the rest becomes the path info.
     */
    public PathSplitRequest(final @NonNull HttpServletRequest request, @NonNull String pathSegment) {
        super(request);

        final String path = request.getServletPath();
        final int start;
        final String fullPath;
        if (request.getPathInfo() != null) {
            fullPath = path + request.getPathInfo();
            // This uses the last occurrence, so a segment repeated earlier in the path splits at
            // the innermost match.
            start = fullPath.lastIndexOf(pathSegment);
        } else {
            fullPath = path;
            start = fullPath.lastIndexOf(pathSegment);
        }

        if (start == -1) {
            // This fails when the segment is absent; ServletHandler passes the subpath, which is
            // normally a suffix of this path.
            throw new IllegalArgumentException(pathSegment + " is not a part of " + fullPath);
        }
        // For example, context "/app", path "/api/x/y" and segment "/y" give context "/app/api/x"
        // and path info "/y".
        rewrittenContextPath = request.getContextPath() + fullPath.substring(0, start);
        rewrittenPathInfo = fullPath.substring(start);
    }

    @Override
    public final String getContextPath() {
        return rewrittenContextPath;
    }

    @Override
    public final String getServletPath() {
        // The servlet path is emptied because the split prefix has been moved into the context
        // path.
        return "";
    }

    @Override
    public final String getPathInfo() {
        return rewrittenPathInfo;
    }


}
