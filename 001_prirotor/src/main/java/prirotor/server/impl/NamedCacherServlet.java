/*
 * Serves the loading image of a named tile cacher. GET is passed to POST, which sets CORS headers,
 * requires a name parameter, looks the cacher up in the registry and hands the request and
 * response to that cacher's loading image handler.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;

public final class NamedCacherServlet extends HttpServlet {
	@NonNull
    private final TileCacherRegistry registry;

    public NamedCacherServlet(@NonNull TileCacherRegistry registry) {
        this.registry = registry;
    }

    @Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    	doPost(req, resp);
    }

    @Override
    protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    	RequestUtil.setCorsHeaders(resp, "*", "GET,POST");
        // Check parameters
        final String name;
        // A null name ends the request here, with no further output from this method.
        if ((name = ServerUtil.requireParameterOrError(req, "name", resp)) == null) {
          return;
        }
        //  Look up the cacher with the given name.
        final LocalTileCacher cacher;
        // The name is looked up in the registry as given, with no alias or access checks, and an
        // unknown name gets a 400 response.
        if ((cacher = registry.getCacher(name)) == null) {
          resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No tile cacher with name '%s'.", name));
          return;
        }
        cacher.loadingImage.handle(req, resp);
    }
}
