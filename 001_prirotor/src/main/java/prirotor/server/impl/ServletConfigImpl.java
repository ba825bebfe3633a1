/*
 * Supplies one name, context and parameter map to both servlets and filters.
 */
package prirotor.server.impl;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ServletConfigImpl implements FilterConfig, ServletConfig {
    private final ServletContext servletContext;
    private final @Nullable String name;
    private final @NonNull HashMap<String, String> initParams;

    /**
     * A null map becomes an empty one, so getInitParameter returns null for any name instead of
     * throwing. A map that is passed in is stored as is, so the caller's later changes show
     * through.
     */
    public ServletConfigImpl(ServletContext servletContext, @Nullable String name, @Nullable HashMap<String, String> initParams) {
        this.servletContext = servletContext;
        this.name = name;
        if (initParams == null) {
            this.initParams = new HashMap<>();
        } else {
            this.initParams = initParams;
        }
    }

    @Override
    public final String getInitParameter(String s) {
        return initParams.get(s);
    }

    @Override
    public final Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(initParams.keySet());
    }

    @Override
    public final ServletContext getServletContext() {
        // May be null, since WebAppRouter accepts a null context.
        return servletContext;
    }

    @Override
    @Nullable
    public final String getServletName() {
        return name;
    }

    @Override
    @Nullable
    public final String getFilterName() {
        return name;
    }
}
