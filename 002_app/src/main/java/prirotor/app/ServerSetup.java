/*
 * Helpers that JettyServer.start applies after its connectors and context exist. restrictPaths and
 * enableGzip each wrap the server's current handler and install the wrapper, so the later call
 * ends up outermost. createSslConnector returns a connector that the caller must add, and
 * disableServerVersion only affects connectors present when it runs.
 */
package prirotor.app;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Holds various helper methods for jetty setup.
 *
 */
public final class ServerSetup
{
	/**
	 * Only GET and POST responses are compressed, and only for the listed MIME types.
	 */
	private static final @NonNull String[] gzipMethods = {HttpMethod.GET.asString(), HttpMethod.POST.asString()};
	private static final @NonNull String[] gzipMimeTypes = {"text/html", "text/css", "text/xml", "text/csv", "application", 
															"application/json", "application/javascript", "arraybuffer"};
	
	/**
	 * Restricts access to the admin and API paths, blocking requests to them
	 * from remote addresses that are not allowed.
	 */
	public static void restrictPaths(final @NonNull Server server)
	{
        // The whole path must match: prirotor/admin and prirotor/server/api/x are covered, but
        // prirotor/administer is not.
        final PathAccessHandler accessHandler = new PathAccessHandler("prirotor/((admin|server/api|access/api)/.*|admin)");
        accessHandler.setHandler(server.getHandler());
        server.setHandler(accessHandler);
	}

	/**
	 * Creates an SSL connector.
	 */
	public static @NonNull Connector createSslConnector(final @NonNull Server server, final @NonNull String keystorePath, 
			final @NonNull String keystorePassword, final int port, final @Nullable String keystoreType, 
			final boolean sniHostCheck, final int stsMaxAgeSeconds, final boolean stsIncludeSubdomains)
	{
		final HttpConfiguration https = new HttpConfiguration();
		// Receives the SNI check flag, the Strict-Transport-Security max age and the subdomain
		// flag; JettyServer passes -1 as the max age when none is set.
		https.addCustomizer(new SecureRequestCustomizer(sniHostCheck, stsMaxAgeSeconds, stsIncludeSubdomains));

		final SslContextFactory sslFactory = new SslContextFactory();
		sslFactory.setKeyStorePath(keystorePath);
		sslFactory.setKeyStorePassword(keystorePassword);
		if (keystoreType != null)
		{
			sslFactory.setKeyStoreType(keystoreType);
		}

		// The SslConnectionFactory decrypts TLS and hands the stream to the HTTP/1.1 factory that
		// uses the secure configuration.
		final ServerConnector httpsConnector = new ServerConnector(server,
				new SslConnectionFactory(sslFactory, "http/1.1"),
				new HttpConnectionFactory(https));
		
		httpsConnector.setPort(port);
		
		return httpsConnector;
	}

	/**
	 * Disables displaying jetty version to clients
	 */
	public static void disableServerVersion(final @NonNull Server server)
	{
		for (final Connector conn : server.getConnectors())
		{
			for (final ConnectionFactory connFact : conn.getConnectionFactories())
			{
				// Plain and TLS connectors both carry an HttpConnectionFactory, so the Server
				// header is switched off on each.
				if (connFact instanceof HttpConnectionFactory)
				{
					final HttpConnectionFactory httpConnFact = (HttpConnectionFactory)connFact;
					httpConnFact.getHttpConfiguration().setSendServerVersion(false);
				}
			}
		}
	}

	/**
	 * Installs the custom error handler on the context handlers and the server
	 */
	@SuppressWarnings("null")
	public static void setErrorHandlers(final @NonNull Server server)
	{
		for (final Handler handler : server.getHandlers())
		{
			if (handler instanceof ContextHandler)
			{
				final ContextHandler contextHandler = (ContextHandler)handler;
				// Each context handler gets its own e instance, and another is registered as a
				// bean on the server.
				contextHandler.setErrorHandler(new e());
			}
		}

		server.addBean(new e());
	}

	public static void enableGzip(final @NonNull Server server)
	{
		final GzipHandler gzipHandler = new GzipHandler();
		gzipHandler.setIncludedMimeTypes(gzipMimeTypes);
		gzipHandler.setIncludedMethods(gzipMethods);
		gzipHandler.setHandler(server.getHandler());
		server.setHandler(gzipHandler);
	}
}
