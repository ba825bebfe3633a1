/*
 * Runs the web map module, which keeps four name-keyed registries (vector tile, resource, geometry
 * and map-config services) and a set of access keys, and serves them through servlets. load calls
 * init, fills the registries through loadServices, and then registers servlets that hold
 * references to the same maps, so later changes are visible to them. start publishes every
 * registered name to the access manager. configureService adds or removes single entries at
 * runtime through configureMap and addService, and stop closes the tile services, the shared
 * resource pool and the failure log before emptying the maps. Each registry rejects a second entry
 * with a name it already holds, using putIfAbsent.
 */
package prirotor.server.webmap5module;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.server.impl.AccessKey;
import prirotor.server.impl.AccessLog;
import prirotor.server.impl.AccessLogFormat;
import prirotor.server.impl.ArtifactIds;
import prirotor.server.impl.ConfigParseException;
import prirotor.server.impl.GeometryLocationService;
import prirotor.server.impl.GetMapServlet;
import prirotor.server.impl.LocationQueryServlet;
import prirotor.server.impl.MetaServiceRegistry;
import prirotor.server.impl.NormalServerModule;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.ServerUtil;
import prirotor.server.impl.ServiceAccessManager;
import prirotor.server.impl.ServiceConfig;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.DocLink;
import prirotor.server.impl.ResourceServlet;
import prirotor.server.impl.WebMap5Version;
import prirotor.server.impl.Version;
import prirotor.server.impl.VectorTileServlet;
import prirotor.server.impl.VectorTileService;
import prirotor.server.impl.WebMapConfig;
import prirotor.server.impl.WebMapScriptServlet;
import prirotor.server.impl.WebMapService;
import prirotor.server.impl.WindowProvider;
import prirotor.server.impl.WindowsFactory;

/**
 * WebMap5 Module entry point which provides API for whole module.
 */
public class WebMap5Module extends NormalServerModule {

    // List of types for empty basemap
    public static final List<String> emptyTypes = Arrays.asList("empty", "emptymeters", "emptydegreemercator");

    /**
     * Created as the last step of load and returned by getSkin.
     */
    private WindowsFactory windowsFactory;
    public static final String loginKey = ArtifactIds.buildId("webmap5", "login", "wm5");

    /**
     * Pool created in load and passed to every VectorTileService; it is closed in stop, or
     * straight away if load fails after creating it.
     */
    private SharedResources resources;

    // Vector tile services defined in the configuration
    public final ConcurrentHashMap<String, VectorTileService> vectorTileServices;

    // Map of WebMapSevices defined in the configuration
    public final ConcurrentHashMap<String, WebMapService> webMapServices;

    // Map of GeometryLocationService defined in the configuration
    public final ConcurrentHashMap<String, GeometryLocationService> geometryServices;

    // Map of MapConfig defined in the configuration
    public final ConcurrentHashMap<String, WebMapConfig> mapConfigs;

    // Access keys as defined in the configuration
    private final HashMap<String, AccessKey> accessKeys;

    /**
     * Access keys are read from this keys.xml file in loadServices, and only when the file exists.
     */
    private File keysFile;

    // Log of failed request
    @Nullable
    private AccessLog failureLog = null;

    private static final Logger logger = Logger.getLogger("prirotor.server.webmap5module.WebMap5Module");

    /**
     * Initializes empty instance.
     */
    public WebMap5Module() {
        // The maps are concurrent because the same instances go to the servlets in load and are
        // later changed by configureService; accessKeys is a plain HashMap that loadServices
        // fills.
        this.vectorTileServices = new ConcurrentHashMap<String, VectorTileService>();
        this.webMapServices = new ConcurrentHashMap<String, WebMapService>();
        this.geometryServices = new ConcurrentHashMap<String, GeometryLocationService>();
        this.mapConfigs = new ConcurrentHashMap<String, WebMapConfig>();
        this.accessKeys = new HashMap<String, AccessKey>();
    }

    @Override
    public final void load(PriroTorServer server, ConfigNode moduleConfig) throws Exception {
        // init must run before configFile, logFile and this.config are used below.
        super.init(server, "WebMap5Module", "/prirotor/server/webmap5module/skeleton.zip");
        this.keysFile = this.configFile("keys.xml");
        // The pool size is twice the processor count, for example 16 on an 8-processor host.
        this.resources = SharedResources.create(Runtime.getRuntime().availableProcessors() << 1, "WebMap5Module");
        // The failure log exists only when logFailures is true; otherwise it stays null and null
        // is passed to each GeometryLocationService.
        if (this.config.getValue("logFailures", false))
            this.failureLog = new AccessLog("prirotor.server.webmap5module.failures", this.logFile("failures.log"), AccessLogFormat.DEFAULT, true);
        // If any step fails, the shared pool is closed before the exception is rethrown; services
        // already added to the maps are not closed here.
        try {
            this.loadServices();
            this.menuItems.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
            this.menuItems.add(new DocLink("Documentation", "docs/index.html", "shared/images/help.png"));
            this.menuItems.add(new VaadinResource("Diagnostics Pages", "diagnostics_pages", "shared/images/diagnostics.png"));
            this.addAdminAlias("*", "prirotor.server.webmap5module.admin");
            this.addAdminAlias("diagnostics_pages/*", "prirotor.server.webmap5module.diagnostics_pages");
            this.addAdminAlias("shared/*", "prirotor.server.resources");
            if (this.server.developmentMode) {
                this.addAdminFile("*", new File("build/resources/prirotor/server/webmap5module/admin"));
                this.addAdminFile("shared/*", new File("build/resources/prirotor/server/resources"));
                this.addAdminFile("diagnostics_pages/*", new File("build/resources/prirotor/server/webmap5module/diagnostics_pages"));
            }
            // Defaults to -1 and is passed to all three location query servlets.
            int logRequestsSlowerThan = this.config.getValue("logRequestsSlowerThan", -1);
            this.addServlet("vtiles/*", new VectorTileServlet(this.vectorTileServices, this.server));
            this.addServlet("GetResource", new ResourceServlet(this.webMapServices, this.server, this.config));
            ServiceAccessManager accessConfig = this.server.getAccessConfig();
            // The script and maps servlets get read-only views over the live mapConfigs, so they
            // see maps added or removed later but cannot change the map themselves.
            Map<String, WebMapConfig> unmodifiableMap = Collections.unmodifiableMap(this.mapConfigs);
            boolean forceSSL = this.config.getValue("forceSSL", false);
            this.addServlet("script/*", new WebMapScriptServlet(this.accessKeys, accessConfig, unmodifiableMap, forceSSL));
            // The three location servlets share one geometry registry and differ only in their
            // QueryType.
            this.addServlet("pointgeom/*", new LocationQueryServlet(this.geometryServices, this.server, LocationQueryServlet.QueryType.POINT, logRequestsSlowerThan));
            this.addServlet("areageom/*", new LocationQueryServlet(this.geometryServices, this.server, LocationQueryServlet.QueryType.AREA, logRequestsSlowerThan));
            this.addServlet("hierarchy/*", new LocationQueryServlet(this.geometryServices, this.server, LocationQueryServlet.QueryType.HIERARCHY, logRequestsSlowerThan));
            this.addServlet("maps", new GetMapServlet(this.server.getAccessConfig(), Collections.unmodifiableMap(this.mapConfigs)));
            this.windowsFactory = new WindowsFactory(this);
        } catch (Exception e) {
            this.resources.close(true);
            throw e;
        }
        logger.info("PriroTor WebMap5 Module enabled.");
    }

    @Override
    public final void start() {
        PriroTorServer server = this.server;
        if (server != null) {
            ServiceAccessManager accessConfig = server.getAccessConfig();
            accessConfig.publishServiceType("webmap5:login");
            accessConfig.publishServiceType("webmap5:map");
            accessConfig.publishServiceType("webmap5:vectortile");
            accessConfig.publishServiceType("webmap5:resource");
            accessConfig.publishServiceType("webmap5:geometry");
            accessConfig.publishService("webmap5:login:wm5", true);
            Iterator<String> it = this.mapConfigs.keySet().iterator();
            while (it.hasNext()) {
                accessConfig.publishService("webmap5:map:" + it.next(), false);
            }
            Iterator<String> it2 = this.vectorTileServices.keySet().iterator();
            while (it2.hasNext()) {
                accessConfig.publishService("webmap5:vectortile:" + it2.next(), false);
            }
            Iterator<String> it3 = this.webMapServices.keySet().iterator();
            while (it3.hasNext()) {
                accessConfig.publishService("webmap5:resource:" + it3.next(), false);
            }
            Iterator<String> it4 = this.geometryServices.keySet().iterator();
            while (it4.hasNext()) {
                accessConfig.publishService("webmap5:geometry:" + it4.next(), false);
            }
            accessConfig.notifyListeners();
        }
    }

    @Override
    public final void configureService(@NonNull String serviceType, @NonNull MetaServiceRegistry.ServiceUpdate update) {
        switch (serviceType) {
            case "map":
                if (update.added) {
                    configureMap(update.service, "WebMapConfig");
                    break;
                }
                this.mapConfigs.remove(update.service.getName());
                break;
            case "vectortile":
                if (update.added) {
                    configureMap(update.service, "VectorTileService");
                    break;
                }
                VectorTileService existingService = this.vectorTileServices.remove(update.service.getName());
                if (existingService != null)
                    existingService.close();
                break;
            case "resource":
                if (update.added) {
                    configureMap(update.service, "WebMapService");
                    break;
                }
                this.webMapServices.remove(update.service.getName());
                break;
            case "geometry":
                if (update.added) {
                    configureMap(update.service, "GeometryService");
                    break;
                }
                GeometryLocationService existingGeometryService = this.geometryServices.remove(update.service.getName());
                if (existingGeometryService != null)
                    existingGeometryService.connectionPool.close();
                break;
        }
    }

    @Override
    public final Map<String, String> getProperties() {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("WebMapConfig", "map");
        properties.put("GeometryService", "geometry");
        properties.put("PointGeometryService", "geometry");
        properties.put("WebMapService", "resource");
        properties.put("VectorTileService", "vectortile");
        properties.put("TileService", "vectortile");
        return properties;
    }

    /**
     * Wraps addService so that a failing service is logged and its message stored in
     * serviceConfig.errorMessage, which lets the remaining services load.
     */
    private void configureMap(ServiceConfig serviceConfig, String type) {
        try {
            this.addService(serviceConfig.config, serviceConfig.getName(), type);
        } catch (Exception ex) {
            logger.error("Failed to configure the map '" + serviceConfig.getName() + "'", ex);
            serviceConfig.errorMessage = ex.getMessage();
        }
    }

    /**
     * Adds a service configuration.
     */
    private void addService(XmlConfig config, String key, String type) throws Exception {
        // A tag ending in "Ref", such as WebMapServiceRef, is replaced by the XmlConfig loaded
        // from its file value, and that file's root tag then picks the case. A tag that matches no
        // case adds nothing and raises no error.
        String tagName = config.getName();
        if (tagName.endsWith("Ref")) {
            String path = config.getAbsolutePathValue("file");
            config = new XmlConfig(path, type);
            tagName = config.getName();
        }

        switch (tagName) {
            case "GeometryService":
            case "PointGeometryService":
                GeometryLocationService geometryService = new GeometryLocationService(config, key, this.server.pluginLoader, this.failureLog);
                // Entries are keyed by the name field of the new service; on a clash its
                // connection pool is closed before throwing, so the rejected instance releases
                // what it opened.
                if (this.geometryServices.putIfAbsent(geometryService.name, geometryService) != null) {
                    geometryService.connectionPool.close();
                    throw new RaveException("Geometry service with the name '" + key + "' already exists");
                }
                break;
            case "VectorTileService":
            case "TileService":
                VectorTileService vectorTileService = new VectorTileService(key, config, this.resources);
                // A rejected vector tile service is closed before the exception so it does not
                // keep using the shared pool.
                if (this.vectorTileServices.putIfAbsent(vectorTileService.name, vectorTileService) != null) {
                    vectorTileService.close();
                    throw new RaveException("Vector tile service with the name '" + key + "' already exists");
                }
                break;
            case "WebMapService":
                WebMapService resource_service = new WebMapService(config, key);
                // WebMapService and WebMapConfig have nothing to close when the name is already
                // taken.
                if (this.webMapServices.putIfAbsent(resource_service.name, resource_service) != null)
                    throw new RaveException("Resource with the name '" + key + "' already exists");
                break;
            case "WebMapConfig":
                WebMapConfig webMapConfig = new WebMapConfig(this, config, key);
                if (this.mapConfigs.putIfAbsent(webMapConfig.name, webMapConfig) != null)
                    throw new RaveException("Map with the name '" + key + "' already exists");
                break;
        }
    }

    /**
     * Loads the services and the access keys from the module configuration.
     */
    private synchronized void loadServices() throws Exception {
        String keyStr;
        ConfigNode config = this.config;
        try {
            // When encryptionKey cannot be read, the local host name is used, and if that lookup
            // also fails a fixed string is used. The value only derives the AES key for keys.xml,
            // so without encryptionKey a change of host name changes the derived key.
            keyStr = config.getValue("encryptionKey");
        } catch (Exception ex) {
            // Use local computer host name as default key
            try {
                InetAddress ip = InetAddress.getLocalHost();
                keyStr = ip.getHostName();
            } catch (UnknownHostException e) {
                keyStr = "DefaultKey123";
            }
        }

        PriroTorServer server = this.server;
        // Uses the same type string that getDescription returns.
        Map<String, ArrayList<ServiceConfig>> services = server.getEnabledServices("webmap5");

        // Add vector tile services
        for (ConfigNode node : config.getSubNodes("TileService")) {
            try {
                String key = node.getValue("name", (String)null);
                // The cast assumes the module configuration nodes are XmlConfig instances; the
                // deprecation warning is logged after each TileService that loads.
                this.addService((XmlConfig)node, key, "TileService");
                logger.warn("Configuration uses deprecated name of service, TileService, use VectorTileServiceRef instead.");
            } catch (Exception ex) {
                throw new ConfigParseException(node, ex.getMessage());
            }
        }
        for (ConfigNode node : config.getSubNodes("VectorTileServiceRef")) {
            try {
                String key = node.getValue("name", (String)null);
                this.addService((XmlConfig)node, key, "VectorTileService");
            } catch (Exception ex) {
                throw new ConfigParseException(node, ex.getMessage());
            }
        }
        ArrayList<ServiceConfig> enabledServices = services.get("vectortile");
        if (enabledServices != null) {
            for (ServiceConfig service : enabledServices) {
                configureMap(service, "VectorTileService");
            }
        }

        // Add resources
        for (ConfigNode node : config.getSubNodes("WebMapServiceRef")) {
            try {
                String key = node.getValue("name", (String)null);
                this.addService((XmlConfig)node, key, "WebMapService");
            } catch (Exception ex) {
                throw new ConfigParseException(node, ex.getMessage());
            }
        }
        enabledServices = services.get("resource");
        if (enabledServices != null) {
            for (ServiceConfig service : enabledServices) {
                configureMap(service, "WebMapService");
            }
        }

        // Add geometry services
        for (ConfigNode node : config.getSubNodes("GeometryServiceRef")) {
            String key = node.getValue("name", (String)null);
            this.addService((XmlConfig)node, key, "GeometryService");
        }
        enabledServices = services.get("geometry");
        if (enabledServices != null) {
            for (ServiceConfig service : enabledServices) {
                configureMap(service, "GeometryService");
            }
        }
        for (ConfigNode node : config.getSubNodes("PointGeometryServiceRef")) {
            String key = node.getValue("name", (String)null);
            this.addService((XmlConfig)node, key, "PointGeometryService");
            logger.warn("Configuration uses deprecated name of service, PointGeometryServiceRef, use GeometryServiceRef instead.");
        }

        // Add maps
        for (ConfigNode node : config.getSubNodes("WebMapConfigRef")) {
            String key = node.getValue("name", (String)null);
            this.addService((XmlConfig)node, key, "WebMapConfig");
        }
        enabledServices = services.get("map");
        if (enabledServices != null) {
            for (ServiceConfig service : enabledServices) {
                configureMap(service, "WebMapConfig");
            }
        }

        // Import the access keys
        if (this.keysFile.exists()) {
            this.accessKeys.clear();
            SecretKeySpec encryptionKey = ServerUtil.deriveAesKey(keyStr);
            XmlConfig configKeys = new XmlConfig(this.keysFile.toString(), "Users");
            for (ConfigNode node : configKeys.getSubNodes("Key")) {
                try {
                    AccessKey key = new AccessKey(node, encryptionKey);
                    this.accessKeys.put(key.key, key);
                } catch (Exception e) {
                    logger.error("Failed to read key '" + node.getValue("key", "unknown") + "'",
                            new ConfigParseException(node, e.getMessage()));
                }
            }
        }
        this.notifyListeners();
    }

    @Override
    public final void stop() {
        // Tile services and the shared pool are closed before the registries are emptied, so
        // nothing left in the maps refers to a closed object afterwards.
        for (VectorTileService service : this.vectorTileServices.values()) {
            service.close();
        }
        if (this.resources != null)
            this.resources.close(true);
        if (this.failureLog != null)
            this.failureLog.close();
        this.vectorTileServices.clear();
        this.webMapServices.clear();
        this.mapConfigs.clear();
        this.geometryServices.clear();
    }

    @Override
    public final String getTitle() {
        return "WebMap5 Module 6.12";
    }

    @Override
    public final String getDescription() {
        return "webmap5";
    }

    public static Version getVersion() {
        return WebMap5Version.version;
    }

    @Override
    @NonNull
    public final WindowProvider getSkin() {
        // Returns the WindowsFactory built as the last step of load.
        return this.windowsFactory;
    }
}
