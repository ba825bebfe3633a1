/*
 * Serves the applet configuration of a named web map as UTF-8 XML. The name is looked up through
 * WebMapConfigs, so aliases resolve.
 */
package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet that returns web map configuration files as XML.
 */
public final class WebMapConfigServlet extends HttpServlet {
	
	private static final Logger logger = Logger.getLogger("prirotor.server.webmapmodule.GetWebMapConfig");
	private final WebMapConfigs webMapConfigs;

	public WebMapConfigServlet(WebMapConfigs webMapConfigs) {
		this.webMapConfigs = webMapConfigs;
	}
	
	/** All GET requests are handled in the same way as POST requests. */
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}
	
	@SuppressWarnings("resource")
	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String webMapName;
		try {
			// A missing name gives 400 with the message of the thrown exception.
			webMapName = ServerUtil.requireParameter(request, "name");
		}
		catch (Exception e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		
		AppletMapConfig am;
		// This is null both for an unknown name and for a web map without an AppletMap part.
		if ((am = webMapConfigs.getAppletMap(webMapName)) == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					String.format("No web map configuration with name '%s'.", webMapName));
			return;
		}
		
		// The content type is set before the output stream is opened, so it goes out with the
		// headers.
		response.setContentType("text/xml; charset=UTF-8");
		// try-with-resources closes the stream whether or not writing succeeds.
		try (ServletOutputStream out = response.getOutputStream()) {
			@SuppressWarnings("null")
			XmlConfigWriter w = new XmlConfigWriter(am.node);
			w.write(out, true);
		} catch (ConfigException e) {
			logger.error("Failed to create <GeoMap> configuration for the web map applet.", e);
		}
	}

}
