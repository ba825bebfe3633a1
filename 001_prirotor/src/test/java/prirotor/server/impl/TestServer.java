/*
 * Runs the real web app in an embedded Jetty for tests. The constructor binds Jetty to port 0 on
 * loopback, registers two Basic-auth users with their roles, and deploys src/main/webapp with the
 * given folder as the server home. It then starts Jetty and reads back the port actually bound.
 * server() reaches the PriroTorServer that the web app's listener created through its private
 * field. addModule and restart act on that running instance, while get and send issue HTTP
 * requests to it. restart only cycles the web app context, so Jetty, its port and its users
 * survive until close stops Jetty.
 */
package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EventListener;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.webapp.WebAppContext;

import prirotor.misc.ConfigNode;
import prirotor.server.WebAppListener;

/**
 * The web app as the launcher serves it (web.xml, WebAppListener, WebApplicationFilter, the admin and api logins),
 * in an embedded Jetty on a free loopback port, with its home folder in a given folder.
 */
public final class TestServer implements AutoCloseable
{
	/**
	 * The "user:password" strings to pass as the login of get or send; they match the two users
	 * the constructor registers.
	 */
	public static final String ADMIN = "admin:adminpw";
	public static final String API = "api:apipw";

	public final File home;
	private final Server jetty;
	private final WebAppContext context;
	public final int port;

	public TestServer(final File home) throws Exception
	{
		this.home = home;
		// Port 0 lets the operating system pick a free port; the bound port is read back from the
		// connector once Jetty has started.
		jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
		final UserStore users = new UserStore();
		users.addUser("admin", new Password("adminpw"), new String[] { "raveadmin" });
		users.addUser("api", new Password("apipw"), new String[] { "raveapi" });
		final HashLoginService login = new HashLoginService("Mivalor Server administration");
		login.setUserStore(users);
		jetty.addBean(login);
		context = new WebAppContext();
		context.setContextPath("/prirotor");
		context.setResourceBase("src/main/webapp");
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// With parent loader priority, the web app loads classes from the test classpath first, so
		// the cast in server() and the instanceof check there see the same classes as the test.
		context.setParentLoaderPriority(true);
		context.setInitParameter("PRIROTOR_SERVER_HOME", home.getAbsolutePath());
		jetty.setHandler(context);
		jetty.start();
		// A Server built from a socket address gets exactly one ServerConnector, which is why
		// index 0 is used.
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	/** The running server, as the web app's listener created it. */
	public PriroTorServer server() throws Exception
	{
		// The listener is searched for on every call, so after restart this returns the server
		// created by the new context start. It throws IllegalStateException if no WebAppListener
		// is registered.
		for (final EventListener listener : context.getEventListeners())
		{
			if (listener instanceof WebAppListener)
			{
				final Field field = WebAppListener.class.getDeclaredField("server");
				field.setAccessible(true);
				return (PriroTorServer) field.get(listener);
			}
		}
		throw new IllegalStateException("no WebAppListener");
	}

	/** Adds and starts a module the way LicenseSource does once a licence passed its check. */
	public ModuleHolder addModule(final String className, final ConfigNode licence) throws Exception
	{
		// The module is registered under its class name, fetched back by that same name, and only
		// then started.
		final ModuleManager modules = server().moduleManager;
		modules.addModule(className, licence);
		final ModuleHolder holder = modules.getModule(className);
		holder.start();
		return holder;
	}

	/** Stops the web app and starts it again on the same home folder. */
	public void restart() throws Exception
	{
		// Only the context is cycled, so the port stays the same and URLs built earlier remain
		// valid.
		context.stop();
		context.start();
	}

	/** A reply: its status and body. */
	public static final class Reply
	{
		public final int status;
		public final String body;

		Reply(final int status, final String body)
		{
			this.status = status;
			this.body = body;
		}
	}

	public Reply get(final String path, final String login) throws IOException
	{
		return send("GET", path, login, null, null);
	}

	public Reply send(final String method, final String path, final String login, final String contentType, final byte[] body) throws IOException
	{
		// Paths are relative to the web app's context path.
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/prirotor/" + path).openConnection();
		c.setRequestMethod(method);
		if (login != null)
		{
			// The login is sent as Basic authentication: the "user:password" text is
			// Base64-encoded as UTF-8. A null login sends the request unauthenticated.
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null)
		{
			// setDoOutput must be set before getOutputStream; the contentType is only sent when
			// there is a body.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body);
			}
		}
		// This call sends the request and waits for the status line.
		final int status = c.getResponseCode();
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// For statuses of 400 and above, getInputStream throws, so the body comes from the error
		// stream instead. That stream may be null when there is no body, which leaves the body as
		// an empty string.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
		{
			if (in != null)
			{
				in.transferTo(buf);
			}
		}
		// The body is always decoded as UTF-8, whatever charset the response declares.
		return new Reply(status, buf.toString(StandardCharsets.UTF_8.name()));
	}

	@Override
	public void close() throws Exception
	{
		jetty.stop();
	}
}
