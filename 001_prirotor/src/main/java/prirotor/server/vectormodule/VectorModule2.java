/*
 * Sets up the vector data module: an admin page set plus one vector data service that is filled
 * from the module configuration and from services the meta-server has enabled. load adds menu
 * links, admin servlets and request handlers, reads maxUsers, checks the processor limit and then
 * calls configure. reload runs configure again on its own. configure empties and refills the
 * datasets and aliases of the single service field, so each run replaces the earlier entries
 * instead of adding to them. configureService later adds or removes single datasets as the
 * meta-server reports changes, and stop closes the service.
 */
package prirotor.server.vectormodule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.AccessTracker;
import prirotor.server.impl.AuthEncoder;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.CreateKeyServlet;
import prirotor.server.impl.CurrentUsersServlet;
import prirotor.server.impl.DatabaseInfo;
import prirotor.server.impl.DocLink;
import prirotor.server.impl.ExportKeyServlet;
import prirotor.server.impl.MetaServiceRegistry;
import prirotor.server.impl.NormalServerModule;
import prirotor.server.impl.RandomKeyServlet;
import prirotor.server.impl.PriroTorServer;
import prirotor.server.impl.ServerInfoServlet;
import prirotor.server.impl.ServerUtil;
import prirotor.server.impl.ServiceConfig;
import prirotor.server.impl.Version;
import prirotor.server.impl.VectorModuleUtils;
import prirotor.server.impl.VectorService;
import prirotor.server.impl.VectorModuleVersion;

/**
 * Server module to provide PriroTor vector resources service.
 */
public final class VectorModule2 extends NormalServerModule {

    private static final Logger logger = Logger.getLogger("prirotor.server.vectormodule.VectorModule2");

    /*
     * Max number of concurrent users.
     */
    public int maxUsers;

    /**
     * Read at the end of configure from whichever of whoisUrl or whoisURL appears first; null when
     * neither is set.
     */
    public String whoisUrl;

    /**
     * Raw string from defaultDatabaseKey as written in the config; only its decoded form is stored
     * in service.key.
     */
    public String defaultDatabaseKey;

    /**
     * One instance lives for the whole module; configure rewrites its fields and collections in
     * place, and load binds its handlers only once.
     */
    public final VectorService service = new VectorService();

    /**
     * Reads maxUsers and this.server, so it must run after load has set maxUsers; it shares the
     * instance lock with reload so two reconfigurations cannot interleave.
     */
    private synchronized void configure() throws Exception {
        loadConfig("VectorModule");
        ConfigNode config = this.config;
        this.defaultDatabaseKey = config.getValue("defaultDatabaseKey", (String)null);
        // Uses the same type string that getDescription returns; only the "vector" entry of the
        // result is used below.
        Map<String, ArrayList<ServiceConfig>> services = this.server.getEnabledServices("PriroTorServer2_0");
        VectorService service = this.service;
        ArrayList<ServiceConfig> enabledServices = services.get("vector");
        int maxUsers = this.maxUsers;
        ClassLoader classLoader = this.server.pluginLoader;
        String key = config.getValue("defaultDatabaseKey", (String)null);

        // A missing or empty key leaves service.key unchanged, so on reload the key decoded by an
        // earlier run stays in force.
        if (key != null && key.length() != 0)
            service.key = AuthEncoder.getInstance().decodeKey(key);

        // Defaults to 10,000,000 when maxBytesPerRequest is absent; the value is stored in
        // maxResults.
        service.maxResults = config.getValue("maxBytesPerRequest", 10_000_000);

        // Both spellings are tried in order and the first sub-node found wins; when neither
        // exists, root stays null and createAccessController receives null.
        String[] nodes = {"AccessController", "accessController"};
        ConfigNode root = null;

        for (int i=0; i < nodes.length; i++) {
            ConfigNode subNode = config.getSubNode(nodes[i]);
            if (subNode != null) {
                root = subNode;
                break;
            }
        }

        service.accessController = VectorModuleUtils.createAccessController(root, classLoader);
        service.classLoader = classLoader;
        service.sharedResources = SharedResources.create("VectorService");
        service.ownsResources = true;
        // maxUsers was read in load before configure runs, so the tracker gets the configured
        // limit, 1 by default.
        service.tracker = VectorModuleUtils.createTracker(config, maxUsers);

        Map<String, String> aliases = service.aliases;

        // Add datasets loaded from configuration
        service.datasets.clear();
        // Both collections are emptied so that a reload drops datasets and aliases that are no
        // longer in the config.
        aliases.clear();

        ConfigNode[] databases = ServerUtil.getAllSubNodes(config, new String[] {"Database", "database"});
        for (ConfigNode databaseNode : databases) {
            try {
                // A Database node that has aliasFor only maps its name to another dataset name and
                // creates no DatabaseInfo; each node's failure is logged and skipped so the
                // remaining nodes still load.
                if (databaseNode.hasValue("aliasFor")) {
                    String name = databaseNode.getValue("name");
                    String alias = databaseNode.getValue("aliasFor");
                    aliases.put(name, alias);
                } else {
                    service.addDataset(new DatabaseInfo(databaseNode, null, service.key, service.sharedResources));
                }
            } catch (Exception ex) {
                VectorService.logger.error("Failed to add database, " + ex.getMessage(), ex);
            }
        }

        // Add datasets loaded from meta-server
        if (enabledServices != null) {
            // Meta-server datasets are added after the config ones and outside any try block, so
            // one failing entry here aborts the whole configure.
            for (ServiceConfig serviceConfig : enabledServices) {
                service.addDataset(new DatabaseInfo(serviceConfig.config, serviceConfig.getName(), service.key, service.sharedResources));
            }
        }

        // Speed is in KB/s; zero or a negative value leaves throttleFactor as it was, while for
        // example speed=256 sets throttleFactor to 256.
        int speed = config.getValue("speed", 0);
        if (speed > 0) {
            logger.warn("NOTE! Server is running at lower speed for speed simulations! speed=" + speed + "KB/s");
            service.throttleFactor = speed;
        }

        this.whoisUrl = ServerUtil.getFirstValue(config, new String[] {"whoisUrl", "whoisURL"}, null);
    }

    /**
     * Only reruns configure; menu items, servlets, handlers and maxUsers set in load stay as they
     * are.
     */
    public final synchronized void reload() throws Exception {
        configure();
    }

    @Override
    public final void load(PriroTorServer server, ConfigNode config) throws Exception {
        // init runs before anything below reads this.server or registers admin pages.
        super.init(server, "VectorModule", "/prirotor/server/vectormodule/skeleton.zip");
        this.menuItems.add(new DocLink("Module Status", "ModuleStatus", "shared/images/messagebox_info.png"));
        this.menuItems.add(new DocLink("Documentation", "docs/index.html", "shared/images/help.png"));
        this.menuItems.add(new DocLink("Current Users", "ServerUsers", "shared/images/users.png"));
        this.menuItems.add(new DocLink("Past Users", "ServerUsers?old=true", "shared/images/users.png"));
        this.menuItems.add(new DocLink("Create Client Key", "CreateKey", "shared/images/lock.png"));
        this.menuItems.add(new DocLink("Create Database Key", "CreateDatabaseKey", "shared/images/lock.png"));

        this.addAdminServlet("ModuleStatus", new ServerInfoServlet(this));
        this.addAdminServlet("ServerUsers", new CurrentUsersServlet(this));
        this.addAdminServlet("CreateClientKey", new ExportKeyServlet(this));
        this.addAdminServlet("CreateKey", new CreateKeyServlet(this));
        this.addAdminServlet("CreateDatabaseKey", new RandomKeyServlet());
        this.addAdminAlias("*", "prirotor.server.vectormodule.admin");
        this.addAdminAlias("shared/*", "prirotor.server.resources");

        if (this.server.developmentMode) {
            this.addAdminFile("*", new File("build/resources/prirotor/server/vectormodule/admin"));
            this.addAdminFile("shared/*", new File("build/resources/prirotor/server/resources"));
        }
        // Binds the service's request handlers at the root path of the module's servlet registry.
        service.createHandlers(this.servletRegistry, "");

        // maxUsers defaults to 1, and the maxProcessors default of -1 skips the check; with
        // maxProcessors=4 on an 8-core host, load throws before configure runs.
        this.maxUsers = config.getValue("maxUsers", 1);
        int maxProcessors = config.getValue("maxProcessors", -1);
        if (maxProcessors > 0) {
            int processors = Runtime.getRuntime().availableProcessors();
            if (processors > maxProcessors)
                throw new Exception("License not valid for the current amount of processors on the server.");
        }
        configure();
        if (logger.isInfoEnabled())
            logger.info(new StringBuilder().append("PriroTor Vector Module enabled for ").append(this.maxUsers).append(" concurrent users.").toString());
    }

    @Override
    public final Map<String, String> getProperties() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Database", "vector");
        return map;
    }

    /**
     * Returns whichever tracker the most recent configure created, because configure replaces it
     * on every run.
     */
    public final AccessTracker getStore() {
        return service.tracker;
    }

    @Override
    public final void stop() {
        this.service.close();
    }

    @Override
    public final String getTitle() {
        return "Vector Module 2.3";
    }

    @Override
    public final String getDescription() {
        return "PriroTorServer2_0";
    }

    public static Version getVersion() {
        return VectorModuleVersion.VERSION;
    }

    @Override
    public final void configureService(@NonNull String serviceType, @NonNull MetaServiceRegistry.ServiceUpdate update)
            throws RaveException, ConfigException {
        if ("vector".equals(serviceType)) {
            ServiceConfig serviceConfig = update.service;
            if (update.added) {
                service.addDataset(new DatabaseInfo(serviceConfig.config, serviceConfig.getName(), service.key, service.sharedResources));
                return;
            }
            service.removeDataset(serviceConfig.getName());
        }
    }
}
