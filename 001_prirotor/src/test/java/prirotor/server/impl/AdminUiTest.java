package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin entry as a browser meets it, logged in as the admin: the entry page, the Vaadin main window with its
 * menu, the Server Status page and the menu's icons.
 */
class AdminUiTest
{
	@TempDir
	File home;

	private String cookie;

	@Test
	void adminBringsUpTheMainWindowAndItsPages() throws Exception
	{
		try (TestServer server = new TestServer(home))
		{
			assertEquals(401, server.get("admin/server/index.html", null).status);
			final TestServer.Reply index = server.get("admin/server/index.html", TestServer.ADMIN);
			assertTrue(index.body.contains("../vaadin/admin__main") && index.body.contains("function updateModuleMenu()"));
			assertEquals(200, server.get("admin/access/shared/images/service.png", TestServer.ADMIN).status);

			assertTrue(request(server, "GET", "admin/vaadin/admin__main", null).contains("admin__main"));
			final String menu = request(server, "POST", "admin/vaadin/UIDL/?repaintAll=1&windowName=admin__main", "init");
			for (final String entry : new String[] { "Server Status", "Server Settings", "License Administration",
				"Module Administration", "View Log", "Service Administration" })
				assertTrue(menu.contains(entry), entry);

			final String status = request(server, "POST", "admin/vaadin/UIDL/?repaintAll=1&windowName=admin__server_status", "init");
			assertTrue(status.contains("Version: " + PriroTorServer.getDefaultTheme()), status);
			assertTrue(status.contains("Server Home Folder: " + server.server().rootDir.getCanonicalPath()), status);
		}
	}

	/** A request in the admin's browser session: the session cookie of the first answer goes with the next. */
	private String request(final TestServer server, final String method, final String path, final String body) throws Exception
	{
		final HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + server.port + "/prirotor/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(TestServer.ADMIN.getBytes(StandardCharsets.UTF_8)));
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (body != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode(), path);
		final String setCookie = c.getHeaderField("Set-Cookie");
		if (setCookie != null)
			cookie = setCookie.split(";", 2)[0];
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream())
		{
			in.transferTo(buf);
		}
		// UIDL escapes the slashes of its strings.
		return buf.toString(StandardCharsets.UTF_8.name()).replace("\\/", "/");
	}
}
