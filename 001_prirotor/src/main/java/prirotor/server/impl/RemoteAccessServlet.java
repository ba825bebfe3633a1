package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;
import prirotor.server.accessmodule.AccessModule;

/**
 * <p>
 * A servlet that listens on a specified URL and returns data to a remote access host, allowing that host to serve synchronized connections managed by this server.
 * 
 */
public final class RemoteAccessServlet extends HttpServlet {

	private static final Logger log = Logger.getLogger("prirotor.server.accessmodule.admin.RemoteAccessServlet");

	private final @NonNull AccessModule module;

	private final @NonNull ConfigStore<KeyStore> keyProvider;

	private final @NonNull ServiceMap registry;

	/**
	 * If true, allow connection through HTTP, otherwise require HTTPS.
	 */
	private final boolean allowInsecure;

	/**
	 * Creates a new servlet that provides access to the specified registry of
	 * services and service keys.
	 *
	 * @param module
	 *            The access module, from which the servlet will read license
	 *            information if it exists.
	 * @param keyProvider
	 *            The key provider, from which the servlet obtains the key
	 *            configurations.
	 * @param registry
	 *            The service registry, from which the servlet obtains the
	 *            service configuration.
	 * @param allowInsecure
	 *            <code>true</code> to allow requests without SSL.
	 */
	public RemoteAccessServlet(@NonNull AccessModule module, @NonNull ConfigStore<KeyStore> keyProvider, @NonNull ServiceMap registry, boolean allowInsecure) {
		this.module = module;
		this.keyProvider = keyProvider;
		this.registry = registry;
		this.allowInsecure = allowInsecure;
	}

	/**
	 * Special exception to indicate a missing request parameter.
	 */
	static final class MissingParameterException extends Exception {

		MissingParameterException(@NonNull String msg) {
			super(msg);
		}

	}

	/**
	 * Same as doPost
	 *
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	/*
	 * URI: /access/resolveAlias
	 *   alias=ortho
	 *
	 *   returns the rave file url as UTF-8 text
	 *
	 *
	 * URI: /access/isAllowed
	 *   key=KEY
	 *   service=100
	 *
	 *   returns: the access result as text
	 *
	 *
	 * URI: /access/getKeys
	 *     optional timestamp
	 *
	 *     returns: ServiceKey list in XML format.
	 *
	 * URI: /access/getServices
	 *     optional timestamp
	 *
	 *     returns: configuration for multi aliases and configuration services in XML format.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// CORS headers are set before dispatch so error responses carry them as well.
		RequestUtil.setCorsHeaders(resp, "*", "GET,POST");

		final @NonNull ServiceAccessManager state = module.state;

		String path = RequestUtil.getTrimmedPathInfo(req);
		try (OutputStream os = resp.getOutputStream()) {

			int contentLength = 0;

			try {

				// Endpoint names are matched case-insensitively.
				if (path.equalsIgnoreCase("resolveAlias")) {

					String alias = requireParameter(req, "alias");
					String url = state.getServiceUrl(alias);
					byte[] localData = url.getBytes("UTF-8");
					contentLength += localData.length;
					os.write(localData);

				} else if (path.equalsIgnoreCase("isAllowed")) {

					final @NonNull String keyId = ServerUtil.getKeyParameter(req);
					final @NonNull String serviceType = requireParameter(req, "service");
					// A referer request parameter takes precedence over the Referer header.
					String referer = req.getParameter("referer");
					if (referer == null) {
						referer = req.getHeader("referer");
					}
					String clientAddress = RequestUtil.getNormalizedClientAddress(req);

					final ServiceAccessManager.AccessResult result = state.checkAccessForKey(keyId, serviceType, referer, clientAddress, true);
					final byte[] localData;
					// The access result is sent as its string form.
					localData = String.valueOf(result).getBytes("UTF-8");
					contentLength += localData.length;
					os.write(localData);

				} else if (path.equalsIgnoreCase("getKeys")) {

					/*
					 * If the insecure option does not allow unsecure connections and the connection is not secure then deny all connections on this URI. Or
					 * if the underlying file has not been modified after the timestamp specified by the client we return a stating "not modified" to the
					 * client.
					 */
					if (!allowInsecure && !req.isSecure()) {
						resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Connection is not secure.");
						return;
					} else {
						// A 304 is sent only when the timestamp equals lastModified exactly. Any
						// other value, older or newer, returns the full key configuration.
						String ts = req.getParameter("timestamp");
						if (ts != null && ts.equals(String.valueOf(keyProvider.get().lastModified))) {
							resp.sendError(304);
							return;
						}
					}
					contentLength += writeConfig(os, keyProvider.get().getConfig());

				} else if (path.equalsIgnoreCase("getServices")) {

					/*
					 * If the insecure option does not allow unsecure connections and the connection is not secure then deny all connections on this URI. Or
					 * if the underlying file has not been modified after the timestamp specified by the client we return a stating "not modified" to the
					 * client.
					 */
					if (!allowInsecure && !req.isSecure()) {
						resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Connection is not secure.");
						return;
					} else {
						// Same exact-match rule as getKeys, against the service registry's
						// lastModified.
						String ts = req.getParameter("timestamp");
						if (ts != null && ts.equals(String.valueOf(registry.lastModified))) {
							resp.sendError(304);
							return;
						}
					}
					contentLength += writeConfig(os, registry.getConfig());

				} else if (path.equalsIgnoreCase("createKey")) {

					if (!allowInsecure && !req.isSecure()) {
						resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Connection is not secure.");
						return;
					} else if (module.hasRemoteCache()) {
						resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Access module is in slave mode. Create licenses on the master server.");
						return;
					} else {

						String user = requireParameter(req, "user");
						String servicesStr = requireParameter(req, "services");
						String expStr = req.getParameter("expiration");
						String descr = req.getParameter("description");
						String referrers = req.getParameter("allowedReferrers");

						Date expiration;
						if (expStr != null) {
							expiration = ServiceKey.parseDate(expStr);
						} else {
							// Without an expiration the key expires one month from now, counted in
							// the server's default time zone.
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.MONTH, 1);
							expiration = cal.getTime();
						}
						//Validate the name. If it fails, generate a new one and try again.
						boolean validationFailed = true;
						// The first name is generated before the loop and up to 10 names are
						// tried. Any ValidationException, not only a name clash, leads to a new
						// name and another try.
						int tries = 10;
						String keyStr = keyProvider.get().generateKeyName();
						while (validationFailed && tries-- > 0) {
							try {
								// Services are split on commas. An empty services parameter yields
								// a single empty id.
								keyProvider.get().addKey(user, keyStr, expiration, descr, referrers, servicesStr.split(","));
								validationFailed = false;
							} catch (ValidationException e) {
								keyStr = keyProvider.get().generateKeyName();
							}
						}
						if (validationFailed) {
							throw new Exception("Could not generate a unique key");
						}
						// The store is saved only after a key was added successfully.
						keyProvider.save();
						if (log.isInfoEnabled()) {
							log.info(String.format("Created key '%s' for user '%s'.", keyStr, user));
						}
						byte[] localData = keyStr.getBytes("UTF-8");
						contentLength += localData.length;
						os.write(localData);
					}

				} else if (path.equalsIgnoreCase("resetLEFSerial")) {
					String serial = requireParameter(req, "serial");
					// Without a LEF key cache the serial is ignored. The response body is empty in
					// both cases.
					KeyStore lefKeyProvider = (state.lefKeyCache != null) ? state.lefKeyCache.get() : null;
					if (lefKeyProvider != null) {
						lefKeyProvider.removeKey(serial);
					}
				} else if (path.equalsIgnoreCase("allowedLEF")) {
					// On success nothing is written, so the caller relies on the status code
					// alone.
					ServiceAccessManager.AccessResult result = state.checkAccess(req, "access", "multi", "GEOPLUS", true);
					if (!result.isGranted()) {
						resp.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
				} else {
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}

			} catch (MissingParameterException | KeyConfigException e) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
				return;
			} catch (Exception e) {
				// Every other failure is logged and answered with 500 and the exception message.
				log.error("Error processing request.", e);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}

			resp.setContentLength(contentLength);
			os.flush();
		}
	}

	/**
	 * Writes the specified config node to the output stream.
	 *
	 * @param os
	 *            The output stream to write towards.
	 * @param node
	 *            The config node to write.
	 * @return The number of bytes written.
	 * @throws ConfigException
	 *             If an unexpected error occurred while writing.
	 */
	private static long writeConfig(@NonNull OutputStream os, @NonNull ConfigNode node) throws ConfigException {
		// The stream is wrapped only to count the bytes of XML written, so the byte count can be
		// returned and added to the content length.
		CountingOutputStream cos = new CountingOutputStream(os);
		new XmlConfigWriter(node).write(cos, true);
		return cos.getByteCount();
	}

	/**
	 * Asserts that the specified parameter exists in the request and returns its value.
	 * <p>
	 * The returned value may be an empty string.
	 *
	 * @param req
	 *            HTTP request from which the parameter is retrieved.
	 * @param name
	 *            The name of the request parameter to assert.
	 * @return The parameter value.
	 * @throws MissingParameterException
	 *             If the required parameter is missing.
	 */
	private static @NonNull String requireParameter(@NonNull HttpServletRequest req, @NonNull String name) throws MissingParameterException {
		String param = req.getParameter(name);
		if (param == null)
			throw new MissingParameterException("Missing required parameter '" + name + "'");
		return param;
	}

}
