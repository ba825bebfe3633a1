/*
 * Answers remote requests asking whether a key may take a floating-license seat for a service. GET
 * is handled as POST, and only the path command isAllowedPlus is accepted; any other path gets
 * 400. The request's checksum must verify against its parameters. The key is then looked up in the
 * shared access state, the highest seat count granted for the service is found, access is checked,
 * and a seat is taken from the matching session limiter. The reply is the result text, then &,
 * then a checksum derived from the verification seed.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.accessmodule.AccessModule;
import prirotor.server.impl.ServiceAccessManager.AccessResult;

@SuppressWarnings("javadoc")
public final class RemoteOpenAccessServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger("prirotor.server.accessmodule.admin.RemoteOpenAccessServlet");

	private final @NonNull AccessModule accessModule;
	/**
	 * When true, isAllowedPlus over a non-secure connection is refused with 403.
	 */
	private final boolean requireSecure;

	@SuppressWarnings("serial")
	static final class MissingParameterException extends Exception {
		MissingParameterException(final @NonNull String message) {
			super(message);
		}
	}

	public RemoteOpenAccessServlet(final @NonNull AccessModule accessModule, final boolean requireSecure) {
		this.accessModule = accessModule;
		this.requireSecure = requireSecure;
	}

	@Override
	protected final void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected final void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		// Allows cross-origin GET and POST from any origin.
		RequestUtil.setCorsHeaders(resp, "*", "GET,POST");

		final ServiceAccessManager state = accessModule.state;

		final String cmd = RequestUtil.getTrimmedPathInfo(req);

		try (final OutputStream out = resp.getOutputStream()) {
			if (cmd.equalsIgnoreCase("isAllowedPlus")) {
				if (requireSecure && !req.isSecure()) {
					resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Connection is not secure.");
				} else {
					final String key = getRequiredParameter(req, "key");
					final String userid = req.getParameter("hostname");
					final String environmentDecoded = URLDecoder.decode(getRequiredParameter(req, "environment"), "UTF-8");
					final String service = getRequiredParameter(req, "service");

					String referer = req.getParameter("referer");
					final String sum = req.getParameter("sum");

					// The referer parameter takes precedence; the HTTP header is only the
					// fallback.
					if (referer == null) referer = req.getHeader("referer");

					// The checksum covers key, hostname, decoded environment and service in that
					// order; a negative seed means it did not verify. The seed is reused below to
					// sign the reply. A request without a checksum does not verify either.
					final long seed = sum == null ? -1 : ServerUtil.verifyChecksum(key+userid+environmentDecoded+service, sum);
					if (seed < 0) {
						resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Unsecured request.");
						return;
					}

					String environment = environmentDecoded;
					if (service.equalsIgnoreCase("gaplus")) {
						final String[] split = environment.split(",");
						final String executable = split[0].toLowerCase();
						String brokerflag = "";
						if (split.length > 1) {
							brokerflag = split[1];
						}
						if (executable.contains("qv.exe")) {
							environment = "client";
						} else if (executable.contains("qvb.exe")) {
							environment = "server";
						} else if (brokerflag.equals("0")) {
							environment = "server";
						} else if (executable.contains("users")) {
							environment = "client";
						} else {
							environment = "server";
						}
					}

					AccessResult result;
					ServiceKey k;
					if ((k = state.findKey(key)) != null) {
						boolean foundService = false;
						int maxSeatCount = -1;
						// The seat count is the text after the first hyphen of each accessible
						// service that contains the requested name, keeping the largest; for
						// example, gaplus-5 and gaplus-10 give 10. Entries whose suffix is not a
						// number are skipped.
						for (final String s : state.getAccessibleServices(k.key)) {
							if (s.contains(service)) {
								try {
									final int val = Integer.parseInt(s.substring(s.indexOf("-") + 1, s.length()));
									if (val > maxSeatCount) maxSeatCount = val;
									foundService = true;
								} catch (final NumberFormatException ignored) {
									// Ignored
								}
							}
						}
						// maxSeatCount stays -1 when no entry parsed, and that case is reported as
						// BAD_SERVICE.
						if (foundService && maxSeatCount >= 0) {
							final String geogsPath = "access:floatinglicense:"+service+"-"+maxSeatCount;
							result = state.checkAccessForKey(k.key, geogsPath, referer, RequestUtil.getNormalizedClientAddress(req), true);
							if (result == AccessResult.OK) {
								final SessionLimiter limiter;
								// The third colon-separated part of the path is service-seats,
								// such as gaplus-10, and names the limiter; if no limiter exists
								// for it, the result is BAD_SERVICE.
								if ((limiter = accessModule.floatingLicenses.get(geogsPath.split(":")[2])) != null) {
									result = limiter.acquireSession(k.key, userid, environment);
								} else {
									result = AccessResult.BAD_SERVICE;
								}
							}
						} else {
							result = AccessResult.BAD_SERVICE;
						}
					} else {
						result = AccessResult.KEY_NOT_FOUND;
					}

					int outLen = 0;
					String reply = "OK";
					if (result != AccessResult.OK) reply = result.getMessage();

					// Signing the reply with the request's seed lets the client check it; the
					// reply reads OK&<checksum>, or the result's message in place of OK.
					final byte[] sumBytes = (reply+"&"+ServerUtil.computeChecksum(reply, seed)).getBytes("UTF-8");
					outLen += sumBytes.length;
					out.write(sumBytes);
					resp.setContentLength(outLen);
					out.flush();
				}
			} else {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			}
		} catch (final MissingParameterException e) {
			// A missing required parameter gives 400 with its name; any other failure is logged
			// and gives 500.
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		} catch (final Exception e) {
			LOGGER.error("Error processing request.", e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	private static @NonNull String getRequiredParameter(final @NonNull HttpServletRequest req, final @NonNull String name)
			throws MissingParameterException {
		final String param = req.getParameter(name);
		if (param == null) throw new MissingParameterException("Missing required parameter '"+name+"'");
		return param;
	}
}
