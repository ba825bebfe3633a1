/*
 * Keeps an ordered list of path patterns, each bound to an HttpRequestHandler. The add methods
 * wrap files, classpath resources, servlets, redirects or another router in a handler and append
 * it. dispatch strips the matched prefix and tries handlers in insertion order. If none accepts,
 * it passes the request on through the FilterChain. destroy calls every handler's destroy.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class WebAppRouter {

    // Opaque handle returned when a route is added
    public static final class Token {
        /**
         * Only this class can create tokens, so each token identifies exactly one mapping.
         */
        private Token() {}
    }

    /**
     * A route: a path pattern, the handler it leads to and the token that removes it. A pattern
     * "x*" matches every path that starts with "x" (prefix "x", suffix ""); a pattern without '*'
     * matches only itself (suffix null).
     */
    public static final class Mapping {
        public final @NonNull String prefix;
        public final @Nullable String suffix;
        public final @NonNull HttpRequestHandler handler;
        public final @NonNull Token token;

        public Mapping(@NonNull String pattern, @NonNull HttpRequestHandler handler, @NonNull Token token) {
            final int star = pattern.indexOf('*');
            if (star == -1) {
                this.prefix = pattern;
                this.suffix = null;
            } else {
                this.prefix = pattern.substring(0, star);
                this.suffix = pattern.substring(star + 1);
            }
            this.handler = handler;
            this.token = token;
        }
    }

    /**
     * Checked in list order, so an earlier addition wins over a later one for the same path.
     */
    public final @NonNull ArrayList<Mapping> routes = new ArrayList<>();
    private final @Nullable ServletContext servletContext;

    public WebAppRouter(@Nullable ServletContext servletContext) {
        this.servletContext = servletContext;
    }


    public final @NonNull Token addFileRoute(@NonNull String path, File target, @NonNull ResourceMappings meta, boolean showDirectory) {
        return addHandler(path, new FileHandler(target, meta.registry, showDirectory));
    }


    public final @NonNull Token addResourceRoute(@NonNull String path, @NonNull String basePath, @NonNull ResourceMappings meta) {
        return addHandler(path, new ResourceHandler(basePath, meta.registry));
    }


    public final @NonNull Token addNestedRouter(@NonNull String path, WebAppRouter router) {
        return addHandler(path, new NestedRouterHandler(router));
    }


    public final @NonNull Token addServlet(@NonNull String path, @NonNull Servlet servlet, String name, HashMap<String, String> initParameters) throws ServletException {
        // init runs before the route is added, so a ServletException leaves the routes unchanged.
        servlet.init(new ServletConfigImpl(servletContext, null, initParameters));
        return addHandler(path, new ServletHandler(servlet));
    }


    public final @NonNull Token addRedirect(String path, String target) {
        return addHandler(path, new RedirectHandler(target));
    }

    public @NonNull Token addHandler(@NonNull String path, @NonNull HttpRequestHandler handler) {
        // Every call creates a new Token, so adding the same pattern twice gives two separate
        // mappings.
        final Mapping mapping = new Mapping(path, handler, new Token());
        routes.add(mapping);
        return mapping.token;
    }

    public final void dispatch(HttpServletRequest request, HttpServletResponse response, FilterChain chain, @NonNull String path) throws IOException, ServletException {

        for (Mapping mapping : routes) {
            // Prefix and suffix are tested separately and may overlap, so "ab*b" also matches
            // "ab".
            if (mapping.suffix != null ? path.startsWith(mapping.prefix) && path.endsWith(mapping.suffix) : path.equals(mapping.prefix)) {
                String subPath = path.substring(mapping.prefix.length());
                // A false return moves on to later mappings.
                if (mapping.handler.handle(request, response, subPath)) {
                    return;
                }
            }
        }

        // With a null chain, an unmatched request is left unanswered here.
        if (chain != null) {
            chain.doFilter(request, response);
        }
    }


    public final void destroy() {
        for (Mapping mapping : routes) {
            // Each handler gets its own try, so one failure does not stop the rest. Without a
            // context, the exception is dropped.
            try {
                mapping.handler.destroy();
            } catch (Throwable e) {
                if (servletContext != null) {
                    servletContext.log("Exception during destruction of a WebApplication.", e);
                }
            }
        }
    }
}
