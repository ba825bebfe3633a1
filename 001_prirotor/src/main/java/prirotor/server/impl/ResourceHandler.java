/*
 * Serves classpath resources found below a package-style base path, with headers taken from the
 * shared CacheTimes. An empty sub-path or a missing resource returns false, so the router can fall
 * through.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;

public final class ResourceHandler implements HttpRequestHandler {

    private final @NonNull Class<?> resourceClass;
    private final @NonNull String basePath;
    private final @NonNull CacheTimes headers;


    /** Construct a resource handler anchored to the specified class and base path. */
    private ResourceHandler(final @NonNull Class<?> resourceClass, @NonNull String basePath, @NonNull CacheTimes headers) {
        this.resourceClass = resourceClass;
        this.basePath = basePath;
        this.headers = headers;
    }

    public ResourceHandler(@NonNull String basePath, @NonNull CacheTimes headers) {
        // A dotted name becomes an absolute classpath folder: "web.static" gives "/web/static/".
        // The leading slash stops getResourceAsStream from resolving against ResourceHandler's own
        // package.
        this(ResourceHandler.class, "/" + StringUtils.replaceChars(basePath, '.', '/') + '/', headers);
    }


    /** {@inheritDoc} */
    @Override
    public final boolean handle(final HttpServletRequest request, final HttpServletResponse response, final @NonNull String path) throws IOException {

        // An empty sub-path is declined instead of looking up the base folder itself.
        if (path.length() == 0) {
            return false;
        }

        final String resource = basePath + path;
        try (final InputStream in = resourceClass.getResourceAsStream(resource)) {
            if (in == null) {
                return false;
            } else {
                // Headers are set before the output stream is obtained, since they cannot change
                // once the body starts.
                headers.setCacheHeaders(response, resource);

                try (ServletOutputStream out = response.getOutputStream()) {
                    Streams.copy(in, out);
                }
            }
        }
        return true;
    }


    @Override
    public final void destroy() {

    }
}
