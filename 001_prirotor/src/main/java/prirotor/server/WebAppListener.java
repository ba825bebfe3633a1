package prirotor.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.transaction.file.ResourceManagerSystemException;
import org.apache.log4j.LogManager;

import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.TextHandler;
import prirotor.server.impl.ServerLogManager;
import prirotor.server.impl.ModuleHolder;
import prirotor.server.impl.ModuleManager;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.WebAppRouter;

/**
 * Handles initialization and teardown of the server.
 */
public final class WebAppListener implements ServletContextListener {
	private PriroTorServer server = null;

	public WebAppListener() {
	}

	@Override
	public final void contextInitialized(final ServletContextEvent event) {
		final ServletContext context = event.getServletContext();
		try {
			final File homeFolder = ServerUtils.getHomeFolder(context);
			context.log("Starting the Sample Atlas Host using " + homeFolder.getAbsolutePath()
					+ " as the home folder.");
			server = new PriroTorServer(context, homeFolder);

			// Requests are dispatched through the "webapp" attribute, so it must be set whether
			// startup succeeds or fails.
			context.setAttribute("webapp", server.servlets);
		} catch (final Throwable t) {
			// Serve the stack trace as an error page for every request.
			context.log("Fatal error when starting the Sample Atlas Host.", t);
			// Startup failure is turned into a catch-all error page instead of being rethrown, so
			// the web app still deploys and shows why it failed.
			final String stacktrace = stackTraceOf(t);
			final String errorPage = "<html><head><title>Fatal error when starting the Sample Atlas Host.</title></head><body><h1>Fatal error when starting the Sample Atlas Host.</h1><h2>Stack Trace</h2><p><pre>"
					+ stacktrace + "</pre></p></body></html>";
			final WebAppRouter errorReporter = new WebAppRouter(context);
			errorReporter.addHandler("*", new TextHandler(errorPage, "text/html"));
			context.setAttribute("webapp", errorReporter);
		}
	}

	private static String stackTraceOf(final Throwable t) {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (final PrintStream ps = new PrintStream(buf)) {
			t.printStackTrace(ps);
			// Read before the stream closes; the buffer keeps its contents either way.
			return buf.toString();
		}
	}

	/** Notify of the context shutdown. */
	@Override
	public final void contextDestroyed(final ServletContextEvent event) {
		final ServletContext context = event.getServletContext();

		// server is null only when startup threw, in which case the attribute holds the error
		// router.
		if (server != null) {
			try {
				server.servlets.destroy();
				server.licenseManager.source.shutdown();
				for (final ModuleHolder module : server.moduleManager.modules.values()) {
					try {
						// Tears the module down without saving it as stopped, so the next start
						// restores the same states.
						module.destroy();
					} catch (final Exception e) {
						ModuleManager.LOG.error("Failed to stop module.", e);
					}
				}
				// Server-internal logs are shut down before the file manager stops, so errors from
				// stopping the file manager go to a logger already shut down.
				ServerLogManager.shutdown();
				if (server.transactionManager != null) {
					try {
						server.transactionManager.stop(0);
					} catch (final ResourceManagerSystemException e) {
						PriroTorServer.LOG.error("Failed to shut down resource manager.", e);
					}
				}
			} catch (final Throwable t) {
				context.log("Error when stopping the Sample Atlas Host.", t);
			}
			// log4j is shut down outside the try so it runs even when an earlier step throws.
			LogManager.shutdown();
		} else {
			/*
			 * If initialization failed, only the error-reporting router is registered and needs to be destroyed.
			 */
			((WebAppRouter) context.getAttribute("webapp")).destroy();
		}

		/*
		 * Remove all attributes from the context.
		 */
		// Removing while enumerating relies on the container's enumeration tolerating removal of
		// the element just returned.
		for (final Enumeration<String> i = context.getAttributeNames(); i.hasMoreElements(); context.removeAttribute(i.nextElement())) {}
	}
}
