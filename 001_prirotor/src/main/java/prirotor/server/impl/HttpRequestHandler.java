/*
 * Contract for a route target: handle returns true once it has answered, or false to let the
 * router try the next matching route. destroy runs when the router is torn down.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

public interface HttpRequestHandler {

    /** Handle a HTTP request. */
    public boolean handle(HttpServletRequest request, HttpServletResponse response, @NonNull String path) throws ServletException, IOException;


    public void destroy();
}
