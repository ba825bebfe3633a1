/*
 * Starts and stops one embedded Jetty server held in static state. start reads config.ini from the
 * working directory, decrypts its passwords with a key built from the upper-cased local host name,
 * and builds an HTTP connector, an optional HTTPS connector, a login service with two users and a
 * web app context for a war in the install directory, then applies the ServerSetup helpers. stop
 * takes the same class lock, halts the server and clears it. Both end the JVM through System.exit,
 * and startup failures use distinct exit codes.
 */
package prirotor.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.TTCCLayout;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Mivalor Server Jetty loader
 * 
 *
 */
public class JettyServer
{
	private static final @NonNull Logger log = Logger.getLogger(JettyServer.class);
	/**
	 * Used as the XOR key for each PasswordDecryptor.decrypt call in start, so decrypting the
	 * config passwords depends on the name of the host the server runs on.
	 */
	private static final @NonNull String decryptKey;
	private static boolean debug;

	/**
	 * Shared by start and stop and only touched inside synchronized (JettyServer.class) blocks;
	 * null means no server has been created or the last one was stopped.
	 */
	private static @Nullable Server server;

	private static @Nullable File homeDir;

	static
	{
		// Adds a console appender to the root logger, then lets this class log INFO while the root
		// stays at WARN.
		BasicConfigurator.configure();
		log.setLevel(Level.INFO);
		Logger.getRootLogger().setLevel(Level.WARN);
		decryptKey = "" + getHostName() + "";
		debug = false;
	}

	private static String getHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName().toUpperCase();
		}
		catch (UnknownHostException e)
		{
			log.error("Could not get server host name for password decryption.", e);
		}

		return "";
	}
	
	static final class StartupException extends Exception
	{
		StartupException(final @NonNull String message)
		{
			super(message);
		}
	}

	/**
	 * Launches the web server.
	 *
	 * @param args command line args
	 * @throws Exception 
	 */
	public static void start(final @Nullable String[] args) throws Exception
	{
		try
		{
			// The working directory holds config.ini and the server3 folder, while the install
			// directory, passed as a system property, holds the war.
			final String homeDirPath = System.getProperty("user.dir");
			final String installDirPath = System.getProperty("mivalor.installDir");
			if (homeDirPath == null || installDirPath == null)
			{
				throw new StartupException("Failed to get home folder path or install path.");
			}

			final File installDir = new File(installDirPath);
			
			if (!installDir.exists())
			{
				throw new StartupException("Install dir does not exist.");
			}
			if (homeDir == null)
			{
				homeDir = new File(homeDirPath);
			}
			// Attached before config.ini is read, so later startup errors also reach the log file;
			// an IOException here exits with status 1.
			addLogAppender(new File(homeDir, "server3/logs/jetty.log"), log, Logger.getRootLogger());
			
			final Properties props = new Properties();
			try (InputStream is = new FileInputStream(new File(homeDir, "config.ini")))
			{
				props.load(is);
			}

			debug = Boolean.valueOf(props.getProperty("debug"));
			
			final String adminPass = props.getProperty("adminPass");
			final String apiPass = props.getProperty("apiPass");
			if (adminPass == null || apiPass == null)
			{
				throw new StartupException("The adminPass or apiPass setting is missing in config.ini.");
			}
			// Absent means port 8080 below; a non-numeric value makes parseInt throw and start
			// exit with status 1.
			final String port = props.getProperty("port");
			
			if (debug)
			{
				Logger.getLogger("org.eclipse.jetty").setLevel(Level.DEBUG);
				log.setLevel(Level.DEBUG);
				Logger.getRootLogger().setLevel(Level.DEBUG);
				
				log.info("INFO");
				log.info("Host name: " + getHostName());
				
				log.info("SETTINGS");
				log.info("\tuser.dir: " + homeDirPath);
				log.info("\tmivalor.installdir: " + installDirPath);
				log.info("\tadminPass: ****");
				log.info("\tapiPass: ****");
				log.info("\tsslEnabled: " + props.getProperty("sslEnabled"));
				log.info("\tsslKeystore: " + props.getProperty("sslKeystore"));
				log.info("\tsslPassword: " + (props.getProperty("sslPassword") == null ? null : "****"));
				log.info("" + props.getProperty("sslPort"));
				log.info("\tsniHostCheck: " + props.getProperty("sniHostCheck"));
				log.info("\tstsMaxAgeSeconds: " + props.getProperty("stsMaxAgeSeconds"));
				log.info("\tstsIncludeSubdomains: " + props.getProperty("stsIncludeSubdomains"));
				log.info("\tdisableGzip: " + props.getProperty("disableGzip"));
				log.info("\tdisableRemoteAdmin: " + props.getProperty("disableRemoteAdmin"));
			}
			
			// The class lock makes checking and creating server atomic against a concurrent start
			// or stop.
			synchronized (JettyServer.class)
			{
				log.info("Starting the Jetty loader...");

				if (server != null)
				{
					throw new Exception("Server is already running!");
				}

				server = new Server(port == null ? 8080 : Integer.parseInt(port));

				// HTTPS is added, on port 8443 by default, only when sslEnabled is true; the
				// keystore password is decrypted like the user passwords, and the STS max age
				// defaults to -1.
				if (Boolean.valueOf(props.getProperty("sslEnabled")))
				{
					final String keyStorePath = props.getProperty("sslKeystore");
					final String keyStorePass = props.getProperty("sslPassword");
					final String sslPort = props.getProperty("sslPort");
					final String keyStoreType = props.getProperty("sslKeystoreType");

					final int serverPort = sslPort == null ? 8443 : Integer.parseInt(sslPort);

					if (keyStorePass == null || keyStorePath == null)
					{
						throw new StartupException("HTTPS certificate keystore path or password is null");
					}

					server.addConnector(ServerSetup.createSslConnector(server, keyStorePath, 
							PasswordDecryptor.decrypt(keyStorePass, decryptKey), serverPort,
							keyStoreType,
							Boolean.valueOf(props.getProperty("sniHostCheck", "false")),
							Integer.parseInt(props.getProperty("stsMaxAgeSeconds", "-1")),
							Boolean.valueOf(props.getProperty("stsIncludeSubdomains", "false"))));
				}
				
		        // Two fixed accounts, admin with role raveadmin and api with role raveapi; a
		        // password that fails to decrypt throws and exits with status 1.
		        final UserStore userStore = new UserStore();
		        userStore.addUser("admin", new Password(PasswordDecryptor.decrypt(adminPass, decryptKey)), new String[]{"raveadmin"});
		        userStore.addUser("api", new Password(PasswordDecryptor.decrypt(apiPass, decryptKey)), new String[]{"raveapi"});
		        
		        final HashLoginService loginService = new HashLoginService("Mivalor Server administration");
		        loginService.setUserStore(userStore);
		        
		        server.addBean(loginService);
				
		        // setup web app context
		        final Server srv = server;
		        final File instDir = installDir;
		        final WebAppContext context = new WebAppContext();
		        context.setInitParameter("PRIROTOR_SERVER_HOME", new File(homeDir, "server3").getAbsolutePath());
		        context.setContextPath("/prirotor");
		        context.setMaxFormContentSize(100*1024*1024);

		        File warFile = new File(instDir, "prirotor.war");
		        // Falls back to the build output path and marks the context with
		        // MIVALOR_DEVELOPMENT_MODE; if neither war exists, start exits with status 2.
		        if (!warFile.exists())
		        {
		        	final File altWarFile = new File(instDir, "build/server-c/apps/prirotor.war");
		        	if (!altWarFile.exists())
		        	{
		        		throw new StartupException("Missing server war file " + warFile.getAbsolutePath());
		        	}

		        	warFile = altWarFile;
		        	context.setAttribute("MIVALOR_DEVELOPMENT_MODE", true);
		        }

		        context.setWar(warFile.getAbsolutePath());
		        context.setExtractWAR(true);
				context.setPersistTempDirectory(false);

		        srv.setHandler(context);
				
		        // Must follow addConnector and setHandler(context): disableServerVersion changes
		        // only connectors already added, and setErrorHandlers looks for the context among
		        // the server's handlers before the wrappers below replace it.
		        ServerSetup.disableServerVersion(server);
		        ServerSetup.setErrorHandlers(server);

				// Each optional wrapper adopts the current handler as its child, so with both
				// enabled requests pass gzip, then the path check, then the context.
				if (Boolean.parseBoolean(props.getProperty("disableRemoteAdmin", "false")))
				{
					ServerSetup.restrictPaths(server);
				}
				if (!Boolean.valueOf(props.getProperty("disableGzip")))
				{
					ServerSetup.enableGzip(server);
				}
				
				log.info("Starting Qlik GeoAnalytics Server...");
				server.start();
			}
		}
		catch (final StartupException ex)
		{
			log.error(ex.getMessage());
			System.exit(2);
		}
		catch (final BindException e)
		{
			// A BindException means a port is taken and exits with status 3.
			log.error("Error: Port is already in use by another program.");
			System.exit(3);
		}
		catch (final Exception e)
		{
			log.error(e);
			System.exit(1);
		}
	}

	/**
	 * Stops the web server smoothly.
	 *
	 * @param args command line args
	 */
	public static void stop(final @Nullable String[] args)
	{
		// A failed stop is only logged; destroy and clearing the field still run, and the JVM
		// exits with status 0 even if no server was running.
		synchronized (JettyServer.class)
		{
			log.info("Stopping the Jetty loader...");

			if (server != null)
			{
				try
				{
					server.stop();
				}
				catch (final Exception e)
				{
					log.error("Failed to stop server normally!", e);
				}

				server.destroy();
				server = null;
			}
		}
		System.exit(0);
	}

	private static void addLogAppender(final @NonNull File logFile, final @NonNull Logger... loggers) throws IOException
	{
		final TTCCLayout ttcc = new TTCCLayout();
		ttcc.setDateFormat("");

		final RollingFileAppender rfa = new RollingFileAppender(ttcc, logFile.toString());
		rfa.setEncoding("UTF-8");
		rfa.setMaxFileSize("");
		rfa.setMaxBackupIndex(99);
		
		// All loggers share one appender with up to 99 backups; additivity off keeps this class's
		// events off the root's console appender, while root events still reach the file.
		for (final Logger logger : loggers)
		{
			logger.setAdditivity(false);
			logger.addAppender(rfa);
		}
	}
}
