package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;
import prirotor.server.accessmodule.AccessModule;
import prirotor.server.impl.MetaServiceRegistry.ServiceUpdate;

/**
 * This class implements a convenient baseline for most modules.
 */
public abstract class NormalServerModule extends ModelChangeNotifier implements ServerModule
{
    private final static Logger LOG = Logger.getLogger("prirotor.server.PriroTorNormalServerModule");

    /**
     * Shared by all modules that do not override getSkin.
     */
    private static final WindowProvider emptyWindowProvider = new WindowProvider()
    {
        /**
         * Returns no windows.
         */
        @Override
        public final Collection<Window> getWindows()
        {
            return Collections.emptyList();
        }
    };

    public PriroTorServer server;
    public File dataDir;
    public ConfigNode config;
    public WebAppRouter servletRegistry;
    public final ArrayList<DocLink> menuItems = new ArrayList<>();

    private WebAppRouter adminRegistry;

    /**
     * Loads the module in the specified server.
     *
     * @param server The server in which the module should be loaded.
     * @param name The name of the module configuration.
     * @param fileName The path of the skeleton to copy into the data directory.
     * @throws IOException Thrown by reading resources.
     * @throws XmlParseException XML configuration file is in invalid format.
     */
    public final void init(
        PriroTorServer server,
        String name,
        String fileName) throws IOException, XmlParseException
    {
        // Store server.
        this.server = server;

        // Set data directory.
        dataDir = new File(new File(this.server.rootDir, "modules"), getDescription());
        // The directory is named after getDescription, which must be usable as a path segment.
        dataDir.mkdirs();
        ServerUtil.checkReadWritable(dataDir);
        // Skeleton is copied before loadConfig, so the config file can come from it.
        ServerUtils.copySkeleton(fileName, dataDir, server.developmentMode);

        // Load configuration file.
        loadConfig(name);

        // Add servlet registry.
        servletRegistry = new WebAppRouter(this.server.context);
        adminRegistry = new WebAppRouter(this.server.context);
    }

    /**
     * Adds a servlet to be routed to from the specified route.
     *
     * @param route The route that the servlet listens on.
     * @param servlet The servlet to add.
     * @throws ServletException Thrown when initializing the specified servlet.
     */
    public final void addServlet(String route, Servlet servlet) throws ServletException
    {
        // Add servlet to service.
        servletRegistry.addServlet(route, servlet, null, null);
    }

    /**
     * Adds files located in resource folder.
     *
     * @param route The route to which the files are routed.
     * @param resourcePath The root path to the resources to which the specified route is aliased.
     */
    public final void addAlias(String route, String resourcePath)
    {
        // Add alias.
        servletRegistry.addResourceRoute(route, resourcePath, server.assets);
    }

    /**
     * Adds a servlet for Admin route.
     *
     * @param route The route that the servlet listens on.
     * @param servlet The servlet to add.
     * @throws ServletException Thrown when initializing the specified servlet.
     */
    public final void addAdminServlet(String route, Servlet servlet) throws ServletException
    {
        // Add servlet to service.
        adminRegistry.addServlet(route, servlet, null, null);
    }

    /**
     * Adds files, located in resource folder, for Admin.
     *
     * @param route The route to which the files are routed.
     * @param resourcePath The root path to the resources to which the specified route is aliased.
     */
    public final void addAdminAlias(String route, String resourcePath)
    {
        // Add alias.
        adminRegistry.addResourceRoute(route, resourcePath, server.assets);
    }

    /**
     * Adds files, for Admin, located in a file system folder.
     *
     * @param route The route to which the files are routed.
     * @param file The file system folder.
     */
    public final void addAdminFile(String route, File file)
    {
        // Add alias.
        adminRegistry.addFileRoute(route, file, server.assets, false);

    }

    /**
     * Returns the router for the module's public routes.
     */
    @Override
    public final WebAppRouter getSettings()
    {
        return servletRegistry;
    }

    /**
     * Returns the router for the module's admin routes.
     */
    @Override
    public final WebAppRouter getDefaults()
    {
        return adminRegistry;
    }

    /**
     * Gets the resources / documentation for this service.
     */
    @Override
    public final List<DocLink> getResources()
    {
        return menuItems;
    }

    /**
     * Should return any windows required for proper display by module.
     */
    @Override
    public WindowProvider getSkin()
    {
        return emptyWindowProvider;
    }

    /**
     * Gets a file to use for writing logs.
     *
     * @param name The name of the log file.
     */
    public final File logFile(String name)
    {
        return new File(new File(dataDir, "logs"), name);
    }

    /**
     * Gets a file to use for writing configuration.
     *
     * @param name The name of the configuration file.
     */
    public final File configFile(String name)
    {
        return new File(new File(dataDir, "config"), name);
    }

    /**
     * Empty by default; ModuleHolder calls start right after load.
     */
    @Override
    public void start()
    {
    }

    /**
     * Loads configuration file.
     *
     * @param name The name of the module.
     * @throws XmlParseException XML configuration file is in invalid format.
     */
    public final void loadConfig(String name) throws XmlParseException, IOException
    {
        // Construct file name.
        File file = new File(dataDir, "config");
        // Example: name "Tiles" gives dataDir/config/Tiles.xml.
        file = new File(file, name + ".xml");

        // Attempt to create configuration file.
        config = new XmlConfig(file.getAbsolutePath(), name);
    }

    /**
     * Reconfigures the specified services, grouped by service type, and notifies listeners.
     *
     * @param list The updated services by service type.
     */
    @Override
    public void registerProperties(HashMap<String, ArrayList<ServiceUpdate>> list)
    {
        // Returns before notifying any listener when there is nothing to update.
        if (list.isEmpty())
        {
            return;
        }

        // Get the access module.
        final AccessModule module = server.getAccessModule();
        final ServiceAccessManager accessManager = module.state;

        // Loop through all new or updated services.
        for (Map.Entry<String, ArrayList<ServiceUpdate>> entry : list.entrySet())
        {
            // Loop through all services affected of the given service type.
            for (ServiceUpdate update : entry.getValue())
            {
                String id = update.service.getId();
                // A failure on one service records its message on that service and goes on with
                // the rest.
                try
                {
                    // A removed service's published entry is withdrawn first.
                    if (!update.added)
                    {
                        Map<String, BaseService> sc = accessManager.getServices();
                        // Only null-config (published) services are withdrawn here before reconfiguring.
                        if (sc.get(id) instanceof NullConfigService)
                        {
                            accessManager.serviceRegistry.get().removeServiceWithSave(id, false);
                        }
                    }

                    // Reconfigure service.
                    configureService(entry.getKey(), update);

                    // New services are published only after being configured.
                    if (update.added)
                    {
                        accessManager.publishService(id, false);
                    }
                }
                catch (Exception e)
                {
                    LOG.error("Failed to configure the service '" + id + "'", e);
                    update.service.errorMessage = e.getMessage();
                }
            }
        }

        // Runs even if some services failed, so listeners see partial updates.
        accessManager.notifyListeners();

        // Notify listeners.
        notifyListeners();
    }

    /**
     * Configures the one specific service.
     */
    public abstract void configureService(@NonNull String serviceType, @NonNull ServiceUpdate service) throws Exception;

}
