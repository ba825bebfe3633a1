/*
 * Lets a whole WebAppRouter act as a single route of another router.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

final class NestedRouterHandler implements HttpRequestHandler {

    private final @NonNull WebAppRouter router;

    NestedRouterHandler(@NonNull WebAppRouter router) {
        this.router = router;
    }


    @Override
    public final boolean handle(HttpServletRequest request, HttpServletResponse response, @NonNull String path) throws ServletException, IOException {

        // The nested router calls doFilter, which clears pending, only when none of its routes
        // accepted the request. The result is therefore true exactly when a nested route answered.
        PassThroughChain chain = new PassThroughChain();
        router.dispatch(request, response, chain, path);

        return chain.pending;
    }


    @Override
    public final void destroy() {
        router.destroy();
    }
}
