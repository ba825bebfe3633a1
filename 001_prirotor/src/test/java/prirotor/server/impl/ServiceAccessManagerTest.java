/*
 * Builds one test server before all tests in a shared temporary home whose access module is
 * configured from files written there: four keys and a floating-license service with one seat.
 * Tests ask for the decision directly through checkAccessForKey, over HTTP through the api and
 * openapi paths, and by changing the key and service stores that the module's windows edit. The
 * server, its home and both stores are shared by every test, so each test uses its own key and
 * alias names, and some remove what they add. Tests that need a second server start it in their
 * own temporary home and close it before they return.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import prirotor.server.accessmodule.AccessModule;
import prirotor.server.impl.ServiceAccessManager.AccessResult;

/**
 * The access decision of the access module as the server builds it at start, over keys written to the
 * module's keys.xml, and the access api that answers it.
 */
class ServiceAccessManagerTest
{
	/**
	 * Every key written at start names this service except the seat key.
	 */
	private static final String SERVICE = "map2:map:world";

	@TempDir
	static File home;

	/**
	 * Started once in start and closed in stop; tests that build a second server point it at this
	 * one's port.
	 */
	private static TestServer server;
	private static ServiceAccessManager access;

	@BeforeAll
	static void start() throws Exception
	{
		final File config = new File(home, "modules/access/config");
		new File(config, "data").mkdirs();
		write(new File(config, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		// The expiration 20000101 is long past, so that key gives EXPIRED; the escaped dot in the
		// referrer pattern matches only a literal dot.
		write(new File(config, "data/keys.xml"), "<Keys>"
			+ "<Key key=\"alicekey\" user=\"alice\"><Service id=\"" + SERVICE + "\"/></Key>"
			+ "<Key key=\"oldkey\" user=\"bob\" expiration=\"20000101\"><Service id=\"" + SERVICE + "\"/></Key>"
			+ "<Key key=\"seatkey\" user=\"ivy\"><Service id=\"access:floatinglicense:gaplus-1\"/></Key>"
			+ "<Key key=\"sitekey\" user=\"carol\" allowedReferrer=\"https://good\\.example/.*\"><Service id=\"" + SERVICE + "\"/></Key>"
			+ "</Keys>");
		new File(home, "config/data").mkdirs();
		// One user only, so the seat test can fill the floating license with a single host.
		write(new File(home, "seats.xml"), "<FloatingLicenseService users=\"1\"/>");
		// The name gaplus-1 matches the service id of the seat key; the file is given as an
		// absolute path to the seat file above.
		write(new File(home, "config/data/Services.xml"), "<PriroTorServices><Service module=\"access\" service=\"floatinglicense\" name=\"gaplus-1\" file=\""
			+ new File(home, "seats.xml").getAbsolutePath() + "\" enabled=\"true\"/></PriroTorServices>");
		server = new TestServer(home);
		// Most checks go to this manager directly, without HTTP.
		access = server.server().getAccessConfig();
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.close();
	}

	@Test
	void keyFromKeysXmlMayUseItsServicesOnly()
	{
		assertEquals(AccessResult.OK, check("alicekey", SERVICE, null));
		// A key allows only the ids it lists; another name of the same kind gives BAD_SERVICE and
		// not KEY_NOT_FOUND.
		assertEquals(AccessResult.BAD_SERVICE, check("alicekey", "map2:map:other", null));
	}

	@Test
	void unknownOrMissingKeyIsNotFound()
	{
		assertEquals(AccessResult.KEY_NOT_FOUND, check("nosuchkey", SERVICE, null));
		// A missing key is handled like an unknown one.
		assertEquals(AccessResult.KEY_NOT_FOUND, check(null, SERVICE, null));
	}

	@Test
	void expiredKeyIsRefused()
	{
		assertEquals(AccessResult.EXPIRED, check("oldkey", SERVICE, null));
	}

	@Test
	void referrerMustMatchTheKeysPattern()
	{
		assertEquals(AccessResult.OK, check("sitekey", SERVICE, "https://good.example/map.html"));
		// Here good.example is followed by .evil.example, while the pattern needs a slash right
		// after good.example, so the referrer does not match.
		assertEquals(AccessResult.BAD_REFERER, check("sitekey", SERVICE, "https://good.example.evil.example/"));
		// A key with a referrer pattern refuses a request that sends no referrer.
		assertEquals(AccessResult.BAD_REFERER, check("sitekey", SERVICE, null));
	}

	@Test
	void serviceExemptFromKeysIsOpenToAnyone() throws Exception
	{
		// With false as the second argument the service needs no key, so a null key still gets OK.
		access.setPublished("map2:map:open", false);

		assertEquals(AccessResult.OK, check(null, "map2:map:open", null));
	}

	@Test
	void apiAnswersTheDecision() throws Exception
	{
		// The api returns the name of the AccessResult as plain text.
		assertEquals("OK", server.get("access/api/isAllowed?key=alicekey&service=" + SERVICE, TestServer.API).body);
		assertEquals("KEY_NOT_FOUND", server.get("access/api/isAllowed?key=nosuchkey&service=" + SERVICE, TestServer.API).body);
	}

	@Test
	void keyMadeThroughTheApiIsAllowedAndChangesTheKeyList() throws Exception
	{
		// time takes the time attribute from the key list; asking again with that same value gives
		// 304 while nothing has changed.
		final String before = time(server.get("access/api/getKeys", TestServer.API).body);
		assertEquals(304, server.get("access/api/getKeys?timestamp=" + before, TestServer.API).status);

		// The body of the reply is the new key itself, so it can be checked straight away.
		final TestServer.Reply made = server.get("access/api/createKey?user=dave&services=" + SERVICE, TestServer.API);
		assertEquals(200, made.status);
		assertEquals(AccessResult.OK, check(made.body, SERVICE, null));

		// Creating the key changed the list, so the old timestamp now gets a full 200 reply that
		// includes the new key.
		final TestServer.Reply keys = server.get("access/api/getKeys?timestamp=" + before, TestServer.API);
		assertEquals(200, keys.status);
		assertTrue(keys.body.contains("key=\"" + made.body + "\""), keys.body);
	}

	@Test
	void apiGivesTheServicesAndNotModifiedForAnUnchangedTimestamp() throws Exception
	{
		access.setPublished("map2:map:listed", false);
		final String services = server.get("access/api/getServices", TestServer.API).body;
		assertTrue(services.contains("name=\"listed\""), services);

		// The same 304 rule holds for the service list and its own time attribute.
		assertEquals(304, server.get("access/api/getServices?timestamp=" + time(services), TestServer.API).status);
	}

	@Test
	void statusWindowListsThePublishedServices() throws Exception
	{
		access.publishService("map2:map:shown", true);

		String status = "";
		// The status window is found by its name among the skin's windows, and its text is
		// gathered from all its nested Labels.
		for (final Window window : server.server().getAccessModule().getSkin().getWindows())
		{
			if ("module_status".equals(window.getName()))
				status = labels(window);
		}
		assertTrue(status.contains("<li>map2:map:shown</li>"), status);
	}

	@Test
	void apiResolvesAnAliasOfTheModulesStore() throws Exception
	{
		// The alias is added to the module's registry and saved, then resolved to its target's
		// last part over HTTP.
		access.serviceRegistry.get().addService(new ServiceAlias("map2", "map", "ortho", "world", null));
		access.serviceRegistry.save();

		assertEquals("world", server.get("access/api/resolveAlias?alias=map2:map:ortho", TestServer.API).body);
	}

	@Test
	void openApiRefusesABadChecksum() throws Exception
	{
		// The checksum covers key, hostname, environment and service joined with no separator,
		// computed with the number 42; a checksum over a different service gives 403.
		final String ask = "access/openapi/isAllowedPlus?key=alicekey&hostname=h&environment=server&service=gaplus&sum=";
		final String good = ServerUtil.computeChecksum("alicekeyhservergaplus", 42);
		final String bad = ServerUtil.computeChecksum("alicekeyhserverother", 42);

		assertEquals(403, server.get(ask + bad, null).status);
		final TestServer.Reply reply = server.get(ask + good, null);
		// alicekey has no seat service, so the reply is the BAD_SERVICE message, then '&', then a
		// checksum of that message with the same number.
		assertEquals(AccessResult.BAD_SERVICE.getMessage() + "&" + ServerUtil.computeChecksum(AccessResult.BAD_SERVICE.getMessage(), 42), reply.body);
	}

	/** A2: an executable under a Users folder is a client and takes no server seat. */
	@Test
	void openApiCountsAnExecutableUnderUsersAsAClient() throws Exception
	{
		assertEquals("OK", seat("h1", "server"));
		// h1 already holds the only seat, so a second server-side environment is refused.
		assertEquals(AccessResult.TOO_MANY_USERS.getMessage(), seat("h2", "D:\\Tools\\tool.exe,1"));
		assertEquals("OK", seat("h3", "C:\\Users\\bob\\tool.exe,1"));
	}

	private static String seat(final String host, final String environment) throws Exception
	{
		// The checksum is computed over the raw environment, while the query carries it
		// URL-encoded because it holds backslashes, a colon and a comma.
		final String sum = ServerUtil.computeChecksum("seatkey" + host + environment + "gaplus", 7);
		final String body = server.get("access/openapi/isAllowedPlus?key=seatkey&hostname=" + host + "&environment="
			+ URLEncoder.encode(environment, "UTF-8") + "&service=gaplus&sum=" + sum, null).body;
		// Only the message before the first '&' is kept; the checksum that follows it is dropped.
		return body.substring(0, body.indexOf('&'));
	}

	/** A1: a LEF that fails its check (as every LEF does here) gives no key: its number is refused by allowedLEF and isAllowed. */
	@Test
	void numberOfAnUncheckedLefIsNoKey(@TempDir final File home2) throws Exception
	{
		new File(home2, "config").mkdirs();
		write(new File(home2, "config/MivalorLicenses.lef"), "1234 5678 9012 3456\nGEOPLUS;YES;;\nMAPSERVER;YES;;\nABCDEF\n");
		try (TestServer s = new TestServer(home2))
		{
			// URLEncoder turns the spaces into '+'.
			final String key = URLEncoder.encode("1234 5678 9012 3456", "UTF-8");
			assertEquals(403, s.get("access/api/allowedLEF?key=" + key, TestServer.API).status);
			assertEquals("KEY_NOT_FOUND", s.get("access/api/isAllowed?key=" + key + "&service=" + SERVICE, TestServer.API).body);
		}
	}

	/** What the keys window does to the store it is given: add, edit services and expiry, move, remove. */
	@Test
	void keysWindowChangesReachTheDecisionAndKeysXml() throws Exception
	{
		// The same store the keys window is given, shared with the decision.
		final ConfigStore<KeyStore> keys = access.keyCache;
		// 86400000 ms is 24 × 60 × 60 × 1000, so the key expires one day from now.
		final Date later = new Date(System.currentTimeMillis() + 86400000L);
		keys.get().addKey("erin", "erinkey", later, null, null, SERVICE);
		keys.save();
		assertEquals(AccessResult.OK, check("erinkey", SERVICE, null));
		// Adding the same key a second time throws ValidationException; a key that contains a
		// colon throws KeyConfigException.
		assertThrows(ValidationException.class, () -> keys.get().addKey("erin", "erinkey", later, null, null, SERVICE));
		assertThrows(KeyConfigException.class, () -> keys.get().addKey("erin", "erin:key", later, null, null, SERVICE));

		// The change is not saved, yet the next check sees it, because the decision reads the
		// store in memory.
		keys.get().replaceKey("erin", "erinkey", later, null, null, "map2:map:other");
		assertEquals(AccessResult.BAD_SERVICE, check("erinkey", SERVICE, null));
		// Date(0) is the epoch, which is in the past, so the key is now refused as EXPIRED.
		keys.get().replaceKey("erin", "erinkey", new Date(0), null, null, "map2:map:other");
		assertEquals(AccessResult.EXPIRED, check("erinkey", "map2:map:other", null));

		final ServiceKey key = keys.get().getKey("erinkey");
		// Only the user changes; key, expiry, description, referrer and services are carried over
		// from the stored key.
		keys.get().replaceKey("frank", key.key, key.expiration, key.description, key.getAllowedReferrer(), key.getServices().toArray(new String[0]));
		keys.save();
		assertTrue(read(new File(home, "modules/access/config/data/keys.xml")).contains("user=\"frank\""));

		keys.get().removeKey("erinkey");
		keys.save();
		assertEquals(AccessResult.KEY_NOT_FOUND, check("erinkey", "map2:map:other", null));
		// After removal and save the key is gone from both the decision and keys.xml.
		assertTrue(!read(new File(home, "modules/access/config/data/keys.xml")).contains("erinkey"));
	}

	/** What the aliases and multi-aliases windows do to the store they are given. */
	@Test
	void aliasAndMultiAliasAddedChangedAndRemoved() throws Exception
	{
		final ServiceMap services = access.serviceRegistry.get();
		services.addService(new ServiceAlias("map2", "map", "road", "world", null));
		// road already points at world, so pointing world back at road would form a loop.
		assertThrows(ServiceLoopException.class, () -> services.addService(new ServiceAlias("map2", "map", "world", "road", null)));
		services.updateService(new ServiceAlias("map2", "map", "road", "streets", null));
		assertEquals("map2:map:streets", services.resolveAlias("map2:map:road"));
		services.removeService("map2:map:road");
		// Once the alias is removed, resolving its id returns the id unchanged.
		assertEquals("map2:map:road", services.resolveAlias("map2:map:road"));

		access.publishService(SERVICE, true);
		final MultiAliasService empty = new MultiAliasService("both");
		services.addService(empty);
		// The empty multi-alias is replaced by one built from it that holds the service entry.
		services.updateService(MultiAliasService.with(empty, Collections.singleton(services.getEntries().get(SERVICE))));
		access.serviceRegistry.save();
		assertTrue(read(new File(home, "modules/access/config/data/services.xml")).contains("name=\"both\""));
		// Multi-aliases are addressed as access:multi: followed by their name.
		assertTrue(services.covers("access:multi:both", SERVICE));
		services.removeFromMultiAlias((MultiAliasService) services.getEntries().get("access:multi:both"), services.getEntries().get(SERVICE));
		assertTrue(!services.covers("access:multi:both", SERVICE));
		services.removeService("access:multi:both");
		access.serviceRegistry.save();
		assertTrue(!read(new File(home, "modules/access/config/data/services.xml")).contains("name=\"both\""));
	}

	/** Dropping an alias onto its own alias is refused as a loop, and the dropped alias stays as it was. */
	@Test
	void aliasDroppedOntoItsOwnAliasIsRefusedAndKept() throws Exception
	{
		access.publishService(SERVICE, true);
		final ServiceMap services = access.serviceRegistry.get();
		services.addService(new ServiceAlias("map2", "map", "street", "world", null));
		services.addService(new ServiceAlias("map2", "map", "lane", "street", null));
		final AliasPanel panel = new AliasPanel(server.server().getAccessModule(), access.serviceRegistry, new Window(), "map2");

		// Every button of the panel clears the tree's filters, as here, before the alias is dragged.
		panel.tree.clearFilters();
		// The drop is refused as a loop, so street still points at the service afterwards.
		panel.onItemDropped(services.getEntries().get("map2:map:lane"), services.getEntries().get("map2:map:street"));

		assertEquals(SERVICE, services.resolveAlias("map2:map:street"));
		// The aliases are removed again so that they stay out of the shared registry for later
		// tests.
		services.removeService("map2:map:lane");
		services.removeService("map2:map:street");
	}

	/** A8: a key whose multi-alias covers a service may use an alias of that service, as a key naming the service may. */
	@Test
	void multiAliasKeyMayUseAnAliasOfItsService() throws Exception
	{
		access.publishService(SERVICE, true);
		final ServiceMap services = access.serviceRegistry.get();
		services.addService(new ServiceAlias("map2", "map", "aerial", "world", null));
		services.addService(MultiAliasService.with(new MultiAliasService("bundle"), Collections.singleton(services.getEntries().get(SERVICE))));
		// The key is added without saving; the HTTP check below reads the same store in memory.
		access.keyCache.get().addKey("ida", "idakey", new Date(System.currentTimeMillis() + 86400000L), null, null, "access:multi:bundle");

		// aerial resolves to the service, which a key naming the service directly already allows.
		assertEquals("OK", server.get("access/api/isAllowed?key=alicekey&service=map2:map:aerial", TestServer.API).body);
		assertEquals("OK", server.get("access/api/isAllowed?key=idakey&service=map2:map:aerial", TestServer.API).body);
	}

	/** A multi-alias may hold a service together with an alias of that same service: that is no loop. */
	@Test
	void multiAliasMayHoldAServiceAndAnAliasOfIt() throws Exception
	{
		access.publishService(SERVICE, true);
		final ServiceMap services = access.serviceRegistry.get();
		services.addService(new ServiceAlias("map2", "map", "globe", "world", null));
		// The members are keyed by their ids: the service and its own alias.
		final Map<String, BaseService> members = new HashMap<>();
		members.put(SERVICE, services.getEntries().get(SERVICE));
		members.put("map2:map:globe", services.getEntries().get("map2:map:globe"));
		services.addService(new MultiAliasService("globes", members));
		access.keyCache.get().addKey("jay", "jaykey", new Date(System.currentTimeMillis() + 86400000L), null, null, "access:multi:globes");

		assertEquals("OK", server.get("access/api/isAllowed?key=jaykey&service=" + SERVICE, TestServer.API).body);
	}

	/** A7: a second server whose remoteUrl points at this one takes its keys, and new ones on the next sync. */
	@Test
	void remoteServerReceivesTheKeys(@TempDir final File home2) throws Exception
	{
		final File config = new File(home2, "modules/access/config");
		config.mkdirs();
		// remoteUrl points at the first server's port, and the api auth value goes with it so the
		// slave may read keys.
		write(new File(config, "AccessModule.xml"), "<AccessModule unsafe=\"true\" remoteUrl=\"http://127.0.0.1:"
			+ server.port + "/\" remoteAuth=\"" + TestServer.API + "\"/>");
		try (TestServer slave = new TestServer(home2))
		{
			final AccessModule module = slave.server().getAccessModule();
			// Syncing is forced now rather than left to the interval, so the keys are present
			// before the check.
			module.remoteCache.syncAll();
			assertEquals(AccessResult.OK, module.state.checkAccessForKey("alicekey", SERVICE, null, null, false));

			final String made = server.get("access/api/createKey?user=gina&services=" + SERVICE, TestServer.API).body;
			// A key created on the master after the last sync is not known to the slave until it
			// syncs again.
			assertEquals(AccessResult.KEY_NOT_FOUND, module.state.checkAccessForKey(made, SERVICE, null, null, false));
			module.remoteCache.syncAll();
			assertEquals(AccessResult.OK, module.state.checkAccessForKey(made, SERVICE, null, null, false));
			// The slave refuses to create keys and answers 403.
			assertEquals(403, slave.get("access/api/createKey?user=hal&services=" + SERVICE, TestServer.API).status);
		}
	}

	/** A7: a sync interval of 30 days (43200 minutes) does not overflow; the slave starts and takes the keys. */
	@Test
	void remoteServerSyncingMonthlyStarts(@TempDir final File home2) throws Exception
	{
		final File config = new File(home2, "modules/access/config");
		config.mkdirs();
		// In milliseconds, 43200 minutes is 43200 × 60 000 = 2,592,000,000, which is more than the
		// int maximum of 2,147,483,647.
		write(new File(config, "AccessModule.xml"), "<AccessModule unsafe=\"true\" syncInterval=\"43200\" remoteUrl=\"http://127.0.0.1:"
			+ server.port + "/\" remoteAuth=\"" + TestServer.API + "\"/>");
		try (TestServer slave = new TestServer(home2))
		{
			slave.server().getAccessModule().remoteCache.syncAll();
			assertEquals("OK", slave.get("access/api/isAllowed?key=alicekey&service=" + SERVICE, TestServer.API).body);
		}
	}

	private static AccessResult check(final String key, final String service, final String referrer)
	{
		// Every direct check passes the loopback address and false.
		return access.checkAccessForKey(key, service, referrer, "127.0.0.1", false);
	}

	/**
	 * Walks the container depth first and appends the value of each Label, so labels in nested
	 * layouts are included.
	 */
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

	private static String time(final String keysXml)
	{
		// Takes the first time attribute made of digits and fails the test with the whole reply if
		// none is found.
		final Matcher m = Pattern.compile("time=\"(\\d+)\"").matcher(keysXml);
		assertTrue(m.find(), keysXml);
		return m.group(1);
	}

	private static String read(final File file) throws Exception
	{
		// Read and written as UTF-8 so the text compares the same way it was written.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(final File file, final String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
