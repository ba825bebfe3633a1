package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.misc.XmlConfig;
import prirotor.server.route2module.Route2Module;

/**
 * The route2 module added to the web app the way a licence adds it, with the service "default" from
 * Services.xml over a street of four segments at latitude 60 (111 m each), published behind the key
 * "routekey" of the access module's keys.xml (which also holds "gone", a service nothing serves):
 * routes over HTTP, refusals and the status window.
 */
class Route2ModuleTest
{
	private static final String A = "60,9.999", B = "60,10.005";

	@TempDir
	static File home;

	private static TestServer server;
	private static Route2Module module;

	@BeforeAll
	static void start() throws Exception
	{
		final File data = new File(home, "route");
		data.mkdirs();
		write(new File(data, "roads.txt"), "# id length speed class startNode endNode access lat,lon...\n"
			+ "1 111 50 3 0 1 255 60,9.998 60,10\n"
			+ "2 111 30 5 1 2 255 60,10 60,10.002\n"
			+ "3 111 30 5 2 3 255 60,10.002 60,10.004\n"
			+ "4 111 50 3 3 4 255 60,10.004 60,10.006\n");
		write(new File(data, "default.xml"), "<RouteEngine name=\"default\" graph=\"roads.txt\"/>");
		new File(home, "config/data").mkdirs();
		write(new File(home, "config/data/Services.xml"), "<PriroTorServices><Service module=\"route2\" service=\"route\" name=\"default\" file=\""
			+ new File(data, "default.xml").getAbsolutePath() + "\" enabled=\"true\"/></PriroTorServices>");
		final File access = new File(home, "modules/access/config");
		new File(access, "data").mkdirs();
		write(new File(access, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		write(new File(access, "data/keys.xml"), "<Keys><Key key=\"routekey\" user=\"alice\"><Service id=\"route2:route:default\"/>"
			+ "<Service id=\"route2:route:gone\"/></Key></Keys>");

		server = new TestServer(home);
		final XmlConfig licence = new XmlConfig(new ByteArrayInputStream("<License/>".getBytes(StandardCharsets.UTF_8)), null);
		module = (Route2Module) server.addModule("prirotor.server.route2module.Route2Module", licence).module;
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	private static TestServer.Reply route(final String query) throws Exception
	{
		return server.get("route2/route?origin=" + A + "&destination=" + B + "&" + query, null);
	}

	@Test
	void routeAnswersForAValidKey() throws Exception
	{
		final TestServer.Reply reply = route("service=default&key=routekey");
		assertEquals(200, reply.status, reply.body);
		final JSONObject route = (JSONObject) JSONValue.parse(reply.body);
		assertEquals("ok", route.get("status"));
		assertEquals("333", route.get("length"));
		assertEquals("35", route.get("duration"));
	}

	@Test
	void unknownServiceAndMissingOrUnknownKeyAreRefused() throws Exception
	{
		// The key decides first: a service it does not hold is refused as such.
		final TestServer.Reply unknown = route("service=nowhere&key=routekey");
		assertEquals(403, unknown.status);
		assertTrue(unknown.body.contains("ACCESS_DENIED") && unknown.body.contains("Unknown service"), unknown.body);
		// A service the key holds but no engine serves.
		final TestServer.Reply gone = route("service=gone&key=routekey");
		assertEquals(400, gone.status);
		assertTrue(gone.body.contains("NO_SERVICE"), gone.body);

		for (final String query : new String[] { "service=default", "service=default&key=nosuchkey" })
		{
			final TestServer.Reply refused = route(query);
			assertEquals(403, refused.status, query);
			assertTrue(refused.body.contains("ACCESS_DENIED") && refused.body.contains("Key not found."), refused.body);
		}
	}

	@Test
	void statusWindowListsTheService()
	{
		Window status = null;
		for (final Window window : module.getSkin().getWindows())
		{
			if ("module_status".equals(window.getName()))
				status = window;
		}
		final String text = labels(status);
		assertTrue(text.contains("<li>default</li>"), text);
	}

	private static String labels(final ComponentContainer container)
	{
		final StringBuilder text = new StringBuilder();
		for (final Iterator<Component> it = container.getComponentIterator(); it.hasNext();)
		{
			final Component c = it.next();
			if (c instanceof Label)
				text.append(((Label) c).getValue());
			else if (c instanceof ComponentContainer)
				text.append(labels((ComponentContainer) c));
		}
		return text.toString();
	}

	private static void write(final File file, final String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
