package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/**
 * Sends a file from a resource folder of a WebMapService (images, styles and other files that web
 * maps use).
 * <p>
 * Parameters: <code>name</code> the WebMapService, <code>folder</code> the name of its
 * ResourceFolder, <code>file</code> the path of the file inside that folder, and the key, which must
 * give access to "webmap5:resource:NAME". The content type comes from the server's MIME mappings;
 * the module's <code>resourceCacheTime</code> (seconds, 0 by default) lets clients cache the files.
 */
public final class ResourceServlet extends HttpServlet
{
	private static final Logger logger = Logger.getLogger("prirotor.server.webmap5module.GetResource");

	@NonNull
	private final ConcurrentHashMap<String, WebMapService> services;
	@NonNull
	private final PriroTorServer server;
	private final int cacheSeconds;

	public ResourceServlet(@NonNull ConcurrentHashMap<String, WebMapService> services, @NonNull PriroTorServer server, @NonNull ConfigNode config)
	{
		this.services = services;
		this.server = server;
		this.cacheSeconds = config.getValue("resourceCacheTime", 0);
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// GET is answered exactly as POST.
		doPost(request, response);
	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Set first, so error replies carry the CORS headers too.
		RequestUtil.setCorsHeaders(response, "*", "GET,POST");

		// Stops at the first missing parameter, checking name, folder and file in that order.
		final String name = ServerUtil.requireParameterOrError(request, "name", response);
		if (name == null)
			return;
		final String folder = ServerUtil.requireParameterOrError(request, "folder", response);
		if (folder == null)
			return;
		final String file = ServerUtil.requireParameterOrError(request, "file", response);
		if (file == null)
			return;

		final ServiceAccessManager access = this.server.getAccessConfig();
		final ServiceAccessManager.AccessResult result = access.checkAccess(request, "webmap5", "resource", name, true);
		if (!result.isGranted())
		{
			result.writeResponse(response);
			return;
		}

		// The service is looked up under the URL the access manager gives for the name. An unknown
		// service and an unknown folder both give the same 404.
		final WebMapService service = this.services.get(access.getServiceUrlFor("webmap5", "resource", name));
		final URI dir = service == null ? null : service.resourceFolders.get(folder);
		if (dir == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No resource folder '" + folder + "' in '" + name + "'.");
			return;
		}

		// The path is resolved inside the folder; one that leads out of it is not served.
		final URI target;
		try
		{
			// Backslashes become slashes, and the URI constructor quotes what a path cannot hold,
			// e.g. a space becomes %20. normalize removes . and .. segments, so ../x climbs out of
			// the folder and is caught below. If the folder URI does not end with a slash,
			// resolving replaces its last segment.
			target = dir.resolve(new URI(null, null, file.replace('\\', '/'), null)).normalize();
		}
		catch (URISyntaxException e)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad file name: " + file);
			return;
		}
		// Only file URIs whose text starts with the folder's text are served. An absolute path
		// given as file resolves outside the folder and fails here.
		final File resource = "file".equals(target.getScheme()) && target.toString().startsWith(dir.toString()) ? new File(target) : null;
		// Directories give the same 404 as missing files.
		if (resource == null || !resource.isFile())
		{
			if (logger.isDebugEnabled())
				logger.debug("resource not found: " + target);
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such resource: " + file);
			return;
		}

		this.server.assets.registry.setCacheHeaders(response, resource.getName());
		if (this.cacheSeconds > 0)
		{
			// Replaces any Cache-Control the registry set. With 3600 the reply allows an hour of
			// caching and Expires is one hour ahead. The 1000L keeps the product in long.
			response.setHeader("Cache-Control", "max-age=" + this.cacheSeconds);
			response.setDateHeader("Expires", System.currentTimeMillis() + this.cacheSeconds * 1000L);
		}
		response.setContentLength((int) resource.length());
		try (ServletOutputStream out = response.getOutputStream())
		{
			ServerUtil.copyFileTo(resource, out);
		}
	}
}
