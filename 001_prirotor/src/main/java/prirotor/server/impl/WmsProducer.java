package prirotor.server.impl;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.map.GeoMap;
import prirotor.misc.ConfigNode;

/**
 * A named WMS configuration with its map workers and capabilities.
 */
public final class WmsProducer {
    boolean logAccess = false;
    @NonNull public final String producerName;
    @NonNull final MapWorkerPool workers;
    @NonNull final MapSnapshot mapHolder;
    @NonNull final CapabilitiesBuilder capabilities;
    
    private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.wms.WmsProducer");
    
    /**
     * Creates a WMS producer from its configuration.
     * @param producerName the identifier of the server configuration
     * @param rootNode WMS server configuration node
     * @param maxImageSide maximal image side length in pixels
     * @param resources shared data resources
     * @param parameterHandlerLoader class loader for parameter handlers
     * @throws ConfigException
     * @throws RaveException
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public WmsProducer(@NonNull final String producerName,
            @NonNull final ConfigNode rootNode,
            final int maxImageSide,
            @NonNull final SharedResources resources,
            @NonNull final ClassLoader parameterHandlerLoader)
            throws ConfigException, RaveException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        this.producerName = producerName;
        
        final ConfigNode mapSettingsNode = rootNode.getSubNode("GeoMap");
        // The current value, false, is used as the default when the key is absent.
        logAccess = rootNode.getValue("logAccess", logAccess);
        
        final ConfigNode[] projectionConfigNodes = rootNode.getSubNodes("Projection");
        final ConfigNode[] handlerNodes = rootNode.getSubNodes("ParameterHandler");

        final ParameterHandlerList.ParameterHandlerListBuilder handlerBuilder = new ParameterHandlerList.ParameterHandlerListBuilder(handlerNodes, parameterHandlerLoader);
        final String fullPoolWorkerName = "WmsProducer-" + this.producerName;
        // The pool always holds exactly one worker; the loop runs once with i = 0.
        final MapWorker[] mapWorkers = new MapWorker[1];
        
        for(int i = 0; i <= 0; i++) {
            // Each worker gets its own GeoMap built from the same GeoMap node, so handlers are
            // bound to that worker's map.
            final MapRenderer renderer = new MapRenderer(ServerUtil.createGeoMap(mapSettingsNode, new MapSettings(), new GeoDatasetResolver(), resources));
            final ParameterHandlerList handlers = handlerBuilder.create(renderer.map);
            // The worker name is "WmsProducer-<name>-0".
            mapWorkers[i] = new MapWorker(fullPoolWorkerName + "-" + i, renderer, handlers);
        }
        
        workers = new MapWorkerPool(producerName, mapWorkers);
        
        if(logger.isDebugEnabled()) {
            logger.debug("Started " + 1 + " workers " + producerName);
        }

        // Capabilities and diagnostics inspect the first worker's map, so they share that map's
        // layer list.
        final GeoMap map = mapWorkers[0].getMap();
        
        mapHolder = new MapSnapshot(map);
        // This throws if a Projection node has an unsupported crs, which fails the whole producer.
        capabilities = new CapabilitiesBuilder(map, projectionConfigNodes, maxImageSide);
    }
    
    /**
     * Stops the map workers.
     */
    public final void stop() {
        try {
            workers.shutdown();
        } catch (Exception e) {
            logger.error("Failed to stop map workers.", e);
        }
    }
}
