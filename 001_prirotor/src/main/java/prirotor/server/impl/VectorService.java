package prirotor.server.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

import prirotor.SharedResources;

public final class VectorService
{
    //
    // Configuration
    //


    /**
     * The shared resources loaded in this module.
     */
    public SharedResources sharedResources;
    /**
     * Only when this is true does close() close the shared resources.
     */
    public boolean ownsResources = false;

    /**
     * The tracked users in this module.
     */
    public AccessTracker tracker;

    //
    // Query parameters
    //

    public int maxResults = 10000000;

    //! Key to encrypt or decrypt queries and users.
    public byte[] key = DEFAULT_KEY;
    /**
     * The default key is shared by reference with every instance that does not replace it.
     */
    private static final byte[] DEFAULT_KEY;
    static
    {
        DEFAULT_KEY = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0 };
    }

    //
    // Throttling
    //

    public int throttleFactor = 0;

    //
    // Loaded datasets, pseudo-datasets and associated objects.
    //

    public final SortedMap<String, DatabaseInfo> datasets =
      new TreeMap<String, DatabaseInfo>();

    /**
     * Aliases provide an alternative name for a dataset or another alias.
     */
    public final SortedMap<String, String> aliases = new TreeMap<String, String>();

    //
    // Access control.
    //

    /**
     * Custom access controller for the module, optionally.
     */
    public Object accessController;

    //
    // Error messages.
    //

    //! Response to provide for an invalid licence key as an error message.
    public String invalidKeyMessage = "Invalid key.";

    //! Response to provide for an expired licence key as an error message.
    public String expiredMessage = "License key has expired.";

    //
    // Dependencies.
    //

    //! Class loader.
    public ClassLoader classLoader;

    public static final Logger logger =
      Logger.getLogger("prirotor.server.vectormodule.VectorService");

    public VectorService()
    {
    }

    public final Collection<WebAppRouter.Token> createHandlers(final WebAppRouter appRouter,
       final String urlPrefix)
    throws javax.servlet.ServletException
    {
        // Each returned token belongs to one registered servlet, so the caller can remove them
        // later.
        final Set<WebAppRouter.Token> handlers = new HashSet<WebAppRouter.Token>();
        handlers.add(appRouter.addServlet(urlPrefix + "DatabaseOpen", new DatabaseOpenServlet(this), null, null));
        handlers.add(appRouter.addServlet(urlPrefix + "DatabaseClose", new DatabaseCloseServlet(this), null, null));
        handlers.add(appRouter.addServlet(urlPrefix + "DatasetOpen", new DatasetOpenServlet(this), null, null));
        handlers.add(appRouter.addServlet(urlPrefix + "DatasetRead", new DatasetReadServlet(this), null, null));

        handlers.add(appRouter.addServlet(urlPrefix + "DatasetDynamic", new DynamicDataServlet(this), null, null));

        return handlers;
    }

    public final void addDataset(final DatabaseInfo dsSet)
    {
        // Datasets are keyed by name, and a later dataset with the same name replaces the earlier
        // one.
        this.datasets.put(dsSet.name, dsSet);
    }

    public final void removeDataset(final String name)
    {
        this.datasets.remove(name);
    }

    public final Collection<DatabaseInfo> getDatasets()
    {
        return Collections.unmodifiableCollection(this.datasets.values());
    }

    public final void throttle(final int regionSize)
    {
        if (this.throttleFactor > 0)
        {
            // Sleeping while holding the tracker lock puts throttled requests one after another
            // and also blocks logging. The throttle takes regionSize/throttleFactor ms; for
            // example, 5000/10 gives 500 ms. An interrupt ends the sleep early and is dropped.
            synchronized (this.tracker)
            {
                try
                {
                    Thread.sleep(regionSize / this.throttleFactor);
                }
                catch (final InterruptedException ie)
                {
                }
            }
        }
    }

    public final DatabaseInfo findDataset (String name)
    {
        // Aliases are followed until a name that is not an alias is reached. An alias cycle never
        // ends, and a null start returns null.
        while (name != null)
        {
            if (!this.aliases.containsKey(name))
                return this.datasets.get(name);
            else
                name = this.aliases.get(name);
        }
        return null;
    }

    /**
     * Terminate the modules.
     */
    public final void close()
    {
        if (this.sharedResources != null && this.ownsResources)
            this.sharedResources.close(true);
        if (this.tracker != null)
            this.tracker.close();
    }
}
