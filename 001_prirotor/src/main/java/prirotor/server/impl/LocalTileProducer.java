/*
 * Renders tile batches in-process with a pool of workers. The constructor gives each worker its
 * own map renderer, built from the "GeoMap" sub-node, and starts as many workers as the config's
 * instance count. produce wraps a coordinate in a render task, hands it to the pool and turns the
 * finished image into a tile batch. submit passes a caller-built task straight to the pool, and
 * shutdown stops the pool.
 */
package prirotor.server.impl;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

public final class LocalTileProducer extends TileProducer {
    private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.tiling.producer.LocalTileProducer");
    public final ProducerConfig config;
    public final MapWorkerPool workers;

    public LocalTileProducer(@NonNull String name, @NonNull ConfigNode nodeConfig, @NonNull SharedResources sharedResources) throws ConfigException, RaveException {
        this.config = new ProducerConfig(name, nodeConfig);
        ConfigNode configRoot = nodeConfig.getSubNode("GeoMap");
        int n = this.config.instanceCount;
        MapWorker[] workers = new MapWorker[n];
        int i = 0;
        // Each pass builds a new map and renderer for one worker. Workers are named
        // "TileProducer-<name>-<index>", so name "osm" with two instances gives
        // "TileProducer-osm-0" and "TileProducer-osm-1".
        while (i < n) {
            MapRenderer renderer = new MapRenderer(ServerUtil.createGeoMap(configRoot, new MapSettings(), new GeoDatasetResolver(), sharedResources));
            StringBuilder stringBuilder = new StringBuilder("TileProducer-");
            workers[i] = new MapWorker(stringBuilder.append(name).append("-").append(i).toString(), renderer);
            ++i;
        }
        this.workers = new MapWorkerPool("TileProducer-" + name, workers);
        logger.info("Started " + n + " workers " + name);
    }

    @Override
    public final ProducerConfig getConfig() {
        return this.config;
    }

    @Override
    @NonNull
    public final TileBatch produce(@NonNull TileCoordinate at) throws IOException {
        TileRenderTask task = new TileRenderTask(this.config, at);
        // The task's image is read right after processJob returns, so this relies on the job
        // having finished by then. A null image counts as a failed render: the label is logged and
        // thrown as an IOException.
        this.workers.processJob(task);
        if (task.image == null) {
            logger.error(task.label);
            throw new IOException("Failed to produce image: " + task.label);
        }
        return task.createTileStream();
    }

    public final void submit(@NonNull TileRenderTask task) {
        this.workers.processJob(task);
    }

    public final void shutdown() {
        this.workers.shutdown();
    }
}
