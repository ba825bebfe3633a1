package prirotor.server.impl;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Sends one tile of a vector tile service dataset in the binary tile format of TileStreamWriter.
 * <p>
 * The path is <code>SERVICE/DATASET/TILE</code>, where TILE is the tile id in decimal (the root
 * tile of a dataset is 4194304). The key must give access to "webmap5:vectortile:SERVICE";
 * <code>compress=true</code> deflates the tile.
 */
public final class VectorTileServlet extends HttpServlet
{
	private static final Logger logger = Logger.getLogger("prirotor.server.webmap5module.VectorTile");

	@NonNull
	private final ConcurrentHashMap<String, VectorTileService> services;
	@NonNull
	private final PriroTorServer server;

	public VectorTileServlet(@NonNull ConcurrentHashMap<String, VectorTileService> services, @NonNull PriroTorServer server)
	{
		this.services = services;
		this.server = server;
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Set before any check, so that error responses carry the CORS headers as well.
		RequestUtil.setCorsHeaders(response, "*", "GET");

		final String[] parts = RequestUtil.getTrimmedPathInfo(request).split("/");
		// Exactly SERVICE/DATASET/TILE; split drops trailing empty strings but keeps inner ones,
		// so "a//b/1" is refused.
		if (parts.length != 3)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Expected vtiles/SERVICE/DATASET/TILE.");
			return;
		}
		final long tileId;
		try
		{
			tileId = Long.parseLong(parts[2]);
		}
		catch (NumberFormatException e)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad tile id: " + parts[2]);
			return;
		}

		final ServiceAccessManager access = this.server.getAccessConfig();
		// Access is checked before the service is looked up, so a refused request gets the access
		// response even for an unknown service.
		final ServiceAccessManager.AccessResult result = access.checkAccess(request, "webmap5", "vectortile", parts[0], true);
		if (!result.isGranted())
		{
			result.writeResponse(response);
			return;
		}

		// Services are kept under their own names; an alias is resolved to that name first.
		final VectorTileService service = this.services.get(access.getServiceUrlFor("webmap5", "vectortile", parts[0]));
		// An unknown service and an unknown dataset both end in 404.
		final WebMapDataset dataset = service == null ? null : service.getDataset(parts[1]);
		if (dataset == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No dataset '" + parts[1] + "' in vector tile service '" + parts[0] + "'.");
			return;
		}

		response.setContentType("application/octet-stream");
		try
		{
			// Only the exact value "true" turns compression on.
			dataset.writeTile(tileId, response.getOutputStream(), "true".equals(request.getParameter("compress")));
		}
		catch (Exception e)
		{
			// Every failure is logged, including those after part of the tile was sent.
			logger.error("Failed to send tile " + tileId + " of " + parts[0] + "/" + parts[1] + ".", e);
			// Only possible while nothing has been sent, which is the case for a tile that did
			// not load in time.
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Error processing request: " + e.getMessage());
		}
	}
}
