/*
 * Each test starts a TestServer on its own temporary home, calls the admin and API routes with the
 * ADMIN or API login or with none, and closes the server when the try block ends. A module's state
 * is read from the info command, whose body holds 1 when it is started and 0 when it is stopped.
 * Restart checks show that this state is kept in config/ModuleStates.xml. Other tests check the
 * registry after a module is removed, refusal of a bad licence, the enabled flag in Services.xml,
 * and access to log files.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.server.impl.TestServer.Reply;

/**
 * The platform's jobs through the web app: start, modules, licences, services and logs.
 */
class ServerTest
{
	/**
	 * Class name of the access module, which is present when TestServer starts; passed as the
	 * clazz parameter.
	 */
	static final String ACCESS = "prirotor.server.accessmodule.AccessModule";

	/**
	 * JUnit gives each test method its own folder, so no module state or file carries over between
	 * tests.
	 */
	@TempDir
	File home;

	static String read(final File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void modulesStopAndStartAndKeepTheirStateOverARestart() throws Exception
	{
		try (TestServer s = new TestServer(home))
		{
			assertEquals("ok", s.get("status", null).body);
			// Without a login the admin route answers 401.
			assertEquals(401, s.get("admin/server/modules?command=list", null).status);
			assertTrue(s.get("admin/server/modules?command=list", TestServer.ADMIN).body.contains(ACCESS));
			assertTrue(s.get("admin/server/modules?command=info&clazz=" + ACCESS, TestServer.ADMIN).body.contains("1"));

			s.get("admin/server/modules?command=stop&clazz=" + ACCESS, TestServer.ADMIN);
			assertTrue(s.get("admin/server/modules?command=info&clazz=" + ACCESS, TestServer.ADMIN).body.contains("0"));
			assertFalse(s.get("admin/server/modules?command=list&startedOnly=true", TestServer.ADMIN).body.contains(ACCESS));
			// Stopping writes the module's state to ModuleStates.xml, which restart reads back.
			assertTrue(read(new File(home, "config/ModuleStates.xml")).contains(ACCESS));

			// The stopped state survives the restart; the restart command then starts the module,
			// and the next server restart keeps it started.
			s.restart();
			assertTrue(s.get("admin/server/modules?command=info&clazz=" + ACCESS, TestServer.ADMIN).body.contains("0"));
			s.get("admin/server/modules?command=restart&clazz=" + ACCESS, TestServer.ADMIN);
			assertTrue(s.get("admin/server/modules?command=info&clazz=" + ACCESS, TestServer.ADMIN).body.contains("1"));
			s.restart();
			assertTrue(s.get("admin/server/modules?command=info&clazz=" + ACCESS, TestServer.ADMIN).body.contains("1"));
		}
	}

	/** A module removed while started, as an expired licence removes it, leaves the registry and the published types. */
	@Test
	void aStartedModuleThatIsRemovedLeavesNoEntries() throws Exception
	{
		try (TestServer s = new TestServer(home))
		{
			// The name taken from the returned entry is the key in the registry maps checked
			// below.
			final String name = s.addModule("prirotor.server.route2module.Route2Module", ConfigBuilder.create("License").node).getName();
			final MetaServiceRegistry registry = s.server().services.get();
			assertTrue(registry.listeningModules.containsKey(name));
			// Removed by class name while still started, without a stop first.
			s.server().moduleManager.removeModule("prirotor.server.route2module.Route2Module");
			assertFalse(registry.listeningModules.containsKey(name));
			assertFalse(registry.attributes.containsKey(name));
			assertFalse(s.server().getAccessConfig().publishedServiceTypes.contains("route2:route"));
		}
	}

	/** A module that fails to start answers the admin client an error, not the empty success reply. */
	@Test
	void aModuleThatFailsToStartAnswersAnError() throws Exception
	{
		try (TestServer s = new TestServer(home))
		{
			s.get("admin/server/modules?command=stop&clazz=" + ACCESS, TestServer.ADMIN);
			// An unclosed root element, so the config no longer parses; the start answers 500 and
			// the module stays stopped.
			Files.write(new File(home, "modules/access/config/AccessModule.xml").toPath(), "<AccessModule".getBytes(StandardCharsets.UTF_8));
			assertEquals(500, s.get("admin/server/modules?command=start&clazz=" + ACCESS, TestServer.ADMIN).status);
			assertTrue(s.get("admin/server/modules?command=info&clazz=" + ACCESS, TestServer.ADMIN).body.contains("0"));
		}
	}

	@Test
	void aLicenceThatFailsItsCheckIsRefusedAndAddsNoModule() throws Exception
	{
		try (TestServer s = new TestServer(home))
		{
			final String before = s.get("admin/server/modules?command=list", TestServer.ADMIN).body;
			assertTrue(s.get("admin/server/licenses?command=list", TestServer.ADMIN).body.contains("items"));
			// The checksum does not check out, so the add command reports an error in its body,
			// and both the module list and the licence list must stay unchanged.
			final String licence = "<MivalorLicense><License version=\"1\" id=\"x1\" checksum=\"AAAA\">"
					+ "<PriroTorServerModuleLicense class=\"prirotor.server.mapmodule.MapModule2\" hostname=\"any\" expires=\"2999-01-01\" generated=\"2020-01-01\">"
					+ "<License/></PriroTorServerModuleLicense></License></MivalorLicense>";
			final Reply added = s.get("admin/server/licenses?command=add&license=" + URLEncoder.encode(licence, "UTF-8"), TestServer.ADMIN);
			assertTrue(added.body.contains("Error when adding license"), added.body);
			assertEquals(before, s.get("admin/server/modules?command=list", TestServer.ADMIN).body);
			assertFalse(s.get("admin/server/licenses?command=list", TestServer.ADMIN).body.contains("x1"));
		}
	}

	@Test
	void servicesFromServerFilesAreSwitchedOffAndOn() throws Exception
	{
		final File serviceFile = new File(home, "seats.xml");
		new File(home, "config/data").mkdirs();
		Files.write(serviceFile.toPath(), "<FloatingLicenseService users=\"3\"/>".getBytes(StandardCharsets.UTF_8));
		// The service file and its enabled Services.xml entry are written before the server
		// starts, so it loads them.
		Files.write(new File(home, "config/data/Services.xml").toPath(), ("<PriroTorServices><Service module=\"access\" service=\"floatinglicense\" name=\"seats\" file=\""
				+ serviceFile.getAbsolutePath() + "\" enabled=\"true\"/></PriroTorServices>").getBytes(StandardCharsets.UTF_8));
		try (TestServer s = new TestServer(home))
		{
			final String id = "service=access:floatinglicense:seats";
			assertEquals(401, s.get("server/api/services/stop?" + id, null).status);
			// These API routes need the API login; each command answers plain text and rewrites
			// the enabled attribute in Services.xml.
			assertEquals("SERVICE STOPPED", s.get("server/api/services/stop?" + id, TestServer.API).body.trim());
			assertTrue(read(new File(home, "config/data/Services.xml")).contains("enabled=\"false\""));
			assertEquals("SERVICE STARTED", s.get("server/api/services/start?" + id, TestServer.API).body.trim());
			assertTrue(read(new File(home, "config/data/Services.xml")).contains("enabled=\"true\""));
			assertEquals("SERVICE RESTARTED", s.get("server/api/services/restart?" + id, TestServer.API).body.trim());
			// An unknown service name gives 400.
			assertEquals(400, s.get("server/api/services/start?service=access:floatinglicense:none", TestServer.API).status);
		}
	}

	@Test
	void logFilesAreListedAndShown() throws Exception
	{
		try (TestServer s = new TestServer(home))
		{
			assertTrue(s.get("admin/server/logfiles", TestServer.ADMIN).body.contains("main.log"));
			assertTrue(s.get("admin/server/logfile?file=main.log", TestServer.ADMIN).body.contains("<br/>"));
			// A file name that climbs out of the log folder is refused with 400, while main.log is
			// shown with <br/> line breaks.
			assertEquals(400, s.get("admin/server/logfile?file=../config/ServerSettings.xml", TestServer.ADMIN).status);
		}
	}
}
