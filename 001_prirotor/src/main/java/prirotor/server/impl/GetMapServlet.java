/*
 * Serves web map scripts, with GET delegated to POST and CORS open to any origin. A listMaps
 * request returns the web map names visible to the key parameter, joined by commas, as plain text.
 * Otherwise the map parameter is access-checked and resolved to a service URL, which selects a
 * WebMapConfig whose script is returned as JavaScript.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;

public final class GetMapServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger("prirotor.server.webmap5module.GetMap");

	private final ServiceAccessManager registry;
	private final Map<String, WebMapConfig> maps;
	
	public GetMapServlet(@NonNull ServiceAccessManager registry, @NonNull Map<String, WebMapConfig> maps) {
		this.registry = registry;
		this.maps = maps;
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	
	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestUtil.setCorsHeaders(response, "*", "GET,POST");

		try {
			final String key = ServerUtil.getKeyParameter(request);
			
			final String map = request.getParameter("map");
			// Presence alone triggers listing, even with an empty value, and listing takes
			// precedence over the map parameter.
			final boolean list = request.getParameter("listMaps") != null;

			if (list) {
				response.setContentType("text/plain;charset=UTF-8");
				writeResponse(
						response,
						StringUtils.join(ServerUtil.getWebmapNames(key, this.registry), ","));
				return;
			}
			
			if (map == null) throw new RaveException("Bad parameters.");

			final ServiceAccessManager.AccessResult accessResult = this.registry.checkAccess(request, "webmap5", "map", map, true);
			if (!accessResult.isGranted()) {
				// A denied request is answered by the AccessResult itself, and no script is
				// written.
				accessResult.writeResponse(response);
				return;
			}
			
			final String webMapUrl = this.registry.getServiceUrlFor("webmap5", "map", map);
			// An empty URL makes the servlet return without writing any body.
			if (!webMapUrl.isEmpty()) {
				final WebMapConfig config = this.maps.get(webMapUrl);
				if (config == null) throw new RaveException("Map not found");

				response.setContentType("application/javascript;charset=UTF-8");
				writeResponse(
						response,
						config.script);
			}
		} catch (Exception e) {
			final String message = "Error processing request: " + e.getMessage();
			
			// Every failure, including missing parameters and unknown maps, is reported with
			// status 503 and the exception message.
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, message);	// 503
			
			logger.error(message, e);
		}
	}
	
	/**
	 * The data is encoded as UTF-8 to match the declared charset. Try-with-resources closes the
	 * output stream afterwards.
	 */
	private static void writeResponse(final @NonNull HttpServletResponse response, final @NonNull String data) throws IOException {
		try (final OutputStream os = response.getOutputStream()) {
			os.write(data.getBytes("UTF-8"));
			os.flush();
		}
	}
}
