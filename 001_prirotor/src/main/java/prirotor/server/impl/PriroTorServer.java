package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.transaction.file.FileResourceManager;
import org.apache.commons.transaction.file.ResourceManagerSystemException;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.XmlParseException;
import prirotor.server.accessmodule.AccessModule;

/**
 * Main server class that sets up configuration, routes and modules.
 */
public final class PriroTorServer
{
	/**
	 * Returns the version of the server.
	 */
	@NonNull
	public static Version getVersion()
	{
		return ServerVersion.version;
	}

	/** Server log. */
	public static final Logger LOG = Logger.getLogger("prirotor.server.PriroTorServer");

	/** Context for this server. */
	final ServletContext context;

	/** The configurator for the licenses. */
	public final LicenseSourceSelector licenseManager;

	/** The loaded modules. */
	public final ModuleManager moduleManager;

	/** Server settings and general internal configuration. */
	final ConfigStore<ServerSettings> serverSettings;

	/** Log manager. */
	private final ServerLogManager logManager;

	/** Custom class loader responsible for loading server modules. */
	public final ClassLoader pluginLoader;

	/** Public service registry. */
	final ConfigStore<MetaServiceRegistry> services;

	/** Main routing service is handled by this route. */
	public final WebAppRouter servlets;

	/** Root directory where files are located. */
	public final File rootDir;

	/** Common resources for server. */
	public final ResourceMappings assets;

	/** Handles transactions. */
	@Nullable
	public final FileResourceManager transactionManager;

	/** Determines if it is a development environment or not. */
	public final boolean developmentMode;

	/** Vaadin application factory. Handles administration user interface. */
	final ApplicationFactory vaadinApp;

	/**
	 * A servlet that simply outputs "ok" each time.
	 */
	static final class HealthServlet extends HttpServlet
	{
		@Override
		protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
		{
			resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
			try (OutputStream out = resp.getOutputStream())
			{
				out.write("ok".getBytes());
				out.flush();
			}
		}
	}

	/**
	 * Initializes a new instance of this class.
	 *
	 * @param context The root servlet context.
	 * @param rootFolder The home folder for the server.
	 */
	public PriroTorServer(
			ServletContext context,
			File rootFolder) throws ConfigException, XmlParseException, IOException, ServletException
	{
		// Store context and root folder.
		this.context = context;
		rootDir = rootFolder;

		// Store development mode.
		final Boolean devValue = (Boolean) context.getAttribute("MIVALOR_DEVELOPMENT_MODE");
		// Missing or non-Boolean-true attribute means production mode; a non-Boolean value throws
		// ClassCastException.
		developmentMode = devValue != null && devValue.booleanValue();

		// Create configuration folder, log folder and data folder.
		final File configFolder = new File(rootFolder, "config");
		final File dataFolder = new File(configFolder, "data");
		final File logFolder = new File(rootFolder, "logs");
		configFolder.mkdirs();
		logFolder.mkdirs();
		dataFolder.mkdirs();

		// Get file for server settings.
		final File serverConfigFile = new File(configFolder, "ServerSettings.xml");
		final File configFile = new File(dataFolder, "Services.xml");

		// Create config stores.
		serverSettings = FileConfigStore.open(serverConfigFile, new ServerSettings());

		// Create transaction manager.
		FileResourceManager fm;
		try
		{
			fm = TransactionalXmlConfigurator.createResourceManager(dataFolder);
		}
		catch (ResourceManagerSystemException e)
		{
			// Without a transaction manager, services fall back to a plain file store below.
			fm = null;
			LOG.error("Error creating transactional configurator.", e);
		}
		transactionManager = fm;

		if (transactionManager != null)
		{
			services = TransactionalXmlConfigurator.create(transactionManager, configFile, new MetaServiceRegistry());
		}
		else
		{
			services = FileConfigStore.open(configFile, new MetaServiceRegistry());
		}

		// Initialize log manager.
		logManager = new ServerLogManager(logFolder, serverSettings.get(), developmentMode);

		// Copy files from the skeleton.
		ServerUtils.copySkeleton("/prirotor/server/skeleton.zip", this.rootDir, developmentMode);

		// Create plug-in class loader.
		pluginLoader = new PluginClassLoader(this.rootDir);

		// Create registry.
		servlets = new WebAppRouter(context);

		// Create MimeTypes.
		assets = ServerUtils.createMimeTypes();

		// Create module manager.
		moduleManager = new ModuleManager(this);

		// Add health servlet route.
		servlets.addServlet("status", new HealthServlet(), null, null);

		// Route resources to /resources.
		servlets.addResourceRoute("admin/resources/*", "prirotor.server.resources", assets);

		// Add a route for the back end files.
		servlets.addResourceRoute("admin/server/*", "prirotor.server.admin", assets);

		// Add a route for Vaadin back end.
		servlets.addResourceRoute("admin/vaadin/VAADIN/themes/*", "prirotor.server.admin.vaadin.VAADIN.themes", assets);

		// Route /admin to the /admin/server directory.
		servlets.addRedirect("admin", "admin/server/index.html");
		// Relative target, resolving against "admin/" to "admin/server/index.html".
		servlets.addRedirect("admin/", "server/index.html");

		// Create servlet for managing license file.
		servlets.addServlet("admin/server/licenses", new LicenseServlet(this), null, null);

		// Create servlet for module control.
		servlets.addServlet("admin/server/modules", new ModuleServlet(moduleManager), null, null);

		// Create servlet for commanding the service configuration servlet.
		servlets.addServlet("server/api/services/*", new ServiceServlet(services), null, null);

		// Create a logging servlet.
		servlets.addServlet("admin/server/logfile", new LogFileServlet(this), null, null);

		// Create a log list servlet.
		servlets.addServlet("admin/server/logfiles", new LogListServlet(this), null, null);

		// Add Vaadin back end.
		HashMap<String, String> initParams;
		ApplicationServlet servlet;
		vaadinApp = new ApplicationFactory(this, serverSettings, moduleManager, services);
		servlet = new ApplicationServlet(vaadinApp);
		initParams = new HashMap<>();
		initParams.put("productionMode", Boolean.toString(! developmentMode));
		servlets.addServlet("admin/vaadin*", servlet, null, initParams);
		// Pattern "admin/vaadin*" also covers these paths; routing order decides which one wins.
		servlets.addResourceRoute("admin/vaadin/*", "com.mivalor.vaadin.resources", assets);

		// If in developer mode.
		if (developmentMode)
		{
			// Add route for the css files so that they can be edited on the fly in a development environment.
			servlets.addFileRoute("admin/server/*", new File("build/resources/prirotor/server/admin"), assets, false);
			// Registered after the resource routes on the same patterns, so files edited in place
			// are served only if later routes win.
			servlets.addFileRoute("admin/resources/*", new File("build/resources/prirotor/server/resources"), assets, false);
		}

		// Detect if memory is running low.
		if (ServerUtils.isLowMemory())
		{
			LOG.warn("Available memory for the Java VM seems low. Consider increasing it.");
		}

		// Create license manager.
		licenseManager = new LicenseSourceSelector(configFolder, "MivalorLicenses", moduleManager, serverSettings);

		// Add access module as an internal module allowing for enabling and disabling.
		moduleManager.addModule(AccessModule.class.getCanonicalName(), ConfigBuilder.create("License").node);

		// Load the license file if available.
		try
		{
			licenseManager.source.loadLicenseFile();
			licenseManager.source.refreshLicenses();
		}
		catch (ApplicationException e)
		{
			LOG.error("Invalid license.", e);
		}

		// Restore module states and load modules.
		moduleManager.restoreStates();

		LOG.info("Atlas Platform started");
	}

	/**
	 * The access config for the server.
	 *
	 * @return The access config.
	 */
	public final ServiceAccessManager getAccessConfig()
	{
		return getAccessModule().state;
	}

	/**
	 * Gets the access module.
	 */
	public AccessModule getAccessModule()
	{
		final ModuleHolder module = moduleManager.getModule(AccessModule.class.getCanonicalName());
		// Throws NullPointerException if the access module failed to load or was destroyed.
		final AccessModule accessModule = (AccessModule) module.module;
		return accessModule;
	}

	/**
	 * Get all the enabled services for the given module.
	 *
	 * @param clazz The module class.
	 * @return The services.
	 */
	@NonNull
	public final Map<String, ArrayList<ServiceConfig>> getEnabledServices(final @NonNull String clazz)
	{
		HashMap<String, ArrayList<ServiceConfig>> services = new HashMap<>();

		// Get the service registry.
		MetaServiceRegistry registry = this.services.get();

		// Loop through all services.
		for (ServiceConfig service : registry.services.values())
		{
			// The service is of the given type.
			if (clazz.equals(service.getModule()))
			{
				// If the service is enabled.
				if (service.enabled && service.isValid())
				{
					ArrayList<ServiceConfig> list = services.get(service.getService());
					if (list == null)
					{
						list = new ArrayList<>();
						services.put(service.getService(), list);
					}

					list.add(service);
				}
			}
		}

		return services;
	}
}
