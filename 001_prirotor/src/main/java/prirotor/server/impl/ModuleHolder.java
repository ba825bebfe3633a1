/*
 * Wraps one module instance, created by reflection from a class name, and tracks whether it is
 * started. Starting loads and starts the module, records it and its properties in the shared
 * service registry, and mounts its two routers under its name and under "admin/" plus its name.
 * Stopping removes those registry entries, unpublishes the module through the access module,
 * removes the routes and swaps in a fresh instance. The public start and stop also persist states
 * through the module manager, and start refreshes the Vaadin windows; updateState switches without
 * either.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

public final class ModuleHolder implements ModuleInfo
{
    private static final Logger LOG = Logger.getLogger("prirotor.server.ModuleHolder");

    public final String moduleClass;

    @NonNull
    final PriroTorServer server;

    private final ConfigNode config;

    /**
     * Tokens returned by addNestedRouter; cleanupRegistrations finds routes by comparing against
     * these exact objects.
     */
    private final Set<WebAppRouter.Token> registrations = new HashSet<>();

    /**
     * Replaced by a new instance after each stop and set to null by destroy.
     */
    public ServerModule module;

    public boolean started = false;

    /**
     * Creates a new instance of this class using the specified module class name.
     * @param className The module class name.
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public ModuleHolder(
        @NonNull String className,
        @NonNull PriroTorServer server,
        @NonNull ConfigNode config) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        this.moduleClass = className;
        this.server = server;
        this.config = config;
        // The constructor fails with the reflective exceptions if the class cannot be found or
        // instantiated.
        loadModule();
    }

    /**
     * Loads module.
     */
    private void loadModule() throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        LOG.info("Loading module for class " + moduleClass + ".");
        // Class.forName resolves the name with the loader that defined ModuleHolder; the cast
        // below fails if the class is not a ServerModule.
        Class<?> clazz = Class.forName(moduleClass);
        module = (ServerModule) clazz.newInstance();
    }

    /**
     * Acts only on a change: enable=true while started, or false while stopped, does nothing. No
     * states are saved and no windows updated here.
     */
    void updateState(boolean enable) throws Exception
    {
        if (started && !enable)
        {
            stopModule();
        }
        else if (!started && enable)
        {
            startModule();
        }
    }

    /**
     * Name of the module, also used for routing.
     */
    @Override
    @NonNull
    public final String getName()
    {
        return module.getDescription();
    }

    /**
     * Starts this module.
     */
    public final void start() throws Exception
    {
        if (! started)
        {
            startModule();

            // Windows are refreshed only once the module reports started, since getWindows returns
            // an empty list otherwise.
            server.vaadinApp.updateWindows(this);

            server.moduleManager.saveStates();
        }
   }

    /**
     * Starts the modules routes.
     */
    private void startModule() throws Exception
    {
        LOG.info("Starting module for class " + moduleClass + ".");
        try
        {
            // Load the module.
            module.load(server, config);

            module.start();

            MetaServiceRegistry registry = server.services.get();

            // Register the module.
            registry.listeningModules.put(module.getDescription(), module);

            // Add module attributes.
            Map<String, String> map = module.getProperties();
            // A null properties map leaves no attributes entry for this module.
            if (map != null)
            {
                registry.attributes.put(module.getDescription(), map);
            }

            // Create registrations.
            registrations.add(server.servlets.addNestedRouter(getName() + "/*", module.getSettings()));
            registrations.add(server.servlets.addNestedRouter("admin/" + getName() + "/*", module.getDefaults()));

            // Mark as started.
            started = true;
        }
        catch (Exception e)
        {
            LOG.error("Failed to start module for class " + moduleClass + ".", e);

            // Undoes any route already added and calls the module's stop; started stays false and
            // the original exception reaches the caller.
            cleanupRegistrations();

            throw e;
        }
    }

    /**
     * Stops this module.
     */
    public final void stop() throws Exception
    {
        if (started)
        {
            stopModule();

            server.moduleManager.saveStates();
        }
    }

    private void stopModule() throws Exception
    {
        LOG.info("Stopping module for class " + moduleClass + ".");
        try
        {
            MetaServiceRegistry registry = server.services.get();

            // Unregister the module.
            registry.listeningModules.remove(module.getDescription());

            // Remove module attributes.
            registry.attributes.remove(module.getDescription());

            // Needs the access module's holder to be present in the module manager.
            server.getAccessModule().state.unpublishModule(module.getDescription());

            cleanupRegistrations();

            // Cleared before reloading, so a failed reload still leaves the holder marked stopped.
            started = false;

            // Reload module.
            loadModule();
        }
        catch (Exception e)
        {
            LOG.error("Failed to stop module for class " + moduleClass + ".", e);
            throw e;
        }
    }

    /**
     * Also calls the module's stop, so every path that calls this stops the module as well.
     */
    private void cleanupRegistrations()
    {
        // Remove the route of each registration.
        WebAppRouter router = server.servlets;
        for (WebAppRouter.Token token : registrations)
        {
            Iterator<?> iterator = router.routes.iterator();
            while (iterator.hasNext())
            {
                WebAppRouter.Mapping route = (WebAppRouter.Mapping) iterator.next();
                // Reference comparison, so only the mapping created for this exact token matches.
                if (route.token == token)
                {
                    iterator.remove();
                    route.handler.destroy();
                    // At most one route matches a token, so the scan for it ends at the first hit.
                    break;
                }
            }
        }

        module.stop();
    }

    /**
     * Destroys the module, called from module manager when unloaded.
     */
    public final void destroy()
    {
        // A stopped module is left loaded; only a started one has routes to remove.
        if (started)
        {
            LOG.info("Destroying module for class " + moduleClass + ".");

            cleanupRegistrations();

            module = null;
        }
    }

    /**
     * Display name of the module.
     */
    @NonNull
    public final String getDisplayName()
    {
        return module.getTitle();
    }

    /**
     * Returns the windows for the module.
     */
    @Override
    @NonNull
    public final Collection<Window> getWindows()
    {
        // Return any windows for this module.
        return started ? module.getSkin().getWindows() : Collections.<Window>emptyList();
    }

    @Override
    @NonNull
    public final String toString()
    {
        return "ModuleHolder{class:" + moduleClass + "}";
    }
}
