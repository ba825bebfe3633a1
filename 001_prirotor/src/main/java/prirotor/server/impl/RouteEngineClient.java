package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

/**
 * Sends route requests (routes, distance matrix, travel areas) to a route service of the route2
 * module as XML and reads the XML reply. A request names the route service (the service's
 * "scheme"), the key of the geo-analytics request, the reply extent, the route criteria and the
 * transportation.
 */
public final class RouteEngineClient
{
	private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.operations.RouteEngineClient");

	private final ModuleService service;
	private final RequestContext context;

	public RouteEngineClient(ModuleService service, RequestContext context)
	{
		this.service = service;
		this.context = context;
	}

	/**
	 * @param requestName root element, e.g. RoutesRequest
	 * @param replyExtent "M" with route geometries, "S" without
	 * @param criteria fastest or shortest
	 * @param transportation car, bike, pedestrian, truck...
	 */
	public final ConfigBuilder buildRequest(String requestName, String replyExtent, String criteria, String transportation)
	{
		// service and replyExtent are always written; key, criteria and transportation only when
		// not null.
		return ConfigBuilder.create(requestName)
				.set("service", service.scheme)
				.setIfNotNull("key", context.apiKey)
				.set("replyExtent", replyExtent)
				.setIfNotNull("criteria", criteria)
				.setIfNotNull("transportation", transportation);
	}

	/**
	 * POSTs the request to the route module's operation (routes, distancematrix, travelareas).
	 */
	public final XmlConfig sendRequest(ConfigNode request, String operation) throws StatusException
	{
		try {
			// The body is written to memory first, so a ConfigException comes before any
			// connection is opened.
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			new XmlConfigWriter(request).write(body);
			// Only the scheme is URL-encoded; moduleUrl and operation go into the URL as they are.
			final HttpURLConnection c = (HttpURLConnection) new URL(service.moduleUrl + "/" + operation + "?format=xml&service="
					+ URLEncoder.encode(service.scheme, "UTF-8")).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// Forwarding headers are passed on only when the request context has them.
			if (context.forwardedFor != null)
				c.setRequestProperty("X-Forwarded-For", context.forwardedFor);
			if (context.referer != null)
				c.setRequestProperty("Referer", context.referer);
			try (OutputStream os = c.getOutputStream()) {
				body.writeTo(os);
			}
			final int code = c.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new OperationFailedException("The route service responded with error: " + code + ", " + c.getResponseMessage());
			try (InputStream in = c.getInputStream()) {
				return new XmlConfig(in, null);
			}
		} catch (IOException e) {
			// The cause is logged at debug only and kept in the thrown exception.
			logger.debug("Route request " + operation + " failed.", e);
			throw new OperationFailedException("Could not contact the route service.", e);
		} catch (ConfigException e) {
			// Only the message is kept here, not the cause.
			throw new OperationFailedException("Could not write the " + operation + " request: " + e.getMessage());
		} catch (XmlParseException e) {
			throw new OperationFailedException("Could not parse the reply of the route service.", e);
		}
	}
}
