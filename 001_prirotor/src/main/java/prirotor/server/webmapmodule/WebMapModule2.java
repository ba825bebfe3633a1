/*
 * Sets up a web map server module: load starts the base module from its skeleton, creates a shared
 * resource pool sized to twice the processor count, reads the alias and access-info stores, and
 * builds an access controller, a vector request service and a tile service that share that pool.
 * It then parses the web map configurations and registers admin menu items, admin servlets, public
 * servlets and, in development mode, file routes. configureService keeps the parsed web maps in
 * step with services being added or removed at runtime. stop releases the session log, the
 * services and then the pool; every field is set in load, so load must run first.
 */
package prirotor.server.webmapmodule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.server.common.AccessController;
import prirotor.server.impl.AccessTracker;
import prirotor.server.impl.AdminWindowFactory;
import prirotor.server.impl.AliasMap;
import prirotor.server.impl.AliasServlet;
import prirotor.server.impl.AliasesServlet;
import prirotor.server.impl.AccessInfoMap;
import prirotor.server.impl.AppletAccessController;
import prirotor.server.impl.AppletMapConfig;
import prirotor.server.impl.ConfigStore;
import prirotor.server.impl.DiagnosticsPagesConfig;
import prirotor.server.impl.DocLink;
import prirotor.server.impl.FileConfigStore;
import prirotor.server.impl.HandleServlet;
import prirotor.server.impl.ImageServlet;
import prirotor.server.impl.MetaServiceRegistry;
import prirotor.server.impl.NormalServerModule;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.ServerUtil;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.ServiceConfig;
import prirotor.server.impl.TileCacherRegistry;
import prirotor.server.impl.TileProducerRegistry;
import prirotor.server.impl.TileService;
import prirotor.server.impl.TiledMapConfig;
import prirotor.server.impl.TiledMapServlet;
import prirotor.server.impl.Version;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.VectorService;
import prirotor.server.impl.WebAppRouter;
import prirotor.server.impl.WebMapAccessController;
import prirotor.server.impl.WebMapDefinition;
import prirotor.server.impl.WebMapConfigServlet;
import prirotor.server.impl.WebMapConfigs;
import prirotor.server.impl.WebMapDiagnosticsServlet;
import prirotor.server.impl.WebMapResourceServlet;
import prirotor.server.impl.WebMapVersion;
import prirotor.server.impl.WebMapServlet;
import prirotor.server.impl.WindowProvider;

/**
 * WebMap module 2
 */
public final class WebMapModule2 extends NormalServerModule {
	
	// Shared resources
	private WebMapAccessController accessManager;
	/**
	 * The VectorService built in load; stop closes it.
	 */
	private VectorService requestHandler;
	private TileService cacheManager;
	private SharedResources sharedResources;
	/**
	 * Parsed web map definitions keyed by service name; configureService adds entries and removes
	 * them by name.
	 */
	public WebMapConfigs webMap;

	// Various stuff
	private AdminWindowFactory windowProvider;

	@Override
	public final void load(final PriroTorServer server, final ConfigNode config) throws Exception {
		// Runs before anything else because configFile, logFile, config and server are used
		// below it.
		super.init(server, "WebMapModule", "/prirotor/server/webmapmodule/skeleton.zip");
		
		// Create shared resources
		sharedResources = SharedResources.create(0 | Runtime.getRuntime().availableProcessors() << 1, "WebmapModule");
		
		// Load configuration stores
		ConfigStore<AliasMap> aliasStore = ServerUtils.parseFile(configFile("Aliases.xml"));
		File accessInfoFile = configFile("AccessInfo.xml");
		// The store itself is kept for the allowed-sites servlet and the admin window, while only
		// its current snapshot from get() goes to the access manager below.
		ConfigStore<AccessInfoMap> accessInfoStore = FileConfigStore.open(accessInfoFile, new AccessInfoMap());
		AccessInfoMap accessInfo = accessInfoStore.get();
		AliasMap aliasMap = aliasStore.get();
		
		// Create access manager
		AccessController controller = null;
		// The AccessController node is optional; without it controller stays null and the access
		// manager gets null. When present, the class named by its "class" value is loaded through
		// the plugin loader, built with its no-argument constructor and configured from the node's
		// arguments; any failure here is thrown out of load.
		ConfigNode accessControllerNode = this.config.getSubNode("AccessController");
		if (accessControllerNode != null) {
			controller = (AccessController) this.server.pluginLoader.loadClass(accessControllerNode.getValue("class")).newInstance();
			Properties properties = new Properties();
			ServerUtil.readArguments(accessControllerNode, properties);
			controller.config(properties);
		}
		// Combines the access info snapshot, the optional pluggable controller and the alias map.
		accessManager = new WebMapAccessController(accessInfo, controller, aliasMap);
		
		// Create request handler 
		VectorService vectorService = new VectorService();
		// The vector service uses the same pool as the tile service, so closing the pool in stop
		// affects both.
		vectorService.sharedResources = sharedResources;
		vectorService.accessController = new AppletAccessController(accessManager);
		vectorService.tracker = new AccessTracker();
		vectorService.classLoader = this.server.pluginLoader;
		vectorService.invalidKeyMessage = "May not be used from this page.";
		vectorService.expiredMessage = "May no longer be used from this page.";
		requestHandler = vectorService;
		
		// Create cache manager
		cacheManager = new TileService(this, sharedResources);
		// Both registries start empty here.
		cacheManager.tileProducers = new TileProducerRegistry();
		cacheManager.tileCacher = new TileCacherRegistry();
		
		// Load diagnostics pages configuration
		File diagnosticsPagesFile = configFile("DiagnosticsPages.xml");
		// The store goes to the admin window factory, and a snapshot of it goes to the diagnostics
		// servlet.
		ConfigStore<DiagnosticsPagesConfig> diagnosticsPageStore = FileConfigStore.open(diagnosticsPagesFile, new DiagnosticsPagesConfig());
		
		// Parse web map configurations
		webMap = new WebMapConfigs(this.config.getSubNode("WebMaps"), (ArrayList) this.server.getEnabledServices("webmap2").get("webmap"), aliasStore.get(), requestHandler, cacheManager);
		// logAccess comes from the parsed WebMaps node; when it is set, sessions are logged to
		// access.log in the module's log location.
		if (webMap.logAccess) {
			accessManager.setSessionLog(logFile("access.log"));
		}

		// Create top level admin handler
		menuItems.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
		menuItems.add(new DocLink("Documentation", "docs/index.html", "shared/images/help.png"));
		menuItems.add(new VaadinResource("Configure Aliases", "configure_aliases", "shared/images/users.png"));
		menuItems.add(new VaadinResource("Allowed Sites", "allowed_sites", "shared/images/users.png"));
		menuItems.add(new VaadinResource("Diagnostics Pages", "diagnostics_pages", "shared/images/diagnostics.png"));
		// Admin paths map to resource packages; in development mode the same paths also get file
		// routes under build/resources.
		addAdminAlias("shared/*", "prirotor.server.resources");
		addAdminAlias("*", "prirotor.server.webmapmodule.admin");
		addAdminServlet("aliases", new AliasServlet(aliasStore));
		addAdminServlet("allowedsites", new AliasesServlet(accessInfoStore));
		if (this.server.developmentMode) {
			addAdminFile("shared/*", new File("build/resources/prirotor/server/resources"));
			addAdminFile("*", new File("build/resources/prirotor/server/webmapmodule/admin"));
		}
		// Receives the stores rather than snapshots, so admin edits go through the stores.
		this.windowProvider = new AdminWindowFactory(this, aliasStore, accessInfoStore, diagnosticsPageStore);
		
		// Add servlets
		config.getValue("sessionTimeout", 0);
		// Snapshot taken once at load time for the diagnostics servlet.
		DiagnosticsPagesConfig diagnosticsPages = diagnosticsPageStore.get();
		// The development-mode flag is also passed to the diagnostics servlet and to the tile
		// service's handler registration.
		boolean test = this.server.developmentMode;
		addServlet("GetHandle", new HandleServlet(webMap, accessManager));
		addServlet("GetImage", new ImageServlet());
		addServlet("GetLoadingImage", new TiledMapServlet(webMap));
		addServlet("GetWebMapConfig", new WebMapConfigServlet(webMap));
		addServlet("GetWebMapResource", new WebMapResourceServlet(webMap));
		addServlet("diagnostics_pages/html/*", new WebMapDiagnosticsServlet(webMap, diagnosticsPages, accessManager, test));
		addAlias("*", "prirotor.server.webmapmodule");
		// The same router receives the development file route and the handlers added by both
		// services at the end of load.
		WebAppRouter router = this.servletRegistry;
		// In development mode the script files are served from src/webmap/js, with the plain and
		// debug variants differing only in their last flag.
		if (test) {
			File file = new File("src/webmap/js");
			addServlet("ravegeowebmap.js", new WebMapServlet(file, "prirotor.WebMap", false));
			addServlet("ravegeowebmap.debug.js", new WebMapServlet(file, "prirotor.WebMap", true));
			addServlet("tools.js", new WebMapServlet(file, "prirotor.extensions.AllExtensions", true));
			file = new File("build/resources/prirotor/server/webmapmodule");
			router.addFileRoute("*", file, this.server.assets, false);
		}
		
		// Add extra servlets
		this.requestHandler.createHandlers(router, "PriroTorServer2_0/");
		this.cacheManager.registerHandlers(router, "map2/", test);
	}
	
	@Override
	public final Map<String, String> getProperties() {
		// Builds a new one-entry map on each call, mapping "WebMap" to "webmap".
		Map<String, String> extensions;
		(extensions = new HashMap<String, String>()).put("WebMap", "webmap");
		return extensions;
	}
	
	@Override
	public final void configureService(@NonNull final String name, @NonNull final MetaServiceRegistry.ServiceUpdate update) {
		// Only updates for the "webmap" service name are handled; others are ignored.
		if ("webmap".equals(name)) {
			ServiceConfig service = update.service;
			if (update.added) {
				this.webMap.addWebMap(service);
			} else {
				WebMapDefinition removed;
				// Removal is keyed by service name; if no definition has that name, nothing else
				// happens.
				if ((removed = this.webMap.webMaps.remove(service.getName())) != null) {
					TiledMapConfig tiledMap;
					// A tile cache entry is removed only when the definition has a tiled map, that
					// map has a context, and the context has a tile cacher.
					if (removed.tiledMap != null && (tiledMap = removed.tiledMap).context != null) {
						TileService context = tiledMap.context;
						String tiledMapName = tiledMap.name;
						if (context.tileCacher != null) {
							context.tileCacher.remove(tiledMapName);
						}
					}
					if (removed.appletMap != null) {
						AppletMapConfig appletMapConfig;
						// Each value in the applets map is removed from the applet access registry
						// of the removed definition.
						for (String string : (appletMapConfig = removed.appletMap).applets.values()) {
							appletMapConfig.appletAccess.removeApplet(string);
						}
					}
				}
			}
		}
	}
	
	@Override
	@NonNull
	public final WindowProvider getSkin() {
		// Null until load has created the admin window factory.
		return this.windowProvider;
	}
	
	@Override
	public final String getTitle() {
		return "WebMap Module 2.4";
	}
	
	@Override
	public final String getDescription() {
		return "webmap2";
	}
	
	@Override
	public final void stop() {
		WebMapAccessController accessController;
		// Each resource is null-checked, so stop can run even when load failed partway.
		if (this.accessManager != null &&
				(accessController = this.accessManager).sessionLog != null) {
			accessController.sessionLog.close();
		}
		if (this.requestHandler != null) {
			this.requestHandler.close();
		}
		if (this.cacheManager != null) {
			this.cacheManager.destroy();
		}
		if (this.sharedResources != null) {
			// The pool is closed last because the services closed above were created with it.
			this.sharedResources.close(true);
		}
	}


	/**
	 * Returns the version of the module.
	 */
	public static Version getVersion() {
		// Returns the static version held by WebMapVersion, with no module instance needed.
		return WebMapVersion.version;
	}
}
