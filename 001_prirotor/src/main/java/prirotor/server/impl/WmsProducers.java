/*
 * Builds and keeps the set of named WMS producers. The constructor makes one producer per root
 * node from that node's configuration file, then one per service configuration. A failing entry is
 * logged and skipped instead of aborting the rest. Name clashes among file-based producers get a
 * numeric suffix, while service-based producers and later updates replace any entry of the same
 * name. onServiceUpdate swaps in a rebuilt producer and stops the one it displaced.
 */
package prirotor.server.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Collects several {@link WmsProducer}s together.
 */
public final class WmsProducers {
    /**
     * Keyed by producer name. It is concurrent so that lookups and onServiceUpdate replacements
     * can happen from different threads.
     */
    public final ConcurrentHashMap<String, WmsProducer> producers = new ConcurrentHashMap<>();
    @NonNull public final ConfigStore<AliasMap> store;
    
    private final static Logger logger = Logger.getLogger("prirotor.server.mapmodule.wms.WmsProducers");
    
    public WmsProducers(final ConfigNode[] rootNodes,
            final List<ServiceConfig> serviceConfigs,
            @NonNull final ClassLoader parameterHandlerLoader,
            @NonNull final ConfigStore<AliasMap> store,
            final int maxImageSide,
            @NonNull final SharedResources resources)
            throws ConfigException {
        this.store = store;
        
        final int mainCount = rootNodes.length;
        
        for(int i = 0; i < mainCount; i++) {
            final ConfigNode mapNode = rootNodes[i];
            
            final String configPath;
            
            try {
                // A failure to read the configuration path is thrown out of the constructor,
                // unlike the per-producer failures below, which are only logged.
                configPath = mapNode.getAbsolutePathValue("configuration");
            } catch(final Exception e) {
                throw new ConfigParseException(mapNode, e.getMessage());
            }
            
            XmlConfig producerConfig;
            
            try {
                producerConfig = new XmlConfig(configPath, "WmsProducer");
                final String configuredName = producerConfig.getValue("name");
                
                // Only file-based producers are renamed on a clash: a second "roads" becomes
                // "roads.0" and a third becomes "roads.1". A null name fails here because
                // ConcurrentHashMap rejects null keys, and it ends up in the catch below.
                final String producerName = !producers.keySet().contains(configuredName) ? configuredName : uniqueName(producers.keySet(), configuredName);
                final WmsProducer producer = new WmsProducer(producerName, producerConfig, maxImageSide, resources, parameterHandlerLoader);
                producers.put(producerName, producer);
            } catch(final Exception e) {
                logger.error("Initialization of WMS configuration " + configPath + " failed.", e);
            }
        }
        
        // Service configurations are put directly under their own name, so a same-named entry from
        // above is overwritten rather than renamed.
        if(serviceConfigs != null) {
            for(final ServiceConfig serviceConfig : serviceConfigs) {
                final String producerName = serviceConfig.getName();
                final XmlConfig config = serviceConfig.config;
                if(config == null) {
                    // A missing config is recorded on the ServiceConfig itself instead of being
                    // logged.
                    serviceConfig.errorMessage = "ERROR: Config is null.";
                    continue;
                }
                
                try {
                    final WmsProducer producer = new WmsProducer(producerName, config, maxImageSide, resources, parameterHandlerLoader);
                    producers.put(producerName, producer);
                } catch(final Exception e) {
                    logger.error("Initialization of WMS meta configuration " + serviceConfig.getId() + " failed.", e);
                }
            }
        }
    }
    
    @NonNull
    private static String uniqueName(@NonNull final Set<String> used, @NonNull final String desired) {
        // Tries suffixes from 0 upward until one is unused; the loop ends because the set of used
        // names is finite.
        int i = 0;
        
        while(true) {
            final String alternative = desired + "." + Integer.toString(i);
            
            if(!used.contains(alternative)) {
                logger.warn("Multiple producers with name " + desired + ", using " + alternative + " instead.");
                return alternative;
            }
            
            i++;
        }
    }
    
    /**
     * A WMS service of the server was added or changed: its producer is (re)built and replaces
     * one of the same name, which is stopped.
     */
    public final void onServiceUpdate(@NonNull final MetaServiceRegistry.ServiceUpdate update,
            @NonNull final ClassLoader parameterHandlerLoader,
            final int maxImageSide,
            @NonNull final SharedResources resources) throws Exception {
        final ServiceConfig serviceConfig = update.service;
        final XmlConfig config = serviceConfig.config;
        if(config == null) {
            serviceConfig.errorMessage = "ERROR: Config is null.";
            return;
        }
        final String producerName = serviceConfig.getName();
        // put returns the previous producer, and the old one is stopped only after the new one is
        // already in the map. If building the new producer throws, the exception propagates and
        // the map keeps the old entry.
        final WmsProducer old = producers.put(producerName, new WmsProducer(producerName, config, maxImageSide, resources, parameterHandlerLoader));
        if(old != null) {
            old.stop();
        }
    }
    
    @NonNull
    public final Collection<String> getProducerNames() {
        // A read-only view backed by the live key set, so it reflects later additions and
        // replacements.
        return Collections.<String>unmodifiableCollection(producers.keySet());
    }
    
    @Nullable
    public final WmsProducer getProducer(@NonNull final String name) {
        // Returns null for an unknown name; the diagnostics servlet turns that into a 404.
        return producers.get(name);
    }
}
