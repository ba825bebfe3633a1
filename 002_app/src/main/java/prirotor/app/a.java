package prirotor.app;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Request helpers for {@link PathAccessHandler}.
 */
final class a
{
	/**
	 * The decoded request path without its leading slash, e.g. "prirotor/admin/x".
	 */
	static @NonNull String a(final @NonNull HttpServletRequest request)
	{
		String path = request.getPathInfo();
		// Without path info the whole request URI is used instead; null from both gives an empty
		// path.
		if (path == null)
		{
			path = request.getRequestURI();
		}
		return path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
	}

	/**
	 * Whether the address is one of this machine's own, so that it may reach the restricted paths.
	 */
	static boolean a(final InetAddress address)
	{
		if (address == null)
		{
			return false;
		}
		if (address.isLoopbackAddress() || address.isAnyLocalAddress())
		{
			return true;
		}
		// An address held by one of this machine's interfaces counts as local; a failed lookup
		// counts as remote.
		try
		{
			return NetworkInterface.getByInetAddress(address) != null;
		}
		catch (final SocketException e)
		{
			return false;
		}
	}
}
