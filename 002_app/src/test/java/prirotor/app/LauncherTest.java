/*
 * Tests the launcher in three parts: passwords in config.ini that are decoded with the host name,
 * a filter that keeps admin paths to loopback callers, and Jetty serving a war folder. encode
 * writes a password in the form PasswordDecryptor reads, keyed by hostKey, so the tests can write
 * config.ini themselves. The start test runs Jetty in this JVM on a free port and leaves it
 * running. The refusal test starts Start in a separate JVM, so the launcher's exit code ends only
 * that process.
 */
package prirotor.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class LauncherTest
{
	/**
	 * Appends 13 to the password, XORs each character with the key character at the same index
	 * modulo the key length, and writes each result as two hex digits after a five-character
	 * prefix; a 6-character password gives 5 + 8 × 2 = 21 characters.
	 */
	static String encode(final String password, final String key)
	{
		final StringBuilder sb = new StringBuilder("xxxxx");
		final String plain = password + "13";
		for (int i = 0; i < plain.length(); i++)
		{
			sb.append(String.format("%02x", (plain.charAt(i) ^ key.charAt(i % key.length())) & 0xff));
		}
		return sb.toString();
	}

	static String hostKey() throws IOException
	{
		// The upper-cased local host name, used as the key on both the encoding and decoding side.
		return InetAddress.getLocalHost().getHostName().toUpperCase();
	}

	@Test
	void passwordEncodedForThisHostDecodesAndOtherHostsAreRefused() throws Exception
	{
		assertEquals("s3cret", PasswordDecryptor.decrypt(encode("s3cret", hostKey()), hostKey()));
		// A password encoded with another host's key makes decrypt throw.
		assertThrows(Exception.class, () -> PasswordDecryptor.decrypt(encode("s3cret", "OTHERHOST"), hostKey()));
	}

	private static HttpServletRequest request(final String path)
	{
		// The proxy answers getPathInfo with the given path and null for every other method, so
		// the handler can decide on the path alone; a method with a primitive return type would
		// throw on that null.
		return (HttpServletRequest) Proxy.newProxyInstance(LauncherTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getPathInfo") ? path : null);
	}

	@Test
	void remoteRequestsToAdminPathsAreBlocked() throws Exception
	{
		final PathAccessHandler handler = new PathAccessHandler("prirotor/((admin|server/api|access/api)/.*|admin)");
		final InetAddress remote = InetAddress.getByAddress(new byte[] { (byte) 198, 51, 100, 7 });
		final InetAddress local = InetAddress.getLoopbackAddress();
		assertFalse(handler.isAllowed(remote, request("/prirotor/admin")));
		assertFalse(handler.isAllowed(remote, request("/prirotor/server/api/services/start")));
		assertTrue(handler.isAllowed(local, request("/prirotor/admin/server/index.html")));
		// status does not match the pattern, so remote callers reach it.
		assertTrue(handler.isAllowed(remote, request("/prirotor/status")));
	}

	/** P1 with debug=true: Jetty logs through log4j into jetty.log, its start lines and its debug lines. */
	@Test
	void startServesTheWarWithTheLoginsFromConfigIni() throws Exception
	{
		final File home = Files.createTempDirectory("home").toFile();
		final File install = Files.createTempDirectory("install").toFile();
		final File war = new File(install, "prirotor.war");
		new File(war, "WEB-INF").mkdirs();
		Files.write(new File(war, "status.txt").toPath(), "ok".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(war, "WEB-INF/web.xml").toPath(), ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
				+ "<security-constraint><web-resource-collection><web-resource-name>a</web-resource-name>"
				+ "<url-pattern>/admin/*</url-pattern></web-resource-collection>"
				+ "<auth-constraint><role-name>raveadmin</role-name></auth-constraint></security-constraint>"
				+ "<login-config><auth-method>BASIC</auth-method><realm-name>Mivalor Server administration</realm-name></login-config>"
				+ "<security-role><role-name>raveadmin</role-name></security-role></web-app>").getBytes(StandardCharsets.UTF_8));
		new File(war, "admin").mkdirs();
		Files.write(new File(war, "admin/page.txt").toPath(), "admin".getBytes(StandardCharsets.UTF_8));
		final int port;
		// Port 0 asks the OS for a free port; the socket is closed so that Jetty can bind that
		// port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		try (Writer w = new FileWriter(new File(home, "config.ini")))
		{
			w.write("port=" + port + "\nadminPass=" + encode("adminpw", hostKey()) + "\napiPass=" + encode("apipw", hostKey()) + "\ndebug=true\n");
		}
		// config.ini and the server3/logs folder are found under user.dir, and the war is found
		// under the install folder property.
		System.setProperty("user.dir", home.getAbsolutePath());
		System.setProperty("mivalor.installDir", install.getAbsolutePath());
		JettyServer.start(new String[0]);

		assertEquals(200, status(port, "/prirotor/status.txt", null));
		assertEquals(401, status(port, "/prirotor/admin/page.txt", null));
		// Only user admin with the decoded adminPass gets through; no login or a wrong password
		// gets 401.
		assertEquals(401, status(port, "/prirotor/admin/page.txt", "admin:wrong"));
		assertEquals(200, status(port, "/prirotor/admin/page.txt", "admin:adminpw"));
		final String log = new String(Files.readAllBytes(new File(home, "server3/logs/jetty.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("INFO org.eclipse.jetty.server.AbstractConnector - Started ServerConnector"), "Jetty's start lines");
		assertTrue(log.contains("DEBUG org.eclipse.jetty."), "Jetty's debug lines");
	}

	/** A config.ini without a password setting is refused with exit code 2, and jetty.log says why. */
	@Test
	void startWithoutAPasswordSettingIsRefused() throws Exception
	{
		final File home = Files.createTempDirectory("home").toFile();
		final File install = Files.createTempDirectory("install").toFile();
		try (Writer w = new FileWriter(new File(home, "config.ini")))
		{
			w.write("port=0\napiPass=" + encode("apipw", hostKey()) + "\n");
		}
		// Runs Start in a child JVM on this class path, with home as its working directory and its
		// output discarded so a full pipe cannot block it.
		final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dmivalor.installDir=" + install, Start.class.getName())
				.directory(home).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Code 2 is the refusal this config.ini must produce.
		assertEquals(2, p.waitFor());
		final String log = new String(Files.readAllBytes(new File(home, "server3/logs/jetty.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains("The adminPass or apiPass setting is missing in config.ini."), log);
	}

	/** The service wrapper's call, in a JVM of its own. */
	public static final class Start
	{
		public static void main(final String[] args) throws Exception
		{
			JettyServer.start(args);
		}
	}

	private static int status(final int port, final String path, final String login) throws IOException
	{
		// Returns the HTTP status; getResponseCode returns a 401 rather than throwing it.
		final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (login != null)
		{
			// A BASIC login is user:password in Base64.
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
		}
		return c.getResponseCode();
	}
}
