/*
 * Runs a TestServer and walks the admin interface. Plain GETs fetch the entry page and an icon. A
 * cookie-keeping session then loads Vaadin windows and asks for their UIDL, to read the menu, the
 * status page and the log. Two tests work on server objects directly: a licence that fails its
 * check must be refused without adding its module, and ModuleStateTask stopping and starting
 * Route2Module must update the status label and the started flag written to ModuleStates.xml.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;

import java.io.ByteArrayInputStream;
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

import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * The admin entry as a browser meets it, logged in as the admin: the entry page, the Vaadin main window with its
 * menu, the Server Status page and the menu's icons; then the rules of the License, Module and Log windows.
 */
class AdminUiTest
{
	@TempDir
	File home;

	private static final String ROUTE2 = "prirotor.server.route2module.Route2Module";

	/**
	 * Holds the session cookie from the latest Set-Cookie answer, and is null until the first one.
	 * JUnit makes a new instance for each test, so each test starts without a session.
	 */
	private String cookie;

	@Test
	void adminBringsUpTheMainWindowAndItsPages() throws Exception
	{
		try (TestServer server = new TestServer(home))
		{
			// Without credentials the entry page is refused with 401. With the admin's
			// credentials, the same page must link the main Vaadin window and carry the menu
			// script.
			assertEquals(401, server.get("admin/server/index.html", null).status);
			final TestServer.Reply index = server.get("admin/server/index.html", TestServer.ADMIN);
			assertTrue(index.body.contains("../vaadin/admin__main") && index.body.contains("function updateModuleMenu()"));
			assertEquals(200, server.get("admin/access/shared/images/service.png", TestServer.ADMIN).status);

			// The GET opens the admin__main window and sets the session cookie. The UIDL POST that
			// follows asks, in that session, for the whole window through repaintAll, and its
			// answer holds the menu captions.
			assertTrue(request(server, "GET", "admin/vaadin/admin__main", null).contains("admin__main"));
			final String menu = request(server, "POST", "admin/vaadin/UIDL/?repaintAll=1&windowName=admin__main", "init");
			for (final String entry : new String[] { "Server Status", "Server Settings", "License Administration",
				"Module Administration", "View Log", "Service Administration" })
				assertTrue(menu.contains(entry), entry);

			// The status window is asked for without a GET of its own, inside the session the main
			// window opened.
			final String status = request(server, "POST", "admin/vaadin/UIDL/?repaintAll=1&windowName=admin__server_status", "init");
			assertTrue(status.contains("Version: " + PriroTorServer.getVersion()), status);
			// The folder is compared in canonical form, so the expected text is the resolved path
			// of the server root.
			assertTrue(status.contains("Server Home Folder: " + server.server().rootDir.getCanonicalPath()), status);
		}
	}

	@Test
	void licenceFailingItsCheckIsRefusedAndAddsNoModule() throws Exception
	{
		try (TestServer server = new TestServer(home))
		{
			final LicenseSourceSelector licences = server.server().licenseManager;
			final String forged = "<MivalorLicense id=\"forged\"><License version=\"1\" checksum=\"AAAA\">"
				+ "<PriroTorServerModuleLicense class=\"" + ROUTE2 + "\" hostname=\"\" expires=\"2099-01-01T00:00:00Z\""
				+ " generated=\"2020-01-01T00:00:00Z\"><License/></PriroTorServerModuleLicense></License></MivalorLicense>";
			// A single licence element that fails its check throws ApplicationException. Wrapped
			// in a licence list, the same element is counted in failed instead, and neither call
			// stores a licence or loads the module.
			assertThrows(ApplicationException.class, () -> licences.loadLicense(forged, ""));
			assertEquals(1, licences.loadLicense("<MivalorLicenses>" + forged + "</MivalorLicenses>", "").failed);
			assertTrue(licences.source.getLicenses().isEmpty());
			assertNull(server.server().moduleManager.getModule(ROUTE2));
		}
	}

	@Test
	void moduleWindowStopsAndStartsALicensedModuleAndSavesItsState() throws Exception
	{
		try (TestServer server = new TestServer(home))
		{
			// The licence is a bare License element read from memory, with no expected root name
			// given.
			final ModuleHolder holder = server.addModule(ROUTE2,
				new XmlConfig(new ByteArrayInputStream("<License/>".getBytes(StandardCharsets.UTF_8)), null));
			final ModuleManager modules = server.server().moduleManager;
			final ModuleAdminWindow window = new ModuleAdminWindow(modules, new MainWindow(modules));
			final TabSheet tabs = UiLookup.find(window, TabSheet.class, null);
			// Only one tab is expected, even though the server also runs the access module, which
			// gets no tab.
			assertEquals(1, tabs.getComponentCount(), "the access module has no tab");
			final Label status = UiLookup.find(tabs, Label.class, null);
			final Button start = UiLookup.find(tabs, Button.class, "Start");
			final Button stop = UiLookup.find(tabs, Button.class, "Stop");
			final Button restart = UiLookup.find(tabs, Button.class, "Restart");

			// run is called on the test thread, so the holder, the label and the saved file can be
			// checked as soon as it returns.
			new ModuleStateTask(window, holder, tabs.getTab(0), status, start, stop, restart, "stop").run();
			assertFalse(holder.started);
			assertEquals("Current Status: Stopped", status.getValue());
			// The flag is read back from disk, which shows the stop was saved and not only applied
			// in memory.
			assertEquals("false", savedState(server));

			new ModuleStateTask(window, holder, tabs.getTab(0), status, start, stop, restart, "start").run();
			assertTrue(holder.started);
			assertEquals("Current Status: Started", status.getValue());
			assertEquals("true", savedState(server));
		}
	}

	@Test
	void viewLogShowsMainLog() throws Exception
	{
		try (TestServer server = new TestServer(home))
		{
			// Logs a known line through log4j before the log window opens, so the main log has a
			// line to show.
			Logger.getLogger("prirotor.server.AdminUiTest").info("a line for the log window");
			request(server, "GET", "admin/vaadin/admin__logs", null);
			final String logs = request(server, "POST", "admin/vaadin/UIDL/?repaintAll=1&windowName=admin__logs", "init");
			assertTrue(logs.contains("main.log") && logs.contains("a line for the log window"), logs);
		}
	}

	/** The started flag ModuleStates.xml keeps for Route2Module. */
	private static String savedState(final TestServer server) throws Exception
	{
		// ModuleStates.xml lives in the config folder of the server root and is read with
		// ModuleStates as the expected root name.
		final File file = new File(new File(server.server().rootDir, "config"), "ModuleStates.xml");
		// Returns the started attribute of the State element of the first Module whose clazz is
		// Route2Module, or null when no such entry exists.
		for (final ConfigNode node : new XmlConfig(file.getAbsolutePath(), "ModuleStates").getSubNodes("Module"))
			if (ROUTE2.equals(node.getValue("clazz")))
				return node.getSubNode("State").getValue("started");
		return null;
	}

	/** A request in the admin's browser session: the session cookie of the first answer goes with the next. */
	private String request(final TestServer server, final String method, final String path, final String body) throws Exception
	{
		// Each call opens a new connection to the server's port under /prirotor/ and sends basic
		// authentication for the admin credentials.
		final HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + server.port + "/prirotor/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(TestServer.ADMIN.getBytes(StandardCharsets.UTF_8)));
		// A cookie taken from an earlier answer puts this request in the same session.
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (body != null)
		{
			// A body makes this a request with output, sent as UTF-8 text before the response code
			// is read.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
			try (OutputStream out = c.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status other than 200 fails the test, with the path as the message.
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
