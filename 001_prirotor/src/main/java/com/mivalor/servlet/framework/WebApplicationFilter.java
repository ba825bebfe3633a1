/*
 * Hands each HTTP request to a router read from a servlet context attribute during init, passing
 * the request path without the context path and the character after it; requests get status 500
 * while no router is set.
 */
package com.mivalor.servlet.framework;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import prirotor.server.impl.WebAppRouter;

public final class WebApplicationFilter implements Filter
{
    /**
     * Set by init and cleared by destroy; null whenever the named context attribute was absent.
     */
    private WebAppRouter servletContextApp = null;

    public WebApplicationFilter()
    {
    }

    public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        if( servletContextApp == null ) {
            resp.sendError(500, "Missing the web application servlet context attribute.");
            return;
        }

        String ctxPath = req.getContextPath();
        String reqURI = req.getRequestURI();
        // Skips the context path plus one slash, e.g. context "/app" with URI "/app/users/5" gives
        // "users/5", while URI "/app" leaves "" since 5 exceeds 4.
        String reqPath = "";
        if( ctxPath.length() + 1 <= reqURI.length() )
            reqPath = reqURI.substring(ctxPath.length() + 1);

        servletContextApp.dispatch(req, resp, chain, reqPath);
        return;
    }

    public final void init(FilterConfig config)
    {
        // The attribute name comes from the init parameter and defaults to "webapp".
        String attrName = config.getInitParameter("webappAttributeName");
        if( attrName == null ) attrName = "webapp";
        
        // Throws ClassCastException if the attribute holds any other type.
        servletContextApp = (WebAppRouter)config.getServletContext().getAttribute(attrName);
    }

    public final void destroy()
    {
        // After this, doFilter answers every request with 500.
        servletContextApp = null;
    }
}
