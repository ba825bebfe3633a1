/*
 * Stand-in for the Windows service wrapper and for the installer's part of writing config.ini. The real wrapper
 * hosts the launcher in one JVM and calls its static JettyServer.start(String[]) and, when the service is told to
 * stop, JettyServer.stop(String[]); the installer writes config.ini with the passwords encoded for this host.
 *
 * Usage (from the home folder, with -Dmivalor.installDir=<folder holding prirotor.war>):
 *   ServiceHost install <adminPass> <apiPass> [port]   writes config.ini in the working folder
 *   ServiceHost start                                  starts Jetty, then waits for a stop request
 *   ServiceHost stop                                   asks the host running in the same folder to stop
 */
package prirotor.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import prirotor.app.JettyServer;

public final class ServiceHost
{
	static final String STOP_FILE = "service.stop";

	public static void main(final String[] args) throws Exception
	{
		final String command = args.length == 0 ? "start" : args[0];
		final File home = new File(System.getProperty("user.dir"));
		final File stopFile = new File(home, STOP_FILE);
		switch (command)
		{
			case "install":
				writeConfig(new File(home, "config.ini"), args[1], args[2], args.length > 3 ? args[3] : "8080");
				break;
			case "start":
				stopFile.delete();
				JettyServer.start(args);
				while (!stopFile.exists())
				{
					Thread.sleep(500);
				}
				stopFile.delete();
				JettyServer.stop(args);
				break;
			case "stop":
				if (!stopFile.createNewFile())
				{
					System.err.println("A stop request is already pending.");
				}
				break;
			default:
				System.err.println("Usage: ServiceHost install <adminPass> <apiPass> [port] | start | stop");
				System.exit(1);
		}
	}

	static void writeConfig(final File file, final String adminPass, final String apiPass, final String port)
			throws IOException
	{
		final String key = InetAddress.getLocalHost().getHostName().toUpperCase();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1))
		{
			w.write("port=" + port + "\n");
			w.write("adminPass=" + encode(adminPass, key) + "\n");
			w.write("apiPass=" + encode(apiPass, key) + "\n");
		}
	}

	/** Five marker characters, then the hex of the password and "13" XORed with the repeating key. */
	static String encode(final String password, final String key)
	{
		final StringBuilder sb = new StringBuilder("enc::");
		final String plain = password + "13";
		for (int i = 0; i < plain.length(); i++)
		{
			sb.append(String.format("%02x", (plain.charAt(i) ^ key.charAt(i % key.length())) & 0xff));
		}
		return sb.toString();
	}
}
