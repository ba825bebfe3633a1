/*
 * Opens one geo database from a configuration node and creates a WebMapDataset for each Dataset
 * child, keyed by its name and sharing the database and projection. The constructor sets name,
 * path, database and crs before loadDatasets reads them, so that order must stay. getDataset looks
 * datasets up by name, and close shuts every dataset before the database they come from.
 */
package prirotor.server.impl;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.GeoDatabase;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

public final class VectorTileService
{
    private static final Logger log = Logger.getLogger("prirotor.server.webmap5module.VectorTileService");

    @NonNull
    public final String name;
    @NonNull
    private final GeoDatabase database;
    @NonNull
    public final String databasePath;
    @Nullable
    public final String crs; // The projection.
    public final HashMap<String, WebMapDataset> datasets = new HashMap<>();


    /**
     * Creates a mapping from a single database file.
     */
    public VectorTileService(@Nullable String name, @NonNull ConfigNode node, @Nullable SharedResources sharedResources)
            throws RaveException, ConfigException
    {
        // An explicit name overrides the config's "name" value.
        this.name = name == null ? node.getValue("name") : name;
        this.databasePath = node.getAbsolutePathValue("database");
        this.database = GeoDatabase.create(this.databasePath, node.getValue("key", (String)null), null, sharedResources);
        // "crs" wins over "projection"; with neither, crs is null and is passed on to each dataset
        // as is.
        this.crs = node.getValue("crs", node.getValue("projection", (String)null));
        loadDatasets(node);
    }


    private void loadDatasets(@NonNull ConfigNode node) throws ConfigException
    {
        ConfigNode[] datasetNodes = node.getSubNodes("Dataset");
        this.datasets.clear();
        for (ConfigNode datasetNode : datasetNodes)
        {
            final String name = datasetNode.getValue("name");
            try
            {
                // A duplicate dataset name replaces the earlier entry in the map.
                this.datasets.put(name, new WebMapDataset(name, this.database, datasetNode.getValue("dataset"), this.crs));
            }
            catch (Exception e)
            {
                // The first failing dataset aborts loading, keeping the original exception as the
                // cause.
                throw (ConfigException)new ConfigParseException(datasetNode, "Could not create dataset service.").initCause(e);
            }
        }
    }


    public final void close()
    {
        for (WebMapDataset dataset : this.datasets.values())
        {
            try
            {
                // Each close is guarded separately so one failure stops neither the other datasets
                // nor the database close.
                dataset.dataset.close();
            }
            catch (Exception e)
            {
                WebMapDataset.logger.error("Failed to close GeoDataset '" + dataset.dataset.getLongName() + "'.", e);
            }
        }
        try
        {
            this.database.close();
        }
        catch (Exception e)
        {
            log.error("Failed to close GeoDatabase '" + this.database.getName() + "'.", e);
        }
    }


    @Nullable
    public final WebMapDataset getDataset(@NonNull String name)
    {
        // Returns null for an unknown name.
        return this.datasets.get(name);
    }
}
