/*
 * Builds and runs the GeoAnalytics server module: load prepares the shared permission checker, the
 * query service, the location routes and an optional failure log, then registers services and
 * servlets. configureServices reads the server's enabled "geoanalytics" service configs and places
 * each one in the registries that load created. Geometry and IP lookup services go into two
 * registries, while route and geocode services go into maps through
 * DataSourceConfig.registerService. start later reads those same registries to publish every
 * operation, dataset, geometry, route and IP lookup name in the access configuration.
 * registerProperties applies changed services by stopping and starting the whole module.
 */
package prirotor.server.geoanalyticsmodule;

import com.mivalor.debug.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.server.impl.AccessLog;
import prirotor.server.impl.AccessLogFormat;
import prirotor.server.impl.DocLink;
import prirotor.server.impl.GeocoderConfig;
import prirotor.server.impl.GeometryLocationService;
import prirotor.server.impl.GeoAnalyticsServlet;
import prirotor.server.impl.LocationRoutes;
import prirotor.server.impl.MaxMindIpLookupService;
import prirotor.server.impl.IqlService;
import prirotor.server.impl.LocationServlet;
import prirotor.server.impl.MetaServiceRegistry;
import prirotor.server.impl.ModuleService;
import prirotor.server.impl.ModuleWindowProvider;
import prirotor.server.impl.NamedService;
import prirotor.server.impl.NamespacedResolver;
import prirotor.server.impl.NormalServerModule;
import prirotor.server.impl.PermissionChecker;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.DataSourceConfig;
import prirotor.server.impl.ServiceAccessManager;
import prirotor.server.impl.ServiceConfig;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.Version;
import prirotor.server.impl.GeoAnalyticsModuleVersion;
import prirotor.server.impl.WindowProvider;

/**
 * Server module providing the GeoAnalytics services.
 */
public class GeoAnalyticsModule extends NormalServerModule {

   private static final Logger log = Logger.get("prirotor.server.geoanalyticsmodule.GeoAnalyticsModule");
   private ModuleWindowProvider windowProvider;
   public IqlService serviceRegistry;
   public LocationRoutes geometryRegistry;
   /**
    * Permission checker built from the server access config and this module's config; the query
    * service, the location routes and each geocode service all share this one instance.
    */
   private PermissionChecker dataSource;

   /**
    * Stays null unless "logFailures" is set, so any code that receives it, such as each
    * GeometryLocationService, must accept null.
    */
   @Nullable
   private AccessLog accessLog = null;


   @Override
   public final void load(final PriroTorServer server, ConfigNode config)
         throws Exception
   {
      // Must run first: the steps below read this.config and this.server rather than the config
      // parameter.
      super.init(server, "GeoAnalyticsModule", "/prirotor/server/geoanalyticsmodule/skeleton.zip");

      // grab the access config from the server
      final ServiceAccessManager accessConfig = server.getAccessConfig();
      // and pass along to the data source config
      dataSource = new PermissionChecker(accessConfig, this.config);

      windowProvider = new ModuleWindowProvider(this);

      // Names are resolved under the "geoanalytics" namespace, the same prefix that start uses
      // when it publishes services.
      serviceRegistry = new IqlService(this.config, dataSource,
            new NamespacedResolver("geoanalytics", server.getAccessConfig()));

      // create the geometry registry
      geometryRegistry = new LocationRoutes(dataSource);

      // see if we are supposed to log failed requests
      if (this.config.getValue("logFailures", false))
      {
         // Created before configureServices so that the geometry services built there get this log
         // rather than null.
         accessLog = new AccessLog("prirotor.server.geoanalyticsmodule.access.failures",
                  logFile("failures.log"), AccessLogFormat.DEFAULT, true);
      }

      // configure the services, then the servlets
      configureServices();
      final GeoAnalyticsServlet geoAnalyticsServlet = new GeoAnalyticsServlet(this);
      addServlet("api/*", geoAnalyticsServlet);
      addServlet("location/*", new LocationServlet(this));

      menuItems.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
      menuItems.add(new DocLink("Documentation", "docs/index.html", "shared/images/help.png"));

      addAdminAlias("*", "prirotor.server.geoanalyticsmodule.admin");
      addAdminAlias("shared/*", "prirotor.server.resources");

      // In development mode the built resource folders are added as admin files next to the
      // aliases above.
      if (this.server.developmentMode)
      {
         addAdminFile("*", new File("build/resources/prirotor/server/geoanalyticsmodule/admin"));
         addAdminFile("shared/*", new File("build/resources/prirotor/server/resources"));
      }

      log.info("Started GeoAnalytics Module!");
   }


   /**
    * Configure the geo analytics services.
    */
   @SuppressWarnings("unchecked")
   private synchronized void configureServices() throws Exception {

      // Keyed by service type ("geometry", "iplookup", "route", "geocode"). A type with no
      // configured services gives null, which each block below checks before looping.
      final PriroTorServer server = this.server;
      Map<String, ArrayList<ServiceConfig>> enabledServices;
      enabledServices = server.getEnabledServices("geoanalytics");

      /**
       * Configure all geometry services.
       */
      ArrayList<ServiceConfig> geoServiceList;
      geoServiceList = enabledServices.get("geometry");
 
      if (geoServiceList != null) {
         ServiceConfig config;
         // Each config gets its own try block, so a bad entry only records an error and the loop
         // goes on with the next one.
         for (Iterator iterator = geoServiceList.iterator(); iterator.hasNext(); ) {
           config = (ServiceConfig)(iterator.next());
            try {
               XmlConfig serviceConfig = config.config;

               GeometryLocationService geometry;
               geometry = new GeometryLocationService(serviceConfig, config.getName(),
                     server.pluginLoader, accessLog);

               final boolean addToServices;
               // A false return means the name is already taken. The service's connection pool is
               // then closed before the throw, so a rejected service does not keep its connections
               // open.
               addToServices = serviceRegistry.datasetRegistry.addService(geometry);
               if (!addToServices) {
                  // clean up the added databases
                  geometry.connectionPool.close();
                  throw new RaveException(
                      "Geometry service with the name '" + config.getName()
                      + "' already exists"
                  );
               }

               final boolean addToGeometries;
               // The same geometry object must also be accepted by the location routes registry. A
               // rejection here likewise closes the pool and throws the duplicate-name error.
               addToGeometries = geometryRegistry.registry.addService(geometry);
               if (!addToGeometries) {
                  // clean up the added databases
                  geometry.connectionPool.close();
                  throw new RaveException(
                      "Geometry service with the name '" + config.getName()
                      + "' already exists"
                  );
               }
            } catch (Exception e) {
               // Example: two geometry configs both named "roads". The second one's addService
               // returns false, its pool is closed, and the RaveException lands here. Its
               // errorMessage becomes "Geometry service with the name 'roads' already exists".
               log.error(
                   "Failed to configure the map '" + config.getName() + "'", e
               );
               // Storing the message on the ServiceConfig lets a failed service report its error
               // while the rest keep running.
               config.errorMessage = e.getMessage();
            }
         }
      }
      
      /** Configure IP lookup services */
      final ArrayList<ServiceConfig> ipLookupList;
      ServiceConfig config;
      ipLookupList = enabledServices.get("iplookup");

      if (ipLookupList != null) {
         for (Iterator iterator = ipLookupList.iterator(); iterator.hasNext(); ) {
            config = (ServiceConfig)iterator.next();
            try {
               final XmlConfig serviceConfig = config.config;

               final MaxMindIpLookupService ipLookup;
               // IP lookup services are built without the plugin loader or the access log that
               // geometry services receive. On rejection they close a reader pool instead of a
               // connection pool.
               ipLookup = new MaxMindIpLookupService(serviceConfig, config.getName());

               final boolean addToService;
               addToService = serviceRegistry.datasetRegistry.addService(ipLookup);
               if (!addToService) {
                  // clean up the added databases
                  ipLookup.readerPool.close();
                  throw new RaveException(
                     "IP Lookup service with the name '" + config.getName()
                     + "' already exists"
                  );
               }

               final boolean addToIpLookups;
               // The IP lookup service is added to the location routes registry too, so both
               // registries must accept the name before it counts as configured.
               addToIpLookups = geometryRegistry.registry.addService(ipLookup);
               if (!addToIpLookups) {
                  // clear up the added databases
                  ipLookup.readerPool.close();
                  throw new RaveException(
                     "Geometry service with the name '" + config.getName()
                     + "' already exists"
                  );
               }
            } catch (Exception e) {
               log.error(
                  "Failed to configure the map '" + config.getName() + "'", e
               );
               config.errorMessage = e.getMessage();
            }
         }
      }

      /**
       * Configure route services
       */
      ArrayList<ServiceConfig> routeServiceList;
      routeServiceList = enabledServices.get("route");

      if (routeServiceList != null) {
         ServiceConfig serviceConfig;
         for (Iterator iterator = routeServiceList.iterator(); iterator.hasNext(); ) {
            serviceConfig = (ServiceConfig)(iterator.next());
            try {
               final NamedService routeService;
               // Route services are wrapped as a generic ModuleService with the config's name.
               // Nothing is opened here, so a rejection needs no cleanup.
               routeService = new ModuleService(serviceConfig.config, serviceConfig.getName());

               final boolean servicesAdded;
               // Adds the service to the route map under its name. A false return is treated as a
               // duplicate name.
               servicesAdded = DataSourceConfig.registerService(
                     serviceRegistry.datasetRegistry.routeServices, routeService, routeService.name
                 );

               if (!servicesAdded) {
                  throw new RaveException(
                      "Route service with the name '" + serviceConfig.getName()
                      + "' already exists"
                  );
               }

            } catch (Exception e) {
               log.error(
                   "Failed to configure the route service '" + serviceConfig.getName() + "'", e
               );
               serviceConfig.errorMessage = e.getMessage();
            }
         }
      }

      // Load Geocoding services
      ArrayList<ServiceConfig> list;
      list = enabledServices.get("geocode");
      if (list != null) {
         // create all the configured geocode services
         for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            ServiceConfig geocodeConfig;
            geocodeConfig = (ServiceConfig)(iterator.next());
            try {
               NamedService geocodeService;
               // Geocode services are the only kind built with the shared permission checker.
               geocodeService = new GeocoderConfig(
                   geocodeConfig.config, geocodeConfig.getName(), dataSource
               );

               boolean servicesAdded;
               servicesAdded = DataSourceConfig.registerService(
                   serviceRegistry.datasetRegistry.geocodeServices, geocodeService, geocodeService.name
               );

               if (!servicesAdded) {
                  throw new RaveException(
                      "Geocode service with the name '" + geocodeConfig.getName()
                      + "' already exists"
                  );
               }
            } catch (Exception e) {
               log.error(
                   "Failed to configure the geocode service '" + geocodeConfig.getName() + "'", e
               );
               geocodeConfig.errorMessage = e.getMessage();
            }
         }
      }

      // Runs once, after all four service types have been processed, whether or not any of them
      // failed.
      notifyListeners();

   }

   /**
    * Publishes the operation, data set, geometry, route and IP lookup services in the security
    * configuration.
    */
   @Override
   public final void start() {
      // start does nothing while no server is set.
      if (this.server == null) return;

      final ServiceAccessManager accessConfig = this.server.getAccessConfig();

      // The service types are published before the individual services below.
      accessConfig.publishServiceType("geoanalytics:operations");
      accessConfig.publishServiceType("geoanalytics:route");

      String[] names;
      int j;
      String name;

      // Operation and dataset names come from static lists on IqlService, so they are published
      // whatever services were configured.
      names = IqlService.getOperationNames();
      j = names.length;
      for (int i = 0; i < j; i++) {
         name = names[i];
         accessConfig.publishService("geoanalytics:operations:" + name, false);
      }

      names = IqlService.getDataSourceNames();
      j = names.length;
      for (int i = 0; i < j; i++) {
         name = names[i];
         accessConfig.publishService("geoanalytics:datasets:" + name, false);
      }

      Iterator iterator;
      // name is assigned in the loop body and published in the update clause. So each name is
      // published right after it is read, and the body must keep setting name.
      for (iterator = serviceRegistry.datasetRegistry.geometryServices.keySet().iterator();
          iterator.hasNext();
          accessConfig.publishService("geoanalytics:geometry:" + name, false))
      {
          name = (String)(iterator.next());
      }

      // Route names come from getRouteNames, while geometry and IP lookup names come from the key
      // sets of their maps.
      for (iterator = serviceRegistry.datasetRegistry.getRouteNames().iterator();
          iterator.hasNext();
          accessConfig.publishService("geoanalytics:route:" + name, false))
      {
          name = (String)(iterator.next());
      }

      for (iterator = serviceRegistry.datasetRegistry.ipLookupServices.keySet().iterator();
        iterator.hasNext();
        accessConfig.publishService("geoanalytics:iplookup:" + name, false))
      {
        name = (String)(iterator.next());
      }
                       
      // Listeners are notified once, after every publish call above has run.
      accessConfig.notifyListeners();
   }

  
   /**
    * @return the properties that we are a provider for.
    */
   @Override
   public final Map<String, String> getProperties() {
      HashMap<String,String> properties;
      // Maps each provided property name to the service-type key that configureServices reads.
      // Both geometry property names map to "geometry".
      properties = new HashMap<String,String>();
      properties.put("GeometryService", "geometry");
      properties.put("PointGeometryService", "geometry");
      properties.put("IPLookupService", "iplookup");
      properties.put("GaRouteService", "route");
      properties.put("GaGeoCodeService", "geocode");
      return properties;
   }

   @Override
   public final String getTitle() {
      return "GeoAnalytics Module 1.13";
   }

   @Override
   public final String getDescription() {
      return "geoanalytics";
   }

   @Override
   public final void stop() {
      // The failure log is the only resource released here; it exists only when "logFailures" was
      // enabled.
      if (accessLog != null) {
         accessLog.close();
      }
   }

   public static Version getVersion() {
      return GeoAnalyticsModuleVersion.version;
   }

   @Override
   @NonNull
   public final WindowProvider getSkin() {
      return this.windowProvider;
   }
   
   /**
    * Restarts the module so that the changed services are picked up.
    */
   @Override
   public final void registerProperties(
      final HashMap<String, ArrayList<MetaServiceRegistry.ServiceUpdate>> registry
   ) {
      // The registry argument is not read. Any change is applied by stopping and then starting
      // this module by class name, which runs load and configureServices again.
      try {
         final PriroTorServer server = this.server;
         server.moduleManager.stopModule(getClass().getName());
         server.moduleManager.startModule(getClass().getName());
      } catch (Exception e) {
         // A failed stop or start is only logged with the module title; the caller never sees the
         // exception.
         StringBuilder sb;
         sb = new StringBuilder();
         sb.append("Failed to restart module ").append(getTitle());
         log.error(sb.toString(), e);
         return;
      }
   }

   @Override
   public final void configureService(
       @NonNull String serviceTypeName, @NonNull MetaServiceRegistry.ServiceUpdate update
   ) throws Exception {
   }
}
