package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Answers location queries of web maps from a geometry service; the path is the name of the
 * service, and the key must give access to "webmap5:geometry:NAME".
 * <ul>
 * <li>POINT and AREA: parameter <code>q</code>, a query such as
 * <code>{names:['Paris','Lyon'],suffix:',FR',id:'7',replyExtent:'L'}</code>; the answer is JSON,
 * <code>{"id":"7","table":[[status,lat,lon|geometry(,type)(,key)],...]}</code>.</li>
 * <li>HIERARCHY: parameters <code>type</code>, <code>parentType</code> (APCLI, AADM1 or AADM2),
 * <code>host</code> (the country) and optionally <code>parentAdm1</code>; the answer is CSV.</li>
 * </ul>
 * Requests that take longer than logRequestsSlowerThan milliseconds are logged (never when it is
 * negative).
 */
public final class LocationQueryServlet extends HttpServlet
{
	private static final Logger logger = Logger.getLogger("prirotor.server.webmap5module.LocationQuery");

	/** What a servlet instance looks up. */
	public enum QueryType
	{
		POINT, AREA, HIERARCHY
	}

	@NonNull
	private final ConcurrentHashMap<String, GeometryLocationService> services;
	@NonNull
	private final PriroTorServer server;
	@NonNull
	private final QueryType type;
	private final int logRequestsSlowerThan;

	public LocationQueryServlet(@NonNull ConcurrentHashMap<String, GeometryLocationService> services, @NonNull PriroTorServer server,
			@NonNull QueryType type, int logRequestsSlowerThan)
	{
		this.services = services;
		this.server = server;
		this.type = type;
		this.logRequestsSlowerThan = logRequestsSlowerThan;
	}

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// GET is answered like POST, so the parameters may come in the query or in the body.
		doPost(request, response);
	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		final long start = System.currentTimeMillis();
		// The CORS headers are set first, so that browser pages can also read the error and denial
		// responses.
		RequestUtil.setCorsHeaders(response, "*", "GET,POST");
		// The encoding must be set before any parameter is read, or parameters are decoded with
		// the container's default.
		request.setCharacterEncoding("UTF-8");

		final String name = RequestUtil.getTrimmedPathInfo(request);
		final ServiceAccessManager access = this.server.getAccessConfig();
		// Access is checked before the service is looked up, so a denied key cannot tell which
		// services exist.
		final ServiceAccessManager.AccessResult result = access.checkAccess(request, "webmap5", "geometry", name, true);
		if (!result.isGranted())
		{
			result.writeResponse(response);
			return;
		}
		// Services are stored under the service address the access manager gives, not under the
		// bare name from the path.
		final GeometryLocationService service = this.services.get(access.getServiceUrlFor("webmap5", "geometry", name));
		if (service == null)
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No geometry service '" + name + "'.");
			return;
		}

		final String answer;
		try
		{
			switch (this.type)
			{
				case HIERARCHY:
				{
					// A null parameter means the helper has already answered the request; nothing
					// more is written.
					final String kind = ServerUtil.requireParameterOrError(request, "type", response);
					if (kind == null)
						return;
					final String parentType = ServerUtil.requireParameterOrError(request, "parentType", response);
					if (parentType == null)
						return;
					final String host = ServerUtil.requireParameterOrError(request, "host", response);
					if (host == null)
						return;
					// parentAdm1 is optional and may be null.
					answer = service.queryHierarchy(kind, parentType, host, request.getParameter("parentAdm1"));
					response.setContentType("text/csv;charset=UTF-8");
					break;
				}
				default:
				{
					final String query = ServerUtil.requireParameterOrError(request, "q", response);
					if (query == null)
						return;
					// The default branch serves both POINT and AREA.
					answer = this.type == QueryType.POINT ? service.lookupPoint(query) : service.lookupArea(query);
					response.setContentType("application/json;charset=UTF-8");
					break;
				}
			}
		}
		catch (StatusException e)
		{
			logger.error("Error processing request.", e);
			response.sendError(e.getStatusCode(), e.getMessage());
			return;
		}
		catch (RuntimeException e)
		{
			// Malformed queries and failed database queries alike.
			logger.error("Error processing request.", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error processing request: " + e.getMessage());
			return;
		}

		try (OutputStream out = response.getOutputStream())
		{
			// The answer is encoded as UTF-8, matching the charset in the content type.
			out.write(answer.getBytes("UTF-8"));
			out.flush();
		}
		// The time includes writing the answer. Requests that failed returned earlier and are
		// never logged as slow.
		final long time = System.currentTimeMillis() - start;
		// With a threshold of 0, every request that takes at least 1 ms is logged.
		if (this.logRequestsSlowerThan >= 0 && time > this.logRequestsSlowerThan)
			logger.warn("Slow " + this.type + " request to '" + name + "' (" + time + " ms): " + request.getQueryString());
	}
}
