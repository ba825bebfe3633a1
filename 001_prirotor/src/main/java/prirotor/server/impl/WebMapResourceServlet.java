/*
 * Streams resources for applet maps. A resource URL with the internal prefix is mapped through the
 * applet map's resource table to a local file. An http or https URL is fetched and copied to the
 * response, but only when its host resolves to no loopback, link-local or wildcard address. The
 * web map is looked up through WebMapConfigs by name or alias; a missing map gives 400, and a
 * missing or refused resource gives 404.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet that returns resources, such as files and images, for web maps.
 */
public final class WebMapResourceServlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger("prirotor.server.webmapmodule.GetWebMapResource");
	private final WebMapConfigs webMapConfigs;

	public WebMapResourceServlet(WebMapConfigs webMapConfigs) {
		this.webMapConfigs = webMapConfigs;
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
		
		// A null request ends the call with nothing written.
		if (request == null)
			return;

		String webMapName;
		if ((webMapName = ServerUtil.requireParameterOrError(request, "name", response)) == null)
			return;
		
		String resourceUrl;
		if ((resourceUrl = ServerUtil.requireParameterOrError(request, "url", response)) == null)
			return;

		if (logger.isDebugEnabled()) {
			logger.debug("name=" + webMapName + ", url=" + resourceUrl);
		}

		AppletMapConfig am;
		if ((am = webMapConfigs.getAppletMap(webMapName)) == null) {
			if (logger.isDebugEnabled())
				logger.debug("applet map not found: " + webMapName );
			response.sendError(HttpServletResponse.SC_BAD_REQUEST,
					String.format("No applet map configuration with name '%s'.", webMapName));
			return;
		}

		// Only exact keys of the applet map's resource table resolve, and the key is the whole URL
		// with its prefix.
		if (resourceUrl.startsWith("http://i.iii/")) {  // This is just an internal URL scheme.
			// Load resource from a configured path.
			Url configResourceUrl;
			{
				String str = am.resources.get(resourceUrl);
				// A missing table entry leaves the URL null, which gives 404.
				configResourceUrl = str == null ? null : Url.parse(str);
			}

			if (configResourceUrl == null) {
				if (logger.isDebugEnabled())
					logger.debug("resource not found: " + resourceUrl );
				response.sendError(HttpServletResponse.SC_NOT_FOUND,
						"No such resource: " + resourceUrl );
				return;
			}

			File resourceFile = ServerUtil.urlToFile(configResourceUrl);
			// A table entry whose file does not exist on disk also gives 404.
			if (!resourceFile.exists()) {
				if (logger.isDebugEnabled())
					logger.debug("file resource not found: " + configResourceUrl);
				response.sendError(HttpServletResponse.SC_NOT_FOUND,
						"No such resource: " + configResourceUrl);
				return;
			}

			try (ServletOutputStream out = response.getOutputStream()) {
				ServerUtil.copyFileTo(resourceFile, out);
			}
		}

		else if (resourceUrl.startsWith("http://") || resourceUrl.startsWith("https://")) {
			// Load resource over HTTP(S).
			URL httpUrl;
			try {
				// A string that the URL parser rejects is reported as 404, not 400, like the other
				// resource failures here.
				httpUrl = new URL(resourceUrl);
			}
			catch (MalformedURLException e) {
				if (logger.isDebugEnabled())
					logger.debug("bad url: " + resourceUrl);
				response.sendError(HttpServletResponse.SC_NOT_FOUND,
						"No such resource: " + resourceUrl );
				return;
			}

			// The host is resolved before the fetch. If any of its addresses is loopback,
			// link-local or wildcard, or the host cannot be resolved, the fetch is refused with
			// 404.
			if (!isAllowedHost(httpUrl)) {
				if (logger.isDebugEnabled())
					logger.debug("url host not allowed: " + resourceUrl);
				response.sendError(HttpServletResponse.SC_NOT_FOUND,
						"No such resource: " + resourceUrl );
				return;
			}

			try (ServletOutputStream out = response.getOutputStream()) {
				URLConnection conn = httpUrl.openConnection();
				// The remote body is copied as it arrives; the remote content type and status are
				// not passed on.
				Streams.copy(conn.getInputStream(), out);
			}
			catch (IOException e) {
				if (logger.isDebugEnabled())
					logger.debug("loading url failed: " + resourceUrl);
				response.sendError(HttpServletResponse.SC_NOT_FOUND,
						"No such resource: " + resourceUrl);
				return;
			}
		}

	}

	private static boolean isAllowedHost(URL url) {
		try {
			for (InetAddress addr : InetAddress.getAllByName(url.getHost())) {
				if (addr.isLoopbackAddress() || addr.isLinkLocalAddress() || addr.isAnyLocalAddress())
					return false;
			}
			return true;
		}
		catch (UnknownHostException e) {
			return false;
		}
	}

}
