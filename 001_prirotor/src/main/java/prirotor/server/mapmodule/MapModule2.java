/*
 * Builds and runs a map server module from its configuration. load reads per-part enable flags,
 * parses alias files, builds the map producer, WMS and tiling services with one shared resource
 * set, and registers their servlets, admin pages and menu entries. start publishes every built
 * service under "map2:<type>:<name>" to the access manager, and configureService sends live
 * service updates to the matching part by type key. stop shuts the parts down, then closes the
 * shared resources and the access log. The methods expect load to have run first, and each part's
 * field stays null when that part is disabled or fails to build.
 */
package prirotor.server.mapmodule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.ConfigStore;
import prirotor.server.impl.MetaServiceRegistry;
import prirotor.server.impl.MapProducerInfo;
import prirotor.server.impl.MapProducers;
import prirotor.server.impl.MapWindowProvider;
import prirotor.server.impl.NormalServerModule;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.RollingLogger;
import prirotor.server.impl.ServerUtils;
import prirotor.server.impl.ServiceAccessManager;
import prirotor.server.impl.ServiceConfig;
import prirotor.server.impl.DocLink;
import prirotor.server.impl.VaadinResource;
import prirotor.server.impl.AliasServlet;
import prirotor.server.impl.BaseAccessController;
import prirotor.server.impl.MapModuleVersion;
import prirotor.server.impl.PoolLoadRegistry;
import prirotor.server.impl.GetMapImageServlet;
import prirotor.server.impl.MapInfoServlet;
import prirotor.server.impl.MapPageServlet;
import prirotor.server.impl.MapProducerDiagnosticsServlet;
import prirotor.server.impl.TileService;
import prirotor.server.impl.LocalTileCacher;
import prirotor.server.impl.ProducerConfig;
import prirotor.server.impl.WmsServlet;
import prirotor.server.impl.WmsDiagnosticsServlet;
import prirotor.server.impl.WmsProducer;
import prirotor.server.impl.WmsProducers;
import prirotor.server.impl.AliasMap;
import prirotor.server.impl.WindowProvider;
import prirotor.server.impl.Version;
import prirotor.server.impl.ModuleHooks;
import prirotor.server.impl.MapModuleHook;

/** Map module that deploys the map producer, WMS and tiling services and dispatches requests to them. */
@SuppressWarnings("nls")
public final class MapModule2 extends NormalServerModule
{
	private static final Logger log = Logger.getLogger(MapModule2.class.getCanonicalName());
	
	/**
	 * Set only by load's map producer block; it stays null when allowMapProducer is false or its
	 * setup threw, and start, configureService and stop test it first.
	 */
	private @Nullable MapProducers mapProducer = null;
	
	/**
	 * Read in load with a default of 5000. It is passed to the GetMap servlet, the WMS producers
	 * and servlet, and to WMS service updates.
	 */
	private int maxImageSide;
	
	/**
	 * One rolling log shared by the GetMap and WMS servlets, written under
	 * dataDir/logs/access.log; stop closes it.
	 */
	private @Nullable RollingLogger accessLog = null;

	/**
	 * Assigned only after all WMS servlets are registered, and only when allowWms is true.
	 */
	private @Nullable WmsProducers wmsProducer = null;

	/**
	 * Built near the end of load and returned by getSkin. configureService reads its tileCachers
	 * to refresh the alias page.
	 */
	private MapWindowProvider windowProvider;

	/**
	 * Created at the start of load and passed to every producer, so closing it in stop or on a
	 * failed load affects all parts.
	 */
	private @Nullable SharedResources sharedResources = null;
	
	/**
	 * Created in load whether or not tiling is allowed. start, configureService and the window
	 * provider read its tileProducers and tileCacher fields, which may be null.
	 */
	public TileService tilingProducers;
	
	@Override
	public void load(@NonNull PriroTorServer server, @NonNull ConfigNode config) throws Exception
    {
		// Called first with the module name and skeleton archive path; later steps read inherited
		// fields such as config, dataDir and server.
		super.init(server, "MapModule", "/prirotor/server/mapmodule/skeleton.zip");

		log.info("Starting " + "Map Module 2.4.");
		
	    // Sized from twice the processor count, e.g. 8 processors gives 16. It is created before
	    // the try block so the catch can close it.
	    sharedResources = SharedResources.create(Runtime.getRuntime().availableProcessors() << 1, "MapModule");
	    try
	    {
		    ModuleHooks.install(new MapModuleHook());
	    	
			// The map producer flag defaults to true, while WMS and tiling default to false. The
			// WMS key is spelled "allowWms".
			this.maxImageSide = this.config.getValue("maxImageSide", 5000);
			
			// Deploy enabled parts.
			boolean allowMapProducer = config.getValue("allowMapProducer", true);
			boolean allowTiling = config.getValue("allowTiling", false);
			boolean allowWMS = config.getValue("allowWms", false);
			
			// Access log.
			this.accessLog = RollingLogger.create("prirotor.server.mapmodule.access", new File(new File(this.dataDir, "logs"), "access.log"));
	
			// Parse config files.
			@Nullable ConfigStore<AliasMap> mapAliases = allowMapProducer ? ServerUtils.parseFile(this.configFile("MapProducerAliases.xml")) : null;
			// Each alias file is parsed only when its part is allowed; otherwise the store is null
			// and registerAliases skips it.
			@Nullable ConfigStore<AliasMap> wmsAliases = allowWMS ? ServerUtils.parseFile(this.configFile("WmsProducerAliases.xml")) : null;
			@Nullable ConfigStore<AliasMap> tileAliases = allowTiling ? ServerUtils.parseFile(this.configFile("TileCacherAliases.xml")) : null;
			
			// Register standard aliases.
			this.addAdminAlias("*", "prirotor.server.mapmodule.admin");
			this.addAdminAlias("shared/*", "prirotor.server.resources");
			
			// Each non-null alias store gets an admin AliasServlet named after it, e.g.
			// "wmsAliases".
			this.registerAliases(mapAliases, "mapAliases");
			this.registerAliases(wmsAliases, "wmsAliases");
			this.registerAliases(tileAliases, "tileAliases");

			// For debugging.
			if (this.server.developmentMode)
			{
				// In development mode the admin pages are also served from the build directory.
				this.addAdminFile("*", new File("build/resources/prirotor/server/mapmodule/admin"));
				this.addAdminFile("shared/*", new File("build/resources/prirotor/server/resources"));
			}
			
			// Lists are keyed by the ms, ws, ts and tc strings. A missing key yields null, which
			// the producer constructors receive as is and rejectUnlicensed ignores.
			@NonNull Map<String, ArrayList<ServiceConfig>> enabled = this.server.getEnabledServices("map2");
			@Nullable List<ServiceConfig> mapProducers = enabled.get(ms);
			if (allowMapProducer)
			{
				try
				{
					ClassLoader pluginLoader = server.pluginLoader;
					boolean debugMode = server.developmentMode;
					this.mapProducer = new MapProducers(this.config.getSubNodes("MapProducer"), mapProducers, pluginLoader, mapAliases, this.sharedResources); 
					
					// Register MapPage, GetMap, GetInfo, diagnostic pages.
					BaseAccessController accessController = new BaseAccessController(mapAliases.get());
					ServiceAccessManager accessConfig = this.server.getAccessConfig();
					// GetMap and MapPage share one access controller built from the current map
					// alias map.
					this.addServlet("GetMap", new GetMapImageServlet(this.mapProducer, this.accessLog, accessController, accessConfig, this.maxImageSide));
					File dataDir = new File(this.dataDir, "styles");
					this.addServlet("MapPage", new MapPageServlet(this.mapProducer, dataDir, accessController, accessConfig));
					this.addServlet("GetMapInfo", new MapInfoServlet(this.mapProducer, accessController, accessConfig));
					this.addServlet("mapproducer/diagnostics_pages/html/*", new MapProducerDiagnosticsServlet(this.mapProducer, debugMode));
					
					this.addAlias("mapproducer/*", "prirotor.server.mapmodule.mapproducer");
				}
				catch (Exception e)
				{
					// A map producer failure is logged and not rethrown. Init carries on with
					// mapProducer left null, so WMS and tiling still deploy, and start (which
					// publishes) and configureService treat the map service as unavailable.
					log.error("Failed to initialize map producers.", e);
				}
			}
			else
				rejectUnlicensed(mapProducers, "map producer");

			// Unlike the map producer block, a WMS failure is not caught here. It reaches the
			// outer catch, which closes the shared resources and rethrows, so load fails.
			@Nullable List<ServiceConfig> wmsProducers = enabled.get(ws);
			if (allowWMS)
			{
				ClassLoader pluginLoader = server.pluginLoader;
				boolean debugMode = server.developmentMode;
				assert this.sharedResources != null;
				WmsProducers producers = new WmsProducers(this.config.getSubNodes("WmsProducer"), wmsProducers, pluginLoader, wmsAliases, this.maxImageSide, this.sharedResources);
				ServiceAccessManager accessConfig = this.server.getAccessConfig();
				this.addServlet("WMS", new WmsServlet(producers, this.accessLog, accessConfig, this.maxImageSide));
				this.addServlet("wms/diagnostics_pages/html/*", new WmsDiagnosticsServlet(producers, debugMode));
				this.addAlias("wms/*", "prirotor.server.mapmodule.wms");
				this.wmsProducer = producers;
			}
			else
				rejectUnlicensed(wmsProducers, "WMS");
			
			// TileService is created even when tiling is not allowed. The dispatcher,
			// start and configureService read its tileProducers and tileCacher fields,
			// which are expected to stay null unless run is called.
			this.tilingProducers = new TileService(this, this.sharedResources);
			if (allowTiling)
				this.tilingProducers.run(this.servletRegistry, "", server.developmentMode, ts, enabled.get(ts), tc, enabled.get(tc), tileAliases, this.config, this.sharedResources);
			else
			{
				// join lists
				@NonNull List<ServiceConfig> tiling = new ArrayList<>();
				// containsKey guards against a missing list. For example, two tile producers and
				// one cacher give a joined list of three, and each gets the tiling error message.
				if (enabled.containsKey(ts)) tiling.addAll(enabled.get(ts));
				if (enabled.containsKey(tc)) tiling.addAll(enabled.get(tc));
				rejectUnlicensed(tiling, "tiling");
			}

			// Receives whichever parts were built; any of them may be null.
			this.windowProvider = new MapWindowProvider(this, this.tilingProducers.tileProducers, this.tilingProducers.tileCacher, this.mapProducer, this.wmsProducer);
			
			// Initialize load schedulers.
			int cpuCount = Runtime.getRuntime().availableProcessors();
			// The threshold is maxQueueTime times the CPU count, e.g. the default 100 with 4 CPUs
			// gives 400.
			float maxQueueTime = this.config.getValue("maxQueueTime", 100f);
			PoolLoadRegistry.setThreshold((maxQueueTime * cpuCount));
			
			// show the alias configuration page only if at least one alias is configured
			boolean hasAliases =
				(this.wmsProducer != null && hasConfiguredProducers(this.wmsProducer.store)) ||
				(this.mapProducer != null && hasConfiguredProducers(this.mapProducer.aliases)) ||
				(this.tilingProducers.tileCacher != null && hasConfiguredProducers(this.tilingProducers.tileCacher.aliases))
			;
			
			// Menu order is fixed. Configure Aliases appears third, and only when some alias store
			// has at least one name.
			this.menuItems.add(new VaadinResource("Module Status", "module_status", "shared/images/messagebox_info.png"));
			this.menuItems.add(new DocLink("Documentation", "docs/index.html", "shared/images/help.png"));
			if (hasAliases)
				this.menuItems.add(new VaadinResource("Configure Aliases", "configure_aliases", "shared/images/users.png"));
			this.menuItems.add(new VaadinResource("Background Workers", "background_workers", "shared/images/module.png"));
			this.menuItems.add(new VaadinResource("Diagnostics Pages", "diagnostics_pages", "shared/images/diagnostics.png"));
		}
		catch (Exception e)
		{
			// sharedResources is non-null here, because it is assigned before the try. The
			// original exception is rethrown after closing.
			this.sharedResources.close(true);
			throw e;
		}
    }
	
	/**
	 * Sets the same error message on each listed service config, e.g. "Your license does not allow
	 * the use of WMS services." A null list leaves nothing to mark.
	 */
	private static void rejectUnlicensed(@Nullable List<ServiceConfig> services, @NonNull String serviceName)
	{
		if (services == null)
			return;
		
		String errorMessage = "Your license does not allow the use of " + serviceName + " services.";
		for (ServiceConfig service : services)
			service.errorMessage = errorMessage;
	}
	
	/**
	 * Maps each config node name to its service type key, e.g. "WmsProducer" to "wms". A new map
	 * is built on each call.
	 */
	@Override
	public @NonNull Map<String, String> getProperties()
	{
		Map<String,String> properties = new HashMap<>();
		properties.put("MapProducer", ms);
		properties.put("WmsProducer", ws);
		properties.put("TileProducer", ts);
		properties.put("TileCacher", tc);
		return properties;
	}
	
	/**
	 * Publishes each built part's type as "map2:<key>" and each producer under it, e.g.
	 * "map2:map:<name>", with the flag false. Listeners are notified once at the end. Nothing is
	 * published when the server or its access config is null.
	 */
	@Override
	public void start()
	{
		PriroTorServer server = this.server;
		if (server == null)
			return;
		
		ServiceAccessManager access = server.getAccessConfig();
		if (access == null)
			return;
		
		if (this.mapProducer != null)
		{
			String parent = "map2:" + ms;
			access.publishServiceType(parent);
			for (MapProducerInfo producer : this.mapProducer.producersByName.values())
				access.publishService(parent + ":" + producer.name, false);
		}
		
		if (this.wmsProducer != null)
		{
			String parent = "map2:" + ws;
			access.publishServiceType(parent);
			for (String producer : this.wmsProducer.getProducerNames())
				access.publishService(parent + ":" + producer, false);
		}
		
		// tilingProducers is dereferenced without a check, so load must have reached its creation.
		if (this.tilingProducers.tileProducers != null)
		{
			String parent = "map2:" + ts;
			access.publishServiceType(parent);
			for (Iterator<ProducerConfig> iterator = this.tilingProducers.tileProducers.getConfigs().iterator(); iterator.hasNext();)
			{
				ProducerConfig producer = iterator.next();
				access.publishService(parent + ":" + producer.name, false);
			}
		}
		
		if (this.tilingProducers.tileCacher != null)
		{
			String parent = "map2:" + tc;
			access.publishServiceType(parent);
			for (@SuppressWarnings("hiding") LocalTileCacher producer : this.tilingProducers.tileCacher.cachers.values())
			   access.publishService(parent + ":" + producer.name, false);
		}
		
		access.notifyListeners();
	}
	
	/**
	 * These keys serve as lookups in the enabled-service map, as publish name parts and as
	 * configureService switch cases.
	 */
	private static final String ms = "map";
	private static final String ws = "wms";
	private static final String ts = "tileproducer";
	private static final String tc = "tilecacher";
	
	/**
	 * Dispatches an update by type key to the built part. When that part is null, the update's
	 * service is marked with the tiling, WMS or map producer error instead. A propName matching no
	 * key does nothing.
	 */
	@Override
	public void configureService(@NonNull String propName, @NonNull MetaServiceRegistry.ServiceUpdate service) throws Exception
	{
		assert this.sharedResources != null;
		
		switch (propName)
		{
		case ms:
			if (this.mapProducer != null)
				this.mapProducer.onServiceUpdate(this, this.server.pluginLoader, this.sharedResources, service);
			else
				rejectUnlicensed(Collections.singletonList(service.service), "map producer");
			break;
		case ws:
			if (this.wmsProducer != null)
				this.wmsProducer.onServiceUpdate(service, this.server.pluginLoader, this.maxImageSide, this.sharedResources);
			else
				rejectUnlicensed(Collections.singletonList(service.service), "wms");
			break;
		case ts:
			if (this.tilingProducers.tileProducers != null)
			{
				this.tilingProducers.tileProducers.onServiceUpdate(this.sharedResources, service);
				// Cachers on an added producer are built again on it.
				if (service.added && this.tilingProducers.tileCacher != null)
					this.tilingProducers.tileCacher.onProducerAdded(service.service.getName(), this.tilingProducers, this.sharedResources);
			}
			else
				rejectUnlicensed(Collections.singletonList(service.service), "tiling");
			break;
		case tc:
			if (this.tilingProducers.tileCacher != null)
			{
				// The tile cacher update receives the whole TileService, so it can reach the tile
				// producers.
				this.tilingProducers.tileCacher.onServiceUpdate(this.tilingProducers, this.sharedResources, service);
				// refresh aliases page
				if (this.windowProvider.tileCachers != null)
					this.windowProvider.tileCachers.notifyListeners(this);
			}
			else
				rejectUnlicensed(Collections.singletonList(service.service), "tiling");
			break;
		}
	}

	/**
	 * Declared to throw ServletException, so a failed admin servlet registration aborts load
	 * through its catch.
	 */
	private void registerAliases(@Nullable ConfigStore<AliasMap> aliases, @NonNull String servletName) throws ServletException
	{
		if (aliases == null)
			return;
		this.addAdminServlet(servletName, new AliasServlet(aliases));
	}

	/**
	 * True when the store's current alias map has at least one alias name.
	 */
	private static boolean hasConfiguredProducers(@NonNull ConfigStore<AliasMap> store)
	{
		if (!store.get().getAliasNames().isEmpty())
			return true;
		return false;
	}
	
	@Override
	public @NonNull String getTitle()
	{
		return "Map Module 2.4";
	}
	
	@Override
	public @NonNull String getDescription()
	{
		// "map2" is also the prefix used by getEnabledServices in load and by the names start
		// publishes.
		return "map2";
	}
	
	/**
	 * Stops map and WMS producers first, then destroys tiling, then closes shared resources and
	 * finally the access log. Each step is skipped when its part was never built.
	 */
	@Override
	public void stop()
	{
		// Stop producer schedulers.
		if (this.mapProducer != null)
			for (MapProducerInfo producer : this.mapProducer.producersByName.values())
		   		producer.stop();
		
		if (this.wmsProducer != null)
			for (WmsProducer producer : this.wmsProducer.producers.values())
		   		producer.stop();
		
		if (this.tilingProducers != null)
			this.tilingProducers.destroy();
		
		// close shared resources
		if (this.sharedResources != null)
			this.sharedResources.close(true);
		
		if (this.accessLog != null)
			this.accessLog.close();
	}
	
	/**
	 * Static, so it can be read without a loaded module instance.
	 */
	public static @NonNull Version getVersion()
	{
		return MapModuleVersion.VERSION;
	}
	
	@Override
	public @NonNull WindowProvider getSkin()
	{
		// Null if load did not reach the window provider's creation.
		return this.windowProvider;
	}
}
