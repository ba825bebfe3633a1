package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prirotor.server.impl.ServiceAccessManager.AccessResult;

/**
 * The access decision of the access module as the server builds it at start, over keys written to the
 * module's keys.xml, and the access api that answers it.
 */
class ServiceAccessManagerTest
{
	private static final String SERVICE = "map2:map:world";

	@TempDir
	static File home;

	private static TestServer server;
	private static ServiceAccessManager access;

	@BeforeAll
	static void start() throws Exception
	{
		final File config = new File(home, "modules/access/config");
		new File(config, "data").mkdirs();
		write(new File(config, "AccessModule.xml"), "<AccessModule unsafe=\"true\"/>");
		write(new File(config, "data/keys.xml"), "<Keys>"
			+ "<Key key=\"alicekey\" user=\"alice\"><Service id=\"" + SERVICE + "\"/></Key>"
			+ "<Key key=\"oldkey\" user=\"bob\" expiration=\"20000101\"><Service id=\"" + SERVICE + "\"/></Key>"
			+ "<Key key=\"sitekey\" user=\"carol\" allowedReferrer=\"https://good\\.example/.*\"><Service id=\"" + SERVICE + "\"/></Key>"
			+ "</Keys>");
		server = new TestServer(home);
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
		assertEquals(AccessResult.BAD_SERVICE, check("alicekey", "map2:map:other", null));
	}

	@Test
	void unknownOrMissingKeyIsNotFound()
	{
		assertEquals(AccessResult.KEY_NOT_FOUND, check("nosuchkey", SERVICE, null));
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
		assertEquals(AccessResult.BAD_REFERER, check("sitekey", SERVICE, "https://good.example.evil.example/"));
		assertEquals(AccessResult.BAD_REFERER, check("sitekey", SERVICE, null));
	}

	@Test
	void serviceExemptFromKeysIsOpenToAnyone() throws Exception
	{
		access.setPublished("map2:map:open", false);

		assertEquals(AccessResult.OK, check(null, "map2:map:open", null));
	}

	@Test
	void apiAnswersTheDecision() throws Exception
	{
		assertEquals("OK", server.get("access/api/isAllowed?key=alicekey&service=" + SERVICE, TestServer.API).body);
		assertEquals("KEY_NOT_FOUND", server.get("access/api/isAllowed?key=nosuchkey&service=" + SERVICE, TestServer.API).body);
	}

	@Test
	void keyMadeThroughTheApiIsAllowedAndChangesTheKeyList() throws Exception
	{
		final String before = time(server.get("access/api/getKeys", TestServer.API).body);
		assertEquals(304, server.get("access/api/getKeys?timestamp=" + before, TestServer.API).status);

		final TestServer.Reply made = server.get("access/api/createKey?user=dave&services=" + SERVICE, TestServer.API);
		assertEquals(200, made.status);
		assertEquals(AccessResult.OK, check(made.body, SERVICE, null));

		final TestServer.Reply keys = server.get("access/api/getKeys?timestamp=" + before, TestServer.API);
		assertEquals(200, keys.status);
		assertTrue(keys.body.contains("key=\"" + made.body + "\""), keys.body);
	}

	private static AccessResult check(final String key, final String service, final String referrer)
	{
		return access.checkAccessForKey(key, service, referrer, "127.0.0.1", false);
	}

	private static String time(final String keysXml)
	{
		final Matcher m = Pattern.compile("time=\"(\\d+)\"").matcher(keysXml);
		assertTrue(m.find(), keysXml);
		return m.group(1);
	}

	private static void write(final File file, final String text) throws Exception
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
