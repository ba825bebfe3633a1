package prirotor.server.impl;

import java.io.IOException;
import java.net.SocketException;

import javax.imageio.IIOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** Service that writes a map image, made by a named map producer, to a client. */
public final class GetMapImageServlet extends HttpServlet {
	
	/**
	 * The logger name is shared with GetMap logging elsewhere, so its log settings apply here too.
	 */
	private static final Logger LOG = Logger.getLogger("prirotor.server.mapmodule.mapproducer.GetMap");
	private final MapProducers producers;
	private final ServiceAccessManager accessControl;
	private final RollingLogger usageLog;
	private final BaseAccessController aliasService;
	/**
	 * Passed to every MapRequest this servlet makes.
	 */
	private final int maxTileSize;


	/** Constructor */
	public GetMapImageServlet(MapProducers producers, RollingLogger usageLog, BaseAccessController aliasService, ServiceAccessManager accessControl, int maxTileSize) {
		
		this.producers = producers;
		this.usageLog = usageLog;
		this.aliasService = aliasService;
		this.accessControl = accessControl;
		this.maxTileSize = maxTileSize;
	}

	/** Handles the GET request */
	@Override
	protected final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// GET and POST are handled identically.
		doPost(request, response);
	}

	/** Handles the POST request */
	@Override
	protected final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		
		// Record start time, so that we can calculate the time it took to handle the request.
		final long t0 = System.currentTimeMillis();
		
		// Enable CORS.
		RequestUtil.setCorsHeaders(response, "*", "GET,POST");

		// Get parameter values.
		final String name = request.getParameter("name");
		// The name is required before any logging, alias lookup or access check.
		if (name == null)
			{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter: name");
			return;
			}
		
		if (LOG.isDebugEnabled())
			LOG.debug("Request: " + request.getQueryString());
		
		ServiceAccessManager.AccessResult accessResult = null;

		// Aliases have a different access rule.
		MapProducerInfo mapProducer;
		// Aliases are checked against the alias service and skip the normal access check, so
		// accessResult stays null.
		if (producers.aliases.get().hasAlias(name))
			{
			// Only status 3 is rejected here; every other alias status goes on to the producer
			// lookup.
			int aliasStatus = aliasService.checkAccess(name, request.getRequestURL().toString());
			// 3 means the alias has expired.
			if (aliasStatus == 3)
				{
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Alias '%s' has expired.", name));
				return;
				}
			
			// An alias resolves to a producer name, while a direct name resolves through its
			// service URL.
			final String producerName = producers.resolveAlias(name);
			mapProducer = producers.getProducer(producerName);
			// Alias usage is logged only once a producer is found, so unknown alias targets are
			// not counted.
			if (mapProducer != null)
				accessControl.logUsage(request, "map2", "map", name, 1);
			}
		else
			{
			// The access result is checked only after the producer lookup, so an unknown name
			// gives 400 before any denial.
			accessResult = accessControl.checkAccess(request, "map2", "map", name, true);
			String accessUrl = accessControl.getServiceUrlFor("map2", "map", name);
			mapProducer = producers.getProducer(accessUrl);
			}
		
		if (mapProducer == null)
			{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No map producer with name '%s'.", name));
			return;
			}
		
		// accessResult is null for aliases, so they never reach this denial.
		if ((accessResult != null) && !accessResult.isGranted())
			{
			accessResult.writeResponse(response);
			return;
			}
		
		// The server is running full on image generation.
		if (PoolLoadRegistry.isOverloaded())
			{
			// Rejected only after access checks, so overload shows as 503 only to permitted
			// callers.
			if (LOG.isTraceEnabled()) LOG.trace(name + ": preventing GetMap");
			// The 503 is sent without a message text.
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			return;
			}

		// Make map image.
		MapRequest mapRequest = new MapRequest(mapProducer, request, this.maxTileSize);
		// Runs on the producer's worker executor; the fields read below assume it has finished
		// when processJob returns.
		mapProducer.workers.processJob(mapRequest);
		
		// Early return if the parameters are damaged.
		if (mapRequest.enabled)
			{
			// After processJob, label holds the missing parameter names in this case and the error
			// text in the case below.
			final String errorMessage = String.format("Missing parameter(s): %s", mapRequest.label);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, errorMessage);
			LOG.warn(errorMessage);
			return;
			}
		
		// Return a 500 error in case of internal error.
		if (mapRequest.image == null)
			{
			// The same error text is both logged and sent to the client.
			LOG.error(mapRequest.label);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, mapRequest.label);
			return;
			}

		// Used for performance logging.
		final long t1 = System.currentTimeMillis();
		
		// Write the image to the response.
		if (LOG.isDebugEnabled()) LOG.debug("Writing image " + name);
		// Time t1 to t2 covers encoding and the network write.
		try {
			// SocketException and IIOException are taken as a lost client. The method then returns
			// without timing or usage logging.
			ServerUtil.writeEncodedResponse(response, mapRequest);
		} catch (SocketException | IIOException exception) {
			// This happens when a client loses connection.
			return;
		} catch (Exception exception) {
			LOG.error(exception, exception);
			throw new ServletException(exception);
		}
		
		// Timing and usage logging are reached only after the image was fully written.
		if (LOG.isDebugEnabled())
			{
			final long t2 = System.currentTimeMillis();
			LOG.debug("Map production time=" + (t1 - t0) + " map writing time=" + (t2 - t1));
			}
		
		// Log the access if the producer asks for it.
		if (mapProducer.logAccess)
			usageLog.logEvent("GM", name, RequestUtil.getNormalizedClientAddress(request));
	}

}
