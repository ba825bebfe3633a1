/*
 * Keeps local tile producers by name. The constructor registers one producer per map config node
 * and then one per service config, logging and skipping any that fail so the rest still start.
 * Service updates later replace or remove producers, and the producer they displace is shut down.
 * Registration keeps the first producer for a name, while an update overwrites it.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

public final class TileProducerRegistry {
    public static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.tiling.producer.TileProducers");
    /**
     * Read by getProducer and getConfigs while registerProducer and onServiceUpdate may change it
     * from other threads.
     */
    public final ConcurrentHashMap<String, LocalTileProducer> producers = new ConcurrentHashMap<String, LocalTileProducer>();

    @NonNull
    public final Iterable<ProducerConfig> getConfigs() {
        ArrayList<ProducerConfig> list = new ArrayList<ProducerConfig>();
        for (LocalTileProducer p : this.producers.values()) {
            list.add(p.config);
        }
        return list;
    }

    public TileProducerRegistry() {
    }

    public TileProducerRegistry(ConfigNode[] maps, List<ServiceConfig> servicesConfigs, SharedResources sharedResources) {
        int mapCount = maps.length;
        int mapIndex = 0;
        while (mapIndex < mapCount) {
            ConfigNode map = maps[mapIndex];
            try {
                // A failure on one map, including a duplicate name, is logged and the loop moves
                // on to the next map.
                this.registerProducer(map.getValue("name"), map, sharedResources);
            }
            catch (Exception e) {
                logger.error(e.getMessage(), e);
                // The name is read again with a fallback, used only for the log message.
                String id = map.getValue("name", "<unknown>");
                logger.error("Initialization of map " + id + " failed, map not available.");
            }
            ++mapIndex;
        }
        // A null services list is treated as no services.
        if (servicesConfigs != null) {
            for (ServiceConfig serviceConfig : servicesConfigs) {
                try {
                    this.addMap(serviceConfig, sharedResources);
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    logger.error("Initialization of map " + serviceConfig.getName() + " failed, map not available.");
                }
            }
        }
    }

    @Nullable
    public final LocalTileProducer getProducer(@NonNull String name) {
        return this.producers.get(name);
    }

    public final void addMap(@NonNull ServiceConfig serviceConfig, @NonNull SharedResources sharedResources) throws RaveException, ConfigException {
        XmlConfig config;
        // A service without a parsed config gets an error message on the service itself and is
        // skipped without an exception.
        if ((config = serviceConfig.config) == null) {
            serviceConfig.errorMessage = "ERROR: Config is null.";
            return;
        }
        this.registerProducer(serviceConfig.getName(), config, sharedResources);
    }

    /**
     * A tile producer service was added (its producer is built, replacing one of that name, which
     * is shut down) or removed (its producer is shut down).
     */
    public final void onServiceUpdate(@NonNull SharedResources sharedResources, @NonNull MetaServiceRegistry.ServiceUpdate update) throws RaveException, ConfigException {
        ServiceConfig serviceConfig = update.service;
        String name = serviceConfig.getName();
        LocalTileProducer old;
        // Removing a name that is not registered leaves old null, so nothing is shut down.
        if (!update.added) {
            old = this.producers.remove(name);
        } else {
            XmlConfig config;
            if ((config = serviceConfig.config) == null) {
                serviceConfig.errorMessage = "ERROR: Config is null.";
                return;
            }
            // The new producer and all its workers are built before the map is touched, so a
            // failing constructor leaves the old producer registered; put returns the one it
            // replaces.
            old = this.producers.put(name, new LocalTileProducer(name, config, sharedResources));
        }
        if (old != null) {
            old.shutdown();
        }
    }

    /**
     * The producer and its workers are built before the name is checked. On a duplicate, the new
     * pool is shut down again, a RaveException is thrown and the first producer stays registered.
     */
    private synchronized void registerProducer(@NonNull String name, @NonNull ConfigNode config, @NonNull SharedResources sharedResources) throws ConfigException, RaveException {
        LocalTileProducer mapWorker = new LocalTileProducer(name, config, sharedResources);
        if (this.producers.putIfAbsent(name, mapWorker) != null) {
            mapWorker.workers.shutdown();
            throw new RaveException("Multiple producers with name " + name + ", only first one used.");
        }
    }
}
