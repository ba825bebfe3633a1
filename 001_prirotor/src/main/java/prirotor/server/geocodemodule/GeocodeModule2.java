/*
 * Runs the geocoding module: load creates the index cache folder and reads the alias store, then
 * builds the scheme set and loads schemes from the module config and from the server's enabled
 * "geocode2" services. Admin pages, the single and batch geocode servlets and a rolling access log
 * are set up after that. The alias store is shared by the schemes, the window provider and,
 * through its AliasMap, the access controller that both servlets use. start publishes one service
 * per loaded scheme, and configureService adds or removes single schemes at runtime. stop releases
 * the schemes, databases, shared resources and log.
 */
package prirotor.server.geocodemodule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.server.impl.AliasMap;
import prirotor.server.impl.BaseAccessController;
import prirotor.server.impl.BatchGeocodeServlet;
import prirotor.server.impl.GeocodeModuleVersion;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.ConfigParseException;
import prirotor.server.impl.ConfigStore;
import prirotor.server.impl.DatasetClassIndex;
import prirotor.server.impl.DocLink;
import prirotor.server.impl.GeocodeServlet;
import prirotor.server.impl.GeocodeWindowProvider;
import prirotor.server.impl.GeocoderDatabase;
import prirotor.server.impl.GeocodingScheme;
import prirotor.server.impl.GeocodingSchemes;
import prirotor.server.impl.MetaServiceRegistry;
import prirotor.server.impl.NormalServerModule;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.RollingLogger;
import prirotor.server.impl.SaveException;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.ServiceAccessManager;
import prirotor.server.impl.ServiceConfig;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.ArtifactIds;
import prirotor.server.impl.Version;
import prirotor.server.impl.WindowProvider;

/**
 * Geocoding module implementation.
 */
public final class GeocodeModule2 extends NormalServerModule {

   private final static Logger log;
   @Nullable
   public GeocodingSchemes schemes;
   private GeocodeWindowProvider windowProvider;
   @Nullable
   private SharedResources sharedResources;
   private RollingLogger accessLog;
   /**
    * Read from "logAccess" in load. The access log is always created, but logRequest writes to it
    * only when this is true.
    */
   private boolean logAccess;
   /**
    * Access controller built from the alias map; the same instance is passed to both servlets.
    */
   private BaseAccessController aliasTable;

   static {
      log = Logger.getLogger("prirotor.server.geocodemodule.GeocodeModule2");
   }
   
   public GeocodeModule2() {
      this.schemes = null;
   }

   @Override
   public final void load(final PriroTorServer server, final ConfigNode config)
         throws Exception
   {
      super.init(server, "GeocodeModule", "/prirotor/server/geocodemodule/skeleton.zip");

      // Shared resources created under the module name are handed to the scheme set. stop closes
      // them and sets the field to null.
      sharedResources = SharedResources.create("GeocodeModule");
      
      final ConfigNode node;
      node = this.config;
      StringBuilder sb;
      sb = new StringBuilder();
      sb.append(dataDir).append("/indexCache");
      final String indexCacheFolder;
      // The default is the data directory plus "/indexCache". For example, a dataDir of
      // "/srv/data" gives "/srv/data/indexCache" unless "indexCacheFolder" is set.
      indexCacheFolder = node.getValue("indexCacheFolder", sb.toString());

      final File folder;
      folder = new File(indexCacheFolder);
      // A path that exists but is a file stops load with an exception. A missing folder is created
      // together with any missing parents.
      if (folder.exists()) {
          if (!(folder.isDirectory()))
              throw new Exception("Cache folder exists but is not a directory!");
      }
      else folder.mkdirs();

      final File file;
      file = configFile("Aliases.xml");
      final ConfigStore aliasStore;
      aliasStore = ServerUtils.parseFile(file);
          
      this.schemes = new GeocodingSchemes(
          indexCacheFolder, aliasStore, server.pluginLoader, sharedResources
      );

      // Must run before the window provider is built, because that provider is given the scheme
      // names that loadSchemes fills in.
      loadSchemes();

      final Collection<String> schemeNames;
      schemeNames = this.schemes.getSchemeNames();
      this.windowProvider = new GeocodeWindowProvider(this, schemeNames, aliasStore);
      final AliasMap aliasMap; 
      // The stored alias data is cast to AliasMap for the access controller, so the parsed alias
      // file must produce an AliasMap.
      aliasMap = (AliasMap) aliasStore.get();
      final BaseAccessController baseAccessManager;
      baseAccessManager = new BaseAccessController(aliasMap);
      this.aliasTable = baseAccessManager;
      assert schemes != null;

      menuItems.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
      menuItems.add(new DocLink("Documentation", "docs/index.html", "shared/images/help.png"));
      // The alias configuration page is offered only when the scheme registry holds at least one
      // alias name.
      if ((schemes.registry.get()).getAliasNames().size() > 0)
          menuItems.add(new VaadinResource("Configure Aliases", "configure_aliases", "shared/images/users.png"));

      addAdminAlias("*", "prirotor.server.geocodemodule.admin");
      addAdminAlias("shared/*", "prirotor.server.resources");

      if (server.developmentMode)
      {
         addAdminFile("*", new File("build/resources/prirotor/server/geocodemodule/admin"));
         addAdminFile("shared/*", new File("build/resources/prirotor/server/resources"));
      }
      addServlet("Geocode", new GeocodeServlet(this, server.getAccessConfig(), this.aliasTable));
      addServlet("BatchGeocode", new BatchGeocodeServlet(this, server.getAccessConfig(), this.aliasTable));
      this.logAccess = this.config.getValue("logAccess", false);
      String accessLogPath;
      accessLogPath = this.config.getValue("accessLogFile", "");
      // An empty or missing "accessLogFile" falls back to the absolute path of logs/access.log
      // under the data directory.
      if (StringUtils.isEmpty(accessLogPath)) {
         File logDir;
         logDir = new File(this.dataDir, "logs");
         logDir = new File(logDir, "access.log");
         accessLogPath = logDir.getAbsolutePath();
      }
      File logFile;
      logFile = new File(accessLogPath);
      this.accessLog = RollingLogger.create("prirotor.server.geocodemodule.access", logFile);
   }

   /**
    * Configure the geocoding schemes.
    */
   private synchronized void loadSchemes()
   {
      assert schemes != null;
      // Both the scheme set and its schemes map are cleared, so a second call starts from nothing
      // instead of adding to earlier schemes.
      schemes.clear();
      schemes.schemes.clear();
      try {
         // A ConfigException from the module config is logged, wrapped as a ConfigParseException,
         // and not rethrown, so the services below still load.
         schemes.loadSchemes(this.config);
      } catch (ConfigException e) {
         StringBuilder messageB;
         ConfigException e2;

         messageB = new StringBuilder();
         messageB.append("Failed to configure schemes from module config");

         e2 = new ConfigParseException(this.config, e.getMessage());

         log.error(messageB.toString(), e2);
      }

      final PriroTorServer server = this.server;
      final Map<String, ArrayList<ServiceConfig>> enabledServices;

      enabledServices = server.getEnabledServices("geocode2");
      final ArrayList<ServiceConfig> serviceList;
     
      // Only services of type "geocode" under "geocode2" are loaded as schemes. A null list means
      // none are configured.
      serviceList = enabledServices.get("geocode");
      
      if (serviceList != null) {
          // create all the configured geocoding schemes

          String message;
          ServiceConfig service;
          for (Iterator iterator = serviceList.iterator(); iterator.hasNext();) {
              service = (ServiceConfig)(iterator.next());

              if (schemes == null) {
                  throw new RuntimeException("Schemes is null.");
              }
              try {
                  XmlConfig config;
                  config = service.config;
                  // A service with no config is not loaded. It gets an error message and the loop
                  // goes on.
                  if (config == null) {
                      message = "ERROR: Config is null.";
                      service.errorMessage = message;
                  } 
                  else schemes.loadScheme(config, service.getName());

              } catch (Exception e) {
                  // Each service's failure is stored on its ServiceConfig; nothing is logged here,
                  // and the remaining services still load.
                  message = e.getMessage();
                  service.errorMessage = message;
              }
          }
      }

      try {
          // The registry is saved after all schemes have loaded. A save failure is logged through
          // the GeocodingSchemes logger and does not stop load.
          schemes.registry.save();
      } catch (SaveException e) {
          GeocodingSchemes.LOG.error(e.getMessage(), e);
          GeocodingSchemes.LOG.error("Failed to save map producers' aliases.");
      }

   }

   @Override
   public final Map<String, String> getProperties() {
      final HashMap<String, String> props;
      props = new HashMap<String, String>();
      props.put("GeocodingScheme", "geocode");
      return props;
   }

   @Override
   public final void start() {
      // start does nothing once stop has set schemes to null or when no server is set.
      if ((this.server == null) || (this.schemes == null))
        return; 

      final ServiceAccessManager accessManager;
      accessManager = this.server.getAccessConfig();
      if (accessManager == null)
          return;

      // Listeners are notified after the service type is published and before the per-scheme
      // services that follow.
      accessManager.publishServiceType("geocode2:geocode");
      accessManager.notifyListeners();

      final Collection<String> schemeList;
      schemeList = this.schemes.getSchemeNames();

      String serviceId;
      for (String schemeName: schemeList) {
         // Each scheme gets an id built from "geocode2", "geocode" and the scheme name. Unlike the
         // GeoAnalytics module, it is published with true.
         serviceId = ArtifactIds.buildId("geocode2", "geocode", schemeName);
         accessManager.publishService(serviceId, true);
      }
   }

   @Override
   public final void configureService(
      @NonNull final String serviceTypeName,
      @NonNull final MetaServiceRegistry.ServiceUpdate update
   ) throws Exception {
      // If the serviceType is from this module
      if ("geocode".equals(serviceTypeName)) {
          assert schemes != null;
          if (update.added) {
              final XmlConfig config;
              config = update.service.config;
              if (config == null) {
                  throw new RaveException("ERROR: Config is null.");
              }

              // An added service is loaded as one more scheme; a missing config throws instead of
              // loading.
              schemes.loadScheme(config, update.service.getName());
          }
          else {
              final String serviceName;
              serviceName = update.service.getName();
              final GeocodingScheme removedScheme;
              // A removed service is taken out of the schemes map by name and closed. A name that
              // was never loaded gives null and nothing is closed.
              removedScheme = schemes.schemes.remove(serviceName); 
              if (removedScheme != null) 
                removedScheme.close();
          }
      }
   }

   public final void logRequest(String requestType, String schemeName, String clientAddress) {
      // The access log is written only when "logAccess" was enabled in load.
      if (this.logAccess)
        this.accessLog.logEvent(requestType, schemeName, clientAddress); 
   }

   public static Version getVersion() {
      return GeocodeModuleVersion.info;
   }

   @Override
   public final String getTitle() {
      return "Geocode Module 2.5";
   }

   @Override
   public final String getDescription() {
      return "geocode2";
   }

   @Override
   @NonNull
   public final WindowProvider getSkin() {
     return this.windowProvider; 
   }

   @Override
   public final void stop() {
      // This releases schemes, the databases, shared resources, class index instances and the
      // access log, and sets the fields to null. After that, start returns early.
      if (schemes != null) {
          // Clearing the schemes before dropping the reference frees what they hold, and the null
          // then stops start and logRequest-based callers from reaching them.
          schemes.clear();
          schemes = null;
      }
      GeocoderDatabase.closeAll();
      if (sharedResources != null) {
          sharedResources.close(true);
          sharedResources = null;
      }
      DatasetClassIndex.clearInstances();
      if (accessLog != null) {
          accessLog.close();
          accessLog = null;
      }
   }
}
