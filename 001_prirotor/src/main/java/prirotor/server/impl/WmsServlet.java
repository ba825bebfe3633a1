/*
 * Serves WMS GetCapabilities and GetMap requests. GET is routed to doPost. doPost negotiates the
 * protocol version, requires REQUEST and NAME, and resolves a producer either through an unexpired
 * alias or through the access manager's checks. Capabilities are rendered from a FreeMarker
 * template chosen by params.title; maps run as a job on the producer's workers and are then
 * encoded into the response. Any ParameterException raised along the way becomes a
 * ServiceExceptionReport written in the negotiated version.
 */
package prirotor.server.impl;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

/**
 * Basic WMS server implementation, based on WMS standard.
 */
public final class WmsServlet extends HttpServlet 
{

// VARIABLES

    /**
     * Logger instance.
     */
    private static final Logger LOG = Logger.getLogger("prirotor.server.mapmodule.wms.Wms");
    /**
     * Kept in ascending order, because negotiateVersion walks the array and returns the entry
     * before the first one above the request; index 2 is the default.
     */
    public static final String[] SUPPORTED_VERSIONS = new String[] {"1.1.0", "1.1.1", "1.3.0"};
    @NonNull
    private final WmsProducers producers;
    @NonNull
    private final RollingLogger accessLog;
    @NonNull
    private final ServiceAccessManager accessControl;
    /**
     * Passed unchanged into each NamedParameter built by doPost.
     */
    private final int limit;

// CONSTRUCTORS

    /**
     * Create a WMS servlet with given configuration.
     */
    public WmsServlet(
		@NonNull final WmsProducers producers,
		@NonNull final RollingLogger accessLog,
		@NonNull final ServiceAccessManager accessControl,
		final int limit
    )
    {
		this.producers = producers;
		this.accessLog = accessLog;
		this.accessControl = accessControl;
		this.limit = limit;
    }
    
// MEMBER METHODS

    /**
     * Handler for GET operations.
     */
    @Override
    protected final void doGet(
		@NonNull final HttpServletRequest request,
		@NonNull final HttpServletResponse response
    ) throws IOException
    {
    	// Sharing doPost gives GET and POST identical parameter handling and error reporting.
    	doPost(request, response);
    }

    /**
     * Handler for POST operations.
     */
    @SuppressWarnings("unused")
    @Override
    protected final void doPost(
		@NonNull final HttpServletRequest cRequest,
		@NonNull final HttpServletResponse response
    ) throws IOException
    {
		// CORS headers are set first so that exception reports also carry them.
		RequestUtil.setCorsHeaders(response, "*", "GET,POST");
    	if (LOG.isDebugEnabled())
    	{
    		LOG.debug("Request: " + cRequest.getQueryString());
    	}
		final HttpServletRequest request = new CaseInsensitiveRequest(cRequest);
		final String requestedVersion = request.getParameter("VERSION");
		// The version is negotiated outside the try block so the catch can report errors in that
		// same version.
		final String version = negotiateVersion(requestedVersion);
		if (LOG.isTraceEnabled())
		{
			LOG.trace("Negotiated version is set to: " + version);
		}
		try
		{
			final String operation = WmsExceptionHandler.getRequiredParameter("REQUEST", request);
			final String requestedName = WmsExceptionHandler.getRequiredParameter("NAME", request);
			final NamedParameter params = new NamedParameter(
				requestedName,
				operation,
				version,
				limit
			);
				
			// Validate access
			WmsProducer producer = null;
			@NonNull final String name = params.name;
			// An alias skips checkAccess and only logs usage; it is refused once its expireTime is
			// at or before the current time.
			if (producers.store.get().hasAlias(name))
			{
				AliasEntry alias = producers.store.get().getAlias(name);
				assert alias != null;
				if (alias.expireTime <= System.currentTimeMillis())
				{
					throw new ParameterException("Expired alias: " + name, null);
				}
				// The alias target keys the producer map directly, while the access-checked path
				// resolves the producer through the service URL.
				producer = producers.producers.get(alias.aliasFor);
				if (producer == null)
				{
					throw new ParameterException("No producer configured for " + name, null);
				}
				accessControl.logUsage(request, "map2", "wms", name, 1);
			}
			else
			{
				ServiceAccessManager.AccessResult result = accessControl.checkAccess(request, "map2", "wms", name, true);
				if (!result.isGranted())
				{
					// The key shown in the error messages has its id suffix stripped.
					String key = ServerUtil.stripIdSuffix(ServerUtil.getKeyParameter(request));
					switch (result)
					{
						case EXPIRED: throw new ParameterException("Key '" + key + "' has expired", null);
						case KEY_NOT_FOUND: throw new ParameterException("Key '" + key + "' not found", null);
						case BAD_SERVICE: throw new ParameterException("Unknown service/name or key is not allowed to use service: " + name, null);
						case BAD_REFERER: throw new ParameterException("Access not allowed from this page.", null);
						default: throw new ParameterException("Unknown name: " + name, null);
					}
				}
				producer = producers.getProducer(accessControl.getServiceUrlFor("map2", "wms", name));
				if (producer == null)
				{
					throw new ParameterException("Unknown name: " + name, null);
				}
			}
			if (params.matches("GetCapabilities"))
			{
				writeCapabilities(request, response, producer, params);
			}
			else if (params.matches("GetMap"))
			{
				// VERSION and LAYERS are only checked for presence here; their values are not read
				// in this method.
				WmsExceptionHandler.getRequiredParameter("VERSION", request);
				WmsExceptionHandler.getRequiredParameter("LAYERS", request);
				final String requestFormat = WmsExceptionHandler.getRequiredParameter("FORMAT", request);
				// A MIME-style value is reduced to its subtype, so "image/png" becomes "png";
				// anything the encoder factory rejects fails with code InvalidFormat.
				String format = requestFormat;
				if (format.startsWith("image/"))
				{
					format = format.substring("image/".length());
				}
				if (!ImageEncoderFactory.isSupportedFormat(format))
				{
					format = null;
				}
				if (format == null)
				{
					throw new ParameterException("Unsupported format: " + requestFormat, "InvalidFormat");
				}
				// This timer covers job processing plus writing, while transferTimer covers
				// writing only; both are reported in the debug log.
				final ElapsedTimer mapCreationTimer = new ElapsedTimer();
				@SuppressWarnings("null")
				final MapRequestHandler handler = new WmsGetMapJob(format, request, params.title, params.index);
				// writeMapImage reads the handler's results directly after processJob, so it relies on
				// processJob finishing the job before returning.
				producer.workers.processJob(handler);
				final ElapsedTimer transferTimer = new ElapsedTimer();
				writeMapImage(handler, response);
				// Access is logged only after the image was written without a ParameterException,
				// and only for producers with logAccess set.
				if (producer.logAccess)
				{
					accessLog.logEvent("WM", params.name, RequestUtil.getNormalizedClientAddress(request));
				}
				if (LOG.isDebugEnabled())
				{
					LOG.debug("Written image " + params.name + ", writing time=" + transferTimer.elapsedMillis() + ", total production time=" + mapCreationTimer.elapsedMillis());
				}
			}
			else
			{
				throw new ParameterException("Unsupported operation", "OperationNotSupported");
			}
		}
		catch (ParameterException ex)
		{
			if (LOG.isTraceEnabled())
			{
				LOG.trace(ex.getMessage());
			}
			final WmsExceptionHandler exceptionHandler = new WmsExceptionHandler(version, response);
			final String message = ex.getMessage();
			// The report is a ServiceExceptionReport root with a version attribute and one
			// ServiceException child. The child's code is the exception's parameterName when
			// present, and its text is the message. .parent.node hands the root to the writer.
			final ConfigBuilder report = ConfigBuilder
				.create("ServiceExceptionReport")
				.set("version", exceptionHandler.version)
				.child("ServiceException")
				.setIfNotNull("code", ex.parameterName);
			if (message != null)
			{
				report.node.contents = message;
			}
			exceptionHandler.writeException(report
			.parent
			.node
			);
		}
    }

    /**
     * Generate capabilities for given name.
     */
    private static void writeCapabilities(
		@NonNull final HttpServletRequest request,
		@NonNull final HttpServletResponse response,
		@NonNull final WmsProducer producer,
		@NonNull final NamedParameter params
    ) throws ParameterException
    {
		// SERVICE is required only for capabilities requests, not for GetMap.
		WmsExceptionHandler.getRequiredParameter("SERVICE", request);
       	try
    	{
    		final String requestUrl = request.getRequestURL().toString();
        	final CapabilitiesBuilder capabilities = producer.capabilities;
        	final String serverUrl = CapabilitiesBuilder.buildLayerUrl(requestUrl, params.name);
        	final Map<String, Object> model = new HashMap<>();
        	model.put("serverUrl", serverUrl);
        	model.put("layerNames", capabilities.layerNames);
        	model.put("projections", capabilities.crsEntries);
        	model.put("epsg4326Prj", capabilities.defaultCrs);
        	model.put("maxImageSide", capabilities.maxSize);
        	final Configuration templates = capabilities.templateConfig;
        	// The template name embeds params.title; a title "X" gives "WMSCapabilitiesX.xml".
        	final Template template = templates.getTemplate("WMSCapabilities" + params.title + ".xml");
        	if (template == null)
        	{
        		response.sendError(404);
        		return;
        	}
        	CapabilitiesBuilder.renderTemplate(response, template, model);
    	}
    	catch (Exception e)
    	{
    		// Any failure here is rethrown as ParameterException so doPost reports it as a service
    		// exception instead of an HTTP error.
    		throw new ParameterException(e.getMessage(), null);
    	}
    	
    }
    
    private static void writeMapImage(
		@NonNull final MapRequestHandler handler,
		@NonNull final HttpServletResponse httpResponse
	) throws ParameterException
    {
		// An image is written only when handler.enabled is false and an image exists. Otherwise
		// handler.label becomes the error message, and it is also logged as a warning when enabled
		// is false.
		if (handler.enabled || handler.image == null)
		{
    		if (!handler.enabled)
    		{
    			LOG.warn(handler.label);
    		}
    		throw new ParameterException(handler.label, null);
		}
		try
		{
    		ServerUtil.writeEncodedResponse(httpResponse, handler);
		}
		catch (final SocketException | IIOException ex)
		{
			// Discard if image consumer stops listening
		}
		catch (final Exception ex)
		{
			// Other write failures are logged with their stack trace and reported to the client as
			// a service exception.
			LOG.error("Failed to write WMS job.", ex);
			throw new ParameterException(ex.getMessage(), null);
		}
    }

    /**
     * Resolve the highest supported WMS version not above the requested one;
     * newer or invalid versions give 1.3.0, older ones give 1.1.0.
     */
    @NonNull
    private static String negotiateVersion(@NonNull final String requested)
    {
    	final VersionComparator comparator = new VersionComparator();
        // Is requested version valid? if not: default to 1.3.0
        if (!VersionComparator.isValidVersion(requested))
        {
            return SUPPORTED_VERSIONS[2];
        }
        // Trace: "1.2.0" is not below "1.1.0" or "1.1.1" but is below "1.3.0" at i = 2, so "1.1.1"
        // is returned. "1.0.0" is below "1.1.0" at i = 0, which gives index 0.
        for (int i = 0; i < SUPPORTED_VERSIONS.length; ++i)
        {
        	if (VersionComparator.compareVersions(requested, SUPPORTED_VERSIONS[i]) < 0)
            {
                return SUPPORTED_VERSIONS[i > 0 ? i - 1 : 0];
            }
        }
        return SUPPORTED_VERSIONS[2];
    }
    
} // WmsServlet class
