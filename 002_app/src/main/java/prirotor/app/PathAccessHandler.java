/*
 * Access filter that ServerSetup.restrictPaths wraps around the web app: a request is refused only
 * when its path matches the configured pattern and the a.a check on the remote address returns
 * false.
 */
package prirotor.app;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jetty.server.handler.InetAccessHandler;

/**
 * Blocks requests to paths matching a pattern from remote addresses that are not allowed.
 */
public final class PathAccessHandler extends InetAccessHandler
{
	private static final Logger log = Logger.getLogger("prirotor.server.misc.jetty.PathInetAccessHandler");
	
	private final Pattern pathPattern;

	public PathAccessHandler(final @NonNull String pathPatternStr)
	{
		super();
		// The pattern is compiled once per handler; an invalid pattern throws
		// PatternSyntaxException from the constructor.
		pathPattern = Pattern.compile(pathPatternStr);
	}

	@Override
	protected final boolean isAllowed(final InetAddress remoteAddress, final HttpServletRequest request)
	{
		final String path = a.a(request);
		// matches() requires the whole path to fit the pattern, not just a part.
		final Matcher m = pathPattern.matcher(path);

		if (m.matches() && !a.a(remoteAddress))
		{
			log.warn("Blocked access to '" + path + "' from " + remoteAddress);
			
			return false;
		}

		return true;
	}
}
