/*
 * Redirects every request it receives to one fixed target, whatever the sub-path or method.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class RedirectHandler implements HttpRequestHandler {

    private final String target;

    public RedirectHandler(String target) {
        this.target = target;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean handle(final HttpServletRequest request, final HttpServletResponse response, final String path) throws IOException {
        response.sendRedirect(target);
        // Returning true means routes after this one are never tried for a matching path.
        return true;
    }


    @Override
    public final void destroy() {

    }
}
