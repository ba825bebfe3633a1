/*
 * Runs a route module in which routing schemes, built from enabled "route" services of type
 * route1, are held in a RoutingSchemes registry and served through GenerateRoute and GetRoute
 * servlets. load sets things up in a fixed order. Shared resources and the alias access controller
 * from Aliases.xml come first, because the registry and its schemes use them. Schemes, admin pages
 * and servlets follow, then the route directory, the access log and a PollingTask over that
 * directory. configureService adds or removes single schemes at run time, and stop releases what
 * load created, tolerating fields that load never reached.
 */
package prirotor.server.routemodule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlParseException;
import prirotor.server.impl.BaseAccessController;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.ConfigStore;
import prirotor.server.impl.DocLink;
import prirotor.server.impl.AliasMap;
import prirotor.server.impl.GenerateRouteHandler;
import prirotor.server.impl.MetaServiceRegistry;
import prirotor.server.impl.ModuleWindows;
import prirotor.server.impl.NormalServerModule;
import prirotor.server.impl.PollingTask;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.RollingLogger;
import prirotor.server.impl.RouteConstants;
import prirotor.server.impl.GetRouteServlet;
import prirotor.server.impl.RoutingScheme;
import prirotor.server.impl.RoutingSchemes;
import prirotor.server.impl.ServerUtil;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.ServiceConfig;
import prirotor.server.impl.Url;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.Version;
import prirotor.server.impl.WindowProvider;

public final class RouteModule1 extends NormalServerModule {
    private static final Logger logger = Logger.getLogger(RouteModule1.class.getName());
    
    // Main fields
    private PollingTask pollingTask;
    public File routeDirectory = null;
    public int instanceNumber;
    public RoutingSchemes routeRegistry;
    private ModuleWindows windowProvider;
    private BaseAccessController aliasStore;
    
    // Access logging
    public RollingLogger accessLog;
    public boolean logAccess;
    
    // Shared resources from which copies will be given to each RoutingSchemes on creation.
    public SharedResources sharedResources;

    @Override
    public final void load(PriroTorServer server, ConfigNode config) throws IOException, XmlParseException, ConfigException, ServletException {
        // First invoke the superclass's init()
        super.init(server, "RouteModule", "/prirotor/server/routemodule/skeleton.zip");
        sharedResources = SharedResources.create("RouteModule");

        File aliasesConfig = configFile("Aliases.xml");
        // Aliases.xml is parsed once, and the same store feeds the access controller given to
        // GenerateRoute, the registry and the module windows.
        ConfigStore aliasesConfigStore = ServerUtils.parseFile(aliasesConfig);
        aliasStore = new BaseAccessController((AliasMap) aliasesConfigStore.get());

        routeRegistry = new RoutingSchemes(this.config, aliasesConfigStore, sharedResources);

        // Read scheme configurations
        Map<String, ArrayList<ServiceConfig>> stdServices = this.server.getEnabledServices("route1");
    	ArrayList<ServiceConfig> routes = stdServices.get("route");
    	
    	// Each scheme is added on its own; one that throws is logged and skipped, so the module
    	// still loads with the rest.
    	if (routes != null) {
            for (ServiceConfig scheme : routes) {
                try {
                    routeRegistry.addScheme(scheme, sharedResources);
                } catch (Exception e) {
                    logger.error("Failed to add routing scheme", e);
                }
            }
        }

        // Add menu items
        menuItems.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
        menuItems.add(new DocLink("Documentation", "docs/index.html", "shared/images/help.png"));
        menuItems.add(new VaadinResource("Configure Aliases", "configure_aliases", "shared/images/users.png"));

        // Add servlets and file locations
        addAdminAlias("*", "prirotor.server.routemodule.admin");
        addAdminAlias("shared/*", "prirotor.server.resources");

        if (this.server.developmentMode) {
            addAdminFile("*", new File("build/resources/prirotor/server/routemodule/admin"));
            addAdminFile("shared/*", new File("build/resources/prirotor/server/resources"));
        }

        addServlet("GenerateRoute", new GenerateRouteHandler(this, aliasStore));
        addServlet("GetRoute", new GetRouteServlet(this));

        // Instance number
        instanceNumber = this.config.getValue("instanceNo", 0);

        // Configure route directory
        routeDirectory = this.config.hasValue("routeDirectory") ?
            ServerUtil.urlToFile(Url.parse(this.config.absolutePath(this.config.getValue("routeDirectory")))) :
            new File(new File(dataDir, "routes").getAbsolutePath());

        // A configured routeDirectory is resolved against the config location, parsed as a URL and
        // turned into a file; without it the default is dataDir/routes. A missing directory is
        // created with its parents, while an existing path that is not a writable directory fails
        // the load with IOException.
        if (!routeDirectory.exists()) {
            if (!routeDirectory.mkdirs()) {
                throw new IOException("Failed to create directory: " + routeDirectory.getPath());
            }
        } else if (!routeDirectory.isDirectory() || !routeDirectory.canWrite()) {
            throw new IOException("Not a writable directory: " + routeDirectory.getPath());
        }
        
        // Built after the schemes are added, so it receives the names of the schemes loaded from
        // configuration.
        windowProvider = new ModuleWindows(this, routeRegistry.getSchemeNames(), aliasesConfigStore);
        logAccess = this.config.getValue("logAccess", false);
        String accessLogFileName = this.config.getValue("accessLogFile", "");
        // Because the default is an empty string, a missing or blank accessLogFile falls back to
        // dataDir/logs/access.log.
        if (StringUtils.isEmpty(accessLogFileName)) {
            accessLogFileName =
                new File(new File(dataDir, "logs"), "access.log").
                getAbsolutePath();
        }
        accessLog = RollingLogger.create("prirotor.server.routemodule.access", new File(accessLogFileName));
        // Needs both the checked route directory and the registry's routeLifetime, so it must stay
        // after both are set.
        pollingTask = new PollingTask(routeDirectory, routeRegistry.routeLifetime);
    }

    @Override
    public final Map<String, String> getProperties() {
        // A fresh mutable map is built on each call, so a caller's changes do not reach later
        // calls.
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("RoutingScheme", "route");
        return props;
    }
    
    @Override
    public final void configureService(@NonNull String serviceType, @NonNull MetaServiceRegistry.ServiceUpdate serviceUpdate) throws Exception {
        if ("route".equals(serviceType)) {
            if (serviceUpdate.added) {
                // Added updates create the scheme with the module's shared resources. Removals
                // look the scheme up by service name, so an unknown name changes nothing, while a
                // scheme that is found is shut down before the removal is logged.
                routeRegistry.addScheme(serviceUpdate.service, sharedResources);
            } else {
                ServiceConfig service = serviceUpdate.service;
                RoutingScheme removed = routeRegistry.schemes.remove(service.getName());
                if (removed != null) {
                    removed.shutdown();
                    RoutingSchemes.LOG.info("Removed scheme " + service.getName());
                }
            }
        }
    }

    public static Version getVersion() {
        return RouteConstants.VERSION;
    }

    @Override
    public final String getTitle() {
        return "Route Module 1.3";
    }

    @Override
    public final String getDescription() {
        return "route1";
    }

    @Override
    @NonNull
    public final WindowProvider getSkin() {
        return windowProvider;
    }

    @Override
    public final void stop() {
        // Each field stays null until its step in load runs, so these checks let stop run after a
        // load that failed partway.
        if (pollingTask != null) {
            // Clearing the flag and interrupting the thread cuts short any sleep or wait the
            // polling thread is in, so it does not sit idle until its next poll.
            pollingTask.running = false;
            pollingTask.thread.interrupt();
        }
        if (routeRegistry != null) {
            // Schemes are shut down before the shared resources they were given are closed.
            for (RoutingScheme scheme : routeRegistry.schemes.values()) {
                scheme.shutdown();
            }
        }
        if (sharedResources != null) {
            sharedResources.close(true);
        }
        if (accessLog != null) {
            accessLog.close();
        }
    }
}
