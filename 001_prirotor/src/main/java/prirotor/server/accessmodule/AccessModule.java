/*
 * Sets up the access module from AccessModule.xml. load builds transactional key and service
 * caches in the data folder, then registers admin menu entries, servlets, a window factory and an
 * access log, and hands the caches and log to the shared ServiceAccessManager state. A remoteUrl
 * value switches to remote mode, which uses separate cache files and creates the
 * RemoteAccessManager that hasRemoteCache tests. Floating-license services become SessionLimiters
 * keyed by name, both at load and through configureService, and start republishes them. stop
 * flushes and closes what load opened, ending with the file manager the caches were built on.
 */
package prirotor.server.accessmodule;

import com.mivalor.debug.Logger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManagerSystemException;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;
import prirotor.server.impl.AccessLog;
import prirotor.server.impl.AccessLogFormat;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.ConfigStore;
import prirotor.server.impl.DocLink;
import prirotor.server.impl.KeyStore;
import prirotor.server.impl.MetaServiceRegistry;
import prirotor.server.impl.NormalServerModule;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.AccessWindowsFactory;
import prirotor.server.impl.RemoteAccessManager;
import prirotor.server.impl.RemoteAccessServlet;
import prirotor.server.impl.RemoteOpenAccessServlet;
import prirotor.server.impl.RollingLogger;
import prirotor.server.impl.SaveException;
import prirotor.server.impl.ServerUtil;
import prirotor.server.impl.ServiceAccessManager;
import prirotor.server.impl.ServiceConfig;
import prirotor.server.impl.ServiceMap;
import prirotor.server.impl.SessionLimiter;
import prirotor.server.impl.StringUtil;
import prirotor.server.impl.TransactionalXmlConfigurator;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.AccessModuleVersion;
import prirotor.server.impl.Version;
import prirotor.server.impl.ArtifactIds;
import prirotor.server.impl.WindowProvider;

public class AccessModule extends NormalServerModule {
	private static final Logger LOG = Logger.get("prirotor.server.accessmodule.AccessModule");

	/**
	 * Access privileges.
	 */
	public final ServiceAccessManager state = new ServiceAccessManager();

	/**
	 * Created near the end of load from the key and service caches, and returned by getSkin.
	 */
	private AccessWindowsFactory windowProvider;

	/**
	 * If this object is non-null, this server is configured as a remote server.
	 */
	@Nullable
	public RemoteAccessManager remoteCache;

	/**
	 * Created in load before any cache, since each TransactionalXmlConfigurator is built on it;
	 * stop checks for null in case load never reached it.
	 */
	@Nullable
	private FileResourceManager fileManager;

	/**
	 * Parsed early in load; parseLefCacheLifespan reads it, so it must be set first.
	 */
	private XmlConfig config2;

	/**
	 * SessionLimiters keyed by moduleName; registerFloatingLicense keeps the first entry for a
	 * name and rejects later ones.
	 */
	public final ConcurrentHashMap<String, SessionLimiter> floatingLicenses = new ConcurrentHashMap<String, SessionLimiter>();

	@Override
	@SuppressWarnings({ "resource" })
	public final void load(final PriroTorServer parent, final ConfigNode node) throws Exception {
		super.init(parent, "AccessModule", "/prirotor/server/accessmodule/skeleton.zip");

		final File homeFolder = this.configFile("data/");
		homeFolder.mkdirs();

		state.licenseHolder = parent.licenseManager;

		// Only the presence of remoteUrl decides remote mode; its value is not read here.
		boolean treatAsRemote;
		config2 = new XmlConfig(configFile("AccessModule.xml").toString());
		if (config2.hasValue("remoteUrl")) {
			treatAsRemote = true;
		} else {
			treatAsRemote = false;
		}

		// An absent lefFilter leaves state.lefFilter null, while an invalid pattern throws
		// PatternSyntaxException out of load.
		final String patternString = config2.getValue("lefFilter", (String) null);
		state.lefFilter = patternString == null ? null : Pattern.compile(patternString);

		loadFloatingLicenses();

		File logFolder;
		if (config2.hasValue("logFolder")) {
			logFolder = new File(config2.getValue("logFolder"));
			logFolder.mkdirs();
			// A custom folder that cannot be created or written falls back to logs under the data
			// directory, the same place used when logFolder is unset.
			if (!(logFolder.exists() && logFolder.canWrite())) {
				AccessModule.LOG.error("Could not create custom log directory or directory is read only, switching to"
						+ "default log location.");
				logFolder = new File(this.dataDir, "logs");
			}
		} else {
			logFolder = new File(this.dataDir, "logs");
		}

		final String encryptionKey = AccessModule.encryptionKeyOf(config2);
		final SecretKeySpec aesKey = ServerUtil.deriveAesKey(encryptionKey);

		fileManager = TransactionalXmlConfigurator.createResourceManager(homeFolder);

		// Remote mode keeps its copies in remotekeycache.xml and remoteservicecache.xml, apart
		// from the local keys.xml and services.xml.
		final TransactionalXmlConfigurator<KeyStore> keyCache =
			TransactionalXmlConfigurator.create(fileManager, new File(homeFolder, treatAsRemote ? "remotekeycache.xml"
				: "keys.xml"), new KeyStore(aesKey, createLog("keys.log", logFolder)));

		TransactionalXmlConfigurator<KeyStore> lefKeyCache = null;
		// The LEF key cache exists only when acceptLef is true and has no change log. A file that
		// fails to parse is deleted and replaced by an empty cache, losing its stored keys, and a
		// second failure propagates out of load.
		if (config2.getValue("acceptLef", false)) {
			final File lefKeysFile = new File(homeFolder, "lefKeys.xml");
			try {
				lefKeyCache = TransactionalXmlConfigurator.create(fileManager, lefKeysFile, new KeyStore(aesKey, null));
			} catch (XmlParseException | ConfigException ex) {
				AccessModule.LOG.warning("Failed to load LEF key cache. Replacing with a new one.");
				lefKeysFile.delete();
				lefKeyCache = TransactionalXmlConfigurator.create(fileManager, lefKeysFile, new KeyStore(aesKey, null));
			}
		}

		final TransactionalXmlConfigurator<ServiceMap> serviceCache =
			TransactionalXmlConfigurator.create(fileManager, new File(homeFolder, treatAsRemote ? "remoteservicecache.xml"
				: "services.xml"), new ServiceMap(createLog("services.log", logFolder)));

		// remoteCache must be set before the menu items below, because their labels switch to the
		// Show variants through hasRemoteCache.
		if (treatAsRemote) {
			remoteCache = new RemoteAccessManager(keyCache, serviceCache, config2, true);
		} else {
			remoteCache = null;
		}

		AccessModule.LOG.info("PriroTor Access Module enabled.");

		menuItems.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
		menuItems.add(new DocLink("Documentation", "docs/index.html", "shared/images/help.png"));
		menuItems.add(new VaadinResource(hasRemoteCache() ? "Show Keys" : "Users and Keys", "configure_keys",
			"shared/images/lock.png"));
		menuItems.add(new VaadinResource(hasRemoteCache() ? "Show Aliases" : "Aliases", "configure_aliases",
			"shared/images/users.png"));
		menuItems.add(new VaadinResource(hasRemoteCache() ? "Show Multialiases" : "Multialiases", "configure_multialiases",
			"shared/images/service.png"));
		menuItems.add(new VaadinResource("Migration", "migrationwindow", "shared/images/settings.png"));

		addAdminAlias("*", "prirotor.server.accessmodule.admin");
		addAdminAlias("shared/*", "prirotor.server.resources");
		// In development mode the admin pages are also served from the build folder, alongside the
		// classpath aliases.
		if (server.developmentMode) {
			this.addAdminFile("*", new File("build/resources/prirotor/server/accessmodule/admin"));
			this.addAdminFile("shared/*", new File("build/resources/prirotor/server/resources"));
		}

		// The unsafe flag goes to the api servlet as is and to the openapi servlet negated, with
		// false as the default for both.
		final RemoteAccessServlet api = new RemoteAccessServlet(this, keyCache, serviceCache.get(),
			config2.getValue("unsafe", false));
		addServlet("api/*", api);
		final RemoteOpenAccessServlet openapi = new RemoteOpenAccessServlet(this, !config2.getValue("unsafe", false));
		this.addServlet("openapi/*", openapi);

		windowProvider = new AccessWindowsFactory(this, keyCache, serviceCache);

		AccessLog usageLogger = null;
		// Accesses are logged unless logAccesses is false; noRolling picks the plain format, and
		// bufferLogs defaults to true.
		final boolean storeLog = config2.getValue("logAccesses", true);
		if (storeLog) {
			usageLogger =
				new AccessLog("prirotor.server.accessmodule.access", new File(logFolder, "access.log"),
					config2.getValue("noRolling", false) ? AccessLogFormat.PLAIN : AccessLogFormat.ROLLING,
					config2.getValue("bufferLogs", true));
		}

		final long lefCacheLifespan = parseLefCacheLifespan();

		// configure hands over the caches and log, the listener then forwards later changes to
		// this module's own listeners, and publishModules runs last with all of it in place.
		state.configure(usageLogger, keyCache, lefKeyCache, serviceCache, lefCacheLifespan);
		state.addListener(this::onAccessChanged);
		state.publishModules(parent);
	}

	/**
	 * Passes a change of the access state on to this module's own listeners, so its windows refresh.
	 */
	private void onAccessChanged() {
		notifyListeners();
	}

	/**
	 * Reads lefCacheLifespan as hours and returns milliseconds, so 2 gives 2*60*60*1000 = 7200000.
	 * Blank input yields 0, and non-numeric input yields 0 after a warning.
	 */
	private long parseLefCacheLifespan() {
		final String lefCacheLifespan = config2.getValue("lefCacheLifespan", "");
		if (!StringUtil.isBlank(lefCacheLifespan)) {
			try {
				return Long.parseLong(lefCacheLifespan) * 60L * 60L * 1000L;
			} catch (final NumberFormatException e) {
				AccessModule.LOG.warning("The lefCacheLifespan is not a number.");
			}
		}

		return 0L;
	}

	/**
	 * When no floatinglicense services are enabled the lookup returns null and nothing is
	 * registered. A failing service is logged and gets its errorMessage set, and the loop goes on,
	 * so one bad service does not abort load.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void loadFloatingLicenses() {
		final ArrayList<ServiceConfig> services =
			server.getEnabledServices("access").get("floatinglicense");
		if (services != null) {
			for (final ServiceConfig sc : services) {
				try {
					registerFloatingLicense(sc);
				} catch (final Exception e) {
					AccessModule.LOG.error(
						"Failed to configure the Floating License service '" + sc.getName() + "'", e);
					sc.errorMessage = e.getMessage();
				}
			}
		}
	}

	@Override
	public final void configureService(@NonNull final String type, @NonNull final MetaServiceRegistry.ServiceUpdate update) throws Exception {
		// Only floatinglicense updates are handled; other types are ignored.
		if ("floatinglicense".equals(type)) {
			if (update.added) {
				registerFloatingLicense(update.service);
			} else {
				// Registration keys on moduleName, the service's name, so removal uses the name too.
				floatingLicenses.remove(update.service.getName());
			}
		}
	}

	private void registerFloatingLicense(@NonNull final ServiceConfig config) throws RaveException, ConfigException {
		final SessionLimiter sl = new SessionLimiter(config);
		// putIfAbsent checks the name and inserts in one step; a duplicate throws and leaves the
		// earlier limiter in place.
		if (floatingLicenses.putIfAbsent(sl.moduleName, sl) != null) {
			throw new RaveException("Floating License service with the name '" + sl.moduleName
					+ "' already exists");
		}
	}

	/**
	 * Returns encryptionKey if configured, otherwise the local host name, otherwise a fixed
	 * fallback when the host cannot be resolved, so the result is never null.
	 */
	@NonNull
	private static String encryptionKeyOf(final XmlConfig config2) {
		try {
			final String encryptionKey = config2.getValue("encryptionKey", (String) null);
			if (encryptionKey != null) {
				return encryptionKey;
			} else {
				return InetAddress.getLocalHost().getHostName();
			}
		} catch (final UnknownHostException uhe) {
			return "DefaultKey123";
		}
	}

	@Override
	public final Map<String, String> getProperties() {
		// Builds a new map on each call, advertising the floatinglicense service type under
		// FloatingLicenseService.
		final Map<String, String> result = new HashMap<String, String>();
		result.put("FloatingLicenseService", "floatinglicense");
		return result;
	}

	/**
	 * Each log is named after its file: keys.log in the given folder is written by logger
	 * prirotor.server.accessmodule.keys.log.
	 */
	private static RollingLogger createLog(final String name, final File folder) throws IOException {
		return RollingLogger.create("prirotor.server.accessmodule." + name, new File(folder, name));
	}

	@Override
	public final String getTitle() {
		return "Access Module 1.1";
	}

	@Override
	public final String getDescription() {
		return "access";
	}

	/**
	 * Shuts the module down: it cancels remote syncing, flushes the caches, closes the access log
	 * and stops the file manager.
	 */
	@Override
	public final void stop() {
		if (remoteCache != null) {
			remoteCache.cancel();
		}

		// The service and key caches are only flushed. The LEF cache is saved first, and if the
		// save fails the error is logged and the cache is still flushed.
		state.serviceRegistry.get().flush();
		state.keyCache.get().flush();
		if (state.lefKeyCache != null) {
			try {
				state.lefKeyCache.save();
			} catch (final SaveException ex) {
				ServiceAccessManager.LOG.error("Could not save lefKeys.xml", ex);
			}
			state.lefKeyCache.get().flush();
		}
		// Published types are cleared and the log is closed before the file manager stops; the
		// file manager goes last because the caches were built on it.
		state.publishedServiceTypes.clear();

		if (state.usageLogger != null) {
			state.usageLogger.close();
		}

		if (fileManager != null) {
			try {
				fileManager.stop(0);
			} catch (final ResourceManagerSystemException rse) {
				AccessModule.LOG.error("Failed to shut down resource manager.", rse);
			}
		}
	}

	@Override
	public final void start() {
		// Without a server this does nothing. Otherwise it drops what was published under this
		// module's description, access, and republishes the floatinglicense type plus one service
		// id per registered limiter. It notifies listeners once at the end.
		if (server != null) {
			final ServiceAccessManager ss = server.getAccessConfig();

			ss.unpublishModule(this.getDescription());

			ss.publishServiceType("access" + ":" + "floatinglicense");
			for (final SessionLimiter license : floatingLicenses.values()) {
				ss.publishService(ArtifactIds.buildId("access", "floatinglicense",
					license.moduleName), false);
			}

			ss.notifyListeners();
		}
	}

	public static Version getVersion() {
		return AccessModuleVersion.VERSION;
	}

	@Override
	@NonNull
	public final WindowProvider getSkin() {
		return windowProvider;
	}

	/**
	 * @return true if this server is configured as a remote server.
	 */
	public final boolean hasRemoteCache() {
		return remoteCache != null;
	}

}
