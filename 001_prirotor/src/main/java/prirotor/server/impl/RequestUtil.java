package prirotor.server.impl;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * HTTP utility functions.
 * 
 */
public final class RequestUtil {

	/**
	 * Whether the server is enforcing a consistent format for client addresses.
	 */
	public static boolean									normalizationEnabled	= false;

	/**
	 * Applies the platform's default certificate and host name validation to secure connections.
	 */
	public static void trustAllCertificates(@Nullable
	final URLConnection connection) {
		// Null and non-HTTPS connections are left unchanged. Errors while setting are printed, not
		// thrown.
		if (connection instanceof HttpsURLConnection) {
			final HttpsURLConnection secureConnection = (HttpsURLConnection) connection;
			try {
				secureConnection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
				secureConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Retrieves the receiver path excluding any leading or trailing slashes.
	 * 
	 * @param request The server request.
	 * @return The path within the servlet mapping excluding leading and trailing slashes.
	 */
	@NonNull 
	public static String getTrimmedPathInfo(@NonNull 
	final HttpServletRequest request) {
		// Removes at most one slash from each end. For example, "/a/b/" gives "a/b", "//a//" gives
		// "/a/", and null or "/" gives "".
		String path = request.getPathInfo();
		if (path != null && !path.isEmpty()) {
			if (path.charAt(0) == '/')
				path = path.substring(1);
			if (!path.isEmpty() && path.charAt(path.length() - 1) == '/')
				path = path.substring(0, path.length() - 1);

			return path;
		} else
			return ""; //$NON-NLS-1$
	}

	/**
	 * Adds appropriate CORS headers to the receiver.
	 * 
	 * @param response The receiver.
	 */
	public static void setCorsHeaders(@NonNull 
	final HttpServletResponse response, @NonNull 
	final String origin, @NonNull 
	final String methods) {
		response.setHeader("Access-Control-Allow-Origin", origin); //$NON-NLS-1$
		response.setHeader("Access-Control-Allow-Methods", methods); //$NON-NLS-1$
	}

	/**
	 * Adds appropriate CORS headers to the receiver.
	 * 
	 * @param response The receiver.
	 */
	public static void setCorsHeadersWithHeaders(@NonNull 
	final HttpServletResponse response, @NonNull 
	final String origin, @NonNull 
	final String methods, @NonNull 
	final String allowedHeaders) {
		setCorsHeaders(response, origin, methods);
		response.setHeader("Access-Control-Allow-Headers", allowedHeaders); //$NON-NLS-1$
	}

	/**
	 * @param request The client request.
	 * @param parameter The request parameter to fetch.
	 * @param defaultValue The default value to return if the parameter is not present.
	 * @return The requested parameter or the given default value if it is not declared for the request.
	 */
	@Nullable 
	public static String getParameterOrDefault(@NonNull 
	final ServletRequest request, @NonNull 
	final String parameter, @Nullable 
	final String defaultValue) {
		final String foundValue = request.getParameter(parameter);
		return foundValue == null ? defaultValue: foundValue;
	}

	/**
	 * @param request The client request.
	 * @return The client address excluding a portion of any forwarding chain.
	 */
	@NonNull
	public static String getClientAddress(@NonNull final HttpServletRequest request) {
		String address = request.getHeader("X-Forwarded-For"); //$NON-NLS-1$
		if (address != null && !address.isEmpty()) {
			final int comma;
			if ((comma = address.indexOf(',')) != -1)
				address = address.substring(0, comma);
			return address.trim();

		} else
			return request.getRemoteAddr();
	}

	/**
	 * @param request The client request.
	 * @return The client address using a format consistent with other clients originating from the same address.
	 */
	@Nullable
	public static String getNormalizedClientAddress(@NonNull final HttpServletRequest request) {
		// Can return null when normalization is enabled and the address cannot be parsed.
		return normalizeAddress(getClientAddress(request));
	}

	/**
	 * @return The raw address if normalization is disabled. Otherwise an IP address in a format that is identical for
	 *         all connections from the same subnet. IPv4 addresses ignore the last component. IPv6 addresses keep
	 *         only the first six bytes.
	 */
	@Nullable
	public static String normalizeAddress(@NonNull final String originalAddress) {
		if (!normalizationEnabled)
			return originalAddress;

		String hexAddress;
		try {
			final InetAddress address;
			// getByName can perform a DNS lookup when it is given a host name instead of a literal
			// address.
			final byte[] byteAddress = (address = InetAddress.getByName(originalAddress)).getAddress();
			if (byteAddress.length <= 4) {
				final StringBuilder builder = new StringBuilder();
				for (int i = 0; i < byteAddress.length - 1; i++) {
					final int intAddress = ((int) byteAddress[i]) & 0xff;
					builder.append(String.format("%d.", intAddress)); //$NON-NLS-1$
				}
				hexAddress = builder.append("0").toString(); //$NON-NLS-1$
			} else
				hexAddress = toHexAddress(byteAddress);
			return hexAddress;

		} catch (Exception e) {
			// Do not use unusual address formats.
			return null;
		}
	}

	@Nullable
	private static String toHexAddress(@NonNull final byte[] byteAddress) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			// Negative bytes print as their unsigned two-digit value, so (byte) 0x85 gives "85".
			builder.append(String.format("%02x", byteAddress[i])); //$NON-NLS-1$
			if (i % 2 == 1)
				builder.append(":"); //$NON-NLS-1$
		}
		return builder.append(":").toString(); //$NON-NLS-1$
	}

	/**
	 * @param url The raw URL. May be null. May not be formatted as a URL.
	 * @return If RequestUtil is configured to normalize URLs, the scheme and authority. Otherwise, the original URL.
	 *         Returns null if the given URL is null. Returns null if RequestUtil is configured to normalize URLs and
	 *         the given URL is formatted incorrectly.
	 */
	@Nullable
	public static String getUrlOrigin(@Nullable final String url) {
		// Null passes through whether or not normalization is enabled.
		if (url == null || !normalizationEnabled)
			return url;

		try {
			final URL parsedUrl = new URL(url);
			return String.format("%s://%s", parsedUrl.getProtocol(), parsedUrl.getAuthority()); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * @param requestUrl The initiating request URL.
	 * @return True if the receiving URL is on the local network or the same as the server.
	 */
	public static boolean isLocalUrl(@NonNull final URL requestUrl) {
		// Site-local, wildcard and loopback addresses, and addresses bound to a local interface,
		// count as local. A host that does not resolve does not.
		try {
			final InetAddress address;
			if ((address = InetAddress.getByName(requestUrl.getHost())).isSiteLocalAddress()
					|| isLocalAddress(address))
				return true;
		} catch (UnknownHostException e) {
			return false;
		}

		return false;
	}

	private static boolean isLocalAddress(@NonNull final InetAddress address) {
		if (address.isAnyLocalAddress() || address.isLoopbackAddress())
			return true;

		try {
			// Non-null only when the address is assigned to an interface of this machine.
			return NetworkInterface.getByInetAddress(address) != null;
		} catch (SocketException e) {
			return false;
		}
	}
}
