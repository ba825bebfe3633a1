/*
 * Adapts a Servlet to a route, calling it with a request whose paths are re-split around the
 * routed sub-path.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

public final class ServletHandler implements HttpRequestHandler {

    private final Servlet servlet;


    public ServletHandler(Servlet servlet) {
        this.servlet = servlet;
    }


    @Override
    public final boolean handle(HttpServletRequest request, HttpServletResponse response, @NonNull String path) throws ServletException, IOException {
        // Handler only sees part of the context path
        final HttpServletRequest filtered = new PathSplitRequest(request, path);
        servlet.service(filtered, response);
        return true;
    }

    @Override
    public final void destroy() {
        servlet.destroy();
    }
}
