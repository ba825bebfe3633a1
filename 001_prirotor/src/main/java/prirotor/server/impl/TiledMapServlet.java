/*
 * Serves the loading image of the tiled map named by the "name" parameter, and answers GET the
 * same way as POST. The name is resolved through WebMapConfigs, so aliases work.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class TiledMapServlet extends HttpServlet {

	private final WebMapConfigs webMapConfigs;

	public TiledMapServlet(WebMapConfigs webMapConfigs) {
		this.webMapConfigs = webMapConfigs;
	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String tiledMapName;
		if ((tiledMapName = ServerUtil.requireParameterOrError(request, "name", response)) == null) {
			return; // error has already been sent.
		}
		
		TiledMapConfig tm;
		// This is null both when no web map has that name and when the web map has no TiledMap
		// part; both cases give 400.
		if ((tm = webMapConfigs.getTiledMap(tiledMapName)) == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					String.format("No WebMap configuration with name '%s'.", tiledMapName));
			return;
		}
		
		// The configured image handler writes the whole response.
		tm.loadingImage.handle(request, response);
	}

	/** All GET requests are handled in the same way as POST requests. */
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}
}
