/*
 * Runs a server module that keeps a named set of route services, each built from a service
 * configuration, and serves them through one servlet and an admin status panel. load registers
 * menu entries, admin resources and the RouteServlet, then builds a RouteService for every enabled
 * "route" service of type route2. configureService later adds or removes single services as
 * configurations change. start publishes each service in the map with the access manager, and
 * every removal path shuts down the engine of the removed service. The concurrent map
 * routeServices is the state all these paths share; it is public, so the servlet and status panel,
 * which receive the module itself, can reach it.
 */
package prirotor.server.route2module;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.vaadin.ui.Window;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.ArtifactIds;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.DocLink;
import prirotor.server.impl.MetaServiceRegistry;
import prirotor.server.impl.NormalServerModule;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.ServiceAccessManager;
import prirotor.server.impl.ServiceConfig;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.WindowProvider;
import prirotor.server.impl.RouteServlet;
import prirotor.server.impl.RouteService;
import prirotor.server.impl.RouteModuleStatusPanel;

public class Route2Module extends NormalServerModule {
    private static final Logger logger = Logger.getLogger(Route2Module.class.getName());
    private @Nullable WindowProvider windowProvider;
    /**
     * Keyed by service name; putIfAbsent in addRoute keeps names unique, and both stop and
     * configureService shut down the engine of any entry they remove.
     */
    public final ConcurrentHashMap<String, RouteService> routeServices = new ConcurrentHashMap<>();

    @Override
    public final void load(@NonNull PriroTorServer server, @NonNull ConfigNode config) throws Exception {
        // First invoke the superclass's init()
        super.init(server, "Route2Module", "/prirotor/server/route2module/skeleton.zip");
        
        // Emptied at each load so services come only from the current configuration; entries left
        // here would block re-adding the same names, since addRoute rejects duplicates.
        routeServices.clear();

        // Each getWindows call builds a new status panel bound to this module, so no panel
        // instance is shared between callers.
        windowProvider = new WindowProvider(){
            public final Collection<Window> getWindows() {
                ArrayList<Window> result = new ArrayList<>();
                result.add(new RouteModuleStatusPanel(Route2Module.this));
                return result;
            }
        };

        // Add menu items
        menuItems.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
        menuItems.add(new DocLink("Documentation", "docs/index.html", "shared/images/help.png"));

        // Add servlets and file locations
        addAdminAlias("*", "prirotor.server.route2module.admin");
        addAdminAlias("shared/*", "prirotor.server.resources");

        // In development mode the same URL patterns are also mapped to the build output
        // directories on disk.
        if (this.server.developmentMode) {
            addAdminFile("*", new File("build/resources/prirotor/server/route2module/admin"));
            addAdminFile("shared/*", new File("build/resources/prirotor/server/resources"));
        }

        addServlet("*", new RouteServlet(this));

        // Runs last in load, after the servlet is registered; a failure in one service does not
        // abort load.
        configureRoutes();

        logger.info("PriroTor Route2 Module enabled.");
    }

    private synchronized void configureRoutes() {
        // Only services of the "route" type among enabled route2 services are used; if there are
        // none the map stays empty.
        Map<String, ArrayList<ServiceConfig>> stdServices = this.server.getEnabledServices("route2");
        ArrayList<ServiceConfig> routes = stdServices.get("route");
        
        if (routes != null) {
            for (ServiceConfig service : routes) {
                try {
                    addRoute(service);
                } catch (Exception e) {
                    // A service that fails, for example because its name is already taken, is
                    // logged, its message is stored on its config, and the loop moves on to the
                    // next one.
                    logger.error("Failed to configure the route service '" + service.getId() + "'", e);
                    service.errorMessage = e.getMessage();
                }
            }
        }
    }

    /**
     * Publishes the route services; the framework calls this start (after load, and when the
     * access module republishes).
     */
    @Override
    public final void start() {
        // server is set by init in load, so before load nothing is published.
        if (server != null) {
            // Publish our service availability
            ServiceAccessManager sam = server.getAccessConfig();
            // Withdrawing everything first keeps services removed since the last start from
            // staying published; the type is then published along with one id per current service,
            // built from module, type and service name.
            sam.unpublishModule("route2");
            sam.publishServiceType("route2:" + "route");
            for (RouteService service : routeServices.values()) {
                sam.publishService(ArtifactIds.buildId("route2", "route", service.name), false);
            }
            // Listeners are told once, after the full set is published, rather than once per
            // service.
            sam.notifyListeners();
        }
    }

    @Override
    @NonNull
    public final String getTitle() {
        return "Route2 Module 1.0";
    }
    
    @Override
    @NonNull
    public final String getDescription() {
        return "route2";
    }

    /**
     * Shuts down all route engines; the framework calls this stop when it unloads the module.
     */
    @Override
    public final void stop() {
        // Shut down all route engines.
        for (String oldKey : routeServices.keySet()) {
            // Removing while iterating is allowed by ConcurrentHashMap's weakly consistent key
            // view; the null check covers a key that configureService removed between the
            // iteration and this remove.
            RouteService oldRoute = routeServices.remove(oldKey);
            if (oldRoute != null) {
            	oldRoute.engine.shutdown();
            }
        }
    }
    
    @Override
    public final void configureService(@NonNull String serviceType, @NonNull MetaServiceRegistry.ServiceUpdate serviceUpdate) throws Exception {
        if ("route".equals(serviceType)) {
            // An added update creates the service and fails on a duplicate name; a removal of an
            // unknown name does nothing.
            if (serviceUpdate.added) {
                addRoute(serviceUpdate.service);
            } else {
                RouteService oldRoute = routeServices.remove(serviceUpdate.service.getName());
                if (oldRoute != null) {
                    oldRoute.engine.shutdown();
                }
            }
        }
    }
    
    private void addRoute(@NonNull ServiceConfig sc) throws RaveException, ConfigException {
        RouteService service = new RouteService(sc);
        // putIfAbsent checks and inserts in one atomic step, so of two concurrent adds with the
        // same name only one succeeds and the other gets a RaveException.
        if (routeServices.putIfAbsent(service.name, service) != null) {
            throw new RaveException("Route service with the name '" + service.name  + "' already exists");
        }
    }
 
    @Override
    @NonNull
    public final Map<String, String> getProperties() {
        return Collections.singletonMap("RouteService", "route");
    }

    @Override
    @NonNull
    public final WindowProvider getSkin() {
        return windowProvider;
    }
}
