package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Hands the tiled map of a web map to a page that may show it: GetHandle?name=NAME[&amp;key=K].
 * NAME is a web map or an alias of one; the calling page is the Referer. The web map access
 * controller decides (a diagnostics page of NAME, the plug-in access controller, the allowed sites
 * of NAME). The reply (JavaScript unless outputFormat says otherwise, see ServerUtil.createOutput)
 * names the tile cacher, the tile service (an address relative to the module, or an external
 * one), the copyright and the milliseconds after which the page asks again.
 */
public final class HandleServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger("prirotor.server.webmapmodule.GetHandle");
	private final WebMapConfigs webMapConfigs;
	private final WebMapAccessController accessController;

	public HandleServlet(WebMapConfigs webMapConfigs, WebMapAccessController accessController) {
		this.webMapConfigs = webMapConfigs;
		this.accessController = accessController;
	}

	/** All GET requests are handled in the same way as POST requests. */
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// CORS allows any origin, because the page that asks is usually on another site.
		RequestUtil.setCorsHeaders(response, "*", "GET,POST");
		ServerUtil.setNoCacheHeaders(response);
		// The writer is made before any check, so the errors below are written in the requested
		// output format too.
		ResponseWriter writer = ServerUtil.createOutput(request, response, "javascript", null, true);

		String name;
		// A missing name is answered with 400 before any lookup.
		if ((name = request.getParameter("name")) == null) {
			writer.writeError("PARAM_ERROR", "Missing parameter: name", HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		WebMapDefinition webMap;
		// A web map that has no tiled map is answered just like an unknown name.
		if ((webMap = webMapConfigs.getWebMap(name)) == null || webMap.tiledMap == null) {
			writer.writeError("PARAM_ERROR", String.format("No tiled web map with name '%s'.", name),
					HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// A request from no page is decided by the allowNotReferred of the name.
		String caller = request.getHeader("referer") == null ? "" : request.getHeader("referer");
		// Only a result of 1 lets the request through. A result of 3 gets its own message, and
		// every other value gets the general refusal.
		int result = accessController.checkAccess(name, ServerUtil.getKeyParameter(request), caller, null, false);
		if (result != 1) {
			String message = result == 3 ? "May no longer be used from this page." : "May not be used from this page.";
			if (logger.isDebugEnabled())
				logger.debug("GetHandle for " + name + " from " + caller + " refused (" + result + ").");
			writer.writeError("ACCESS_DENIED", message, HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		TiledMapConfig tiledMap = webMap.tiledMap;
		writer.beginRoot("handle");
		writer.writeAttribute("name", tiledMap.name);
		// An external URL takes precedence over the base URL. With neither of them, no url
		// attribute is written.
		if (tiledMap.externalUrl != null) {
			writer.writeAttribute("url", tiledMap.externalUrl.toString());
		} else if (tiledMap.baseUrl != null) {
			writer.writeAttribute("url", tiledMap.baseUrl);
		}
		if (StringUtils.isNotEmpty(tiledMap.copyright)) {
			writer.writeAttribute("copyright", tiledMap.copyright);
		}
		writer.writeValue("sessionTimeout", Long.toString(webMap.sessionTimeout));
		writer.endRoot();
		writer.finish();
	}

}
