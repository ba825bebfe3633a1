package prirotor.server.impl;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * A named map producer: its image format and map workers, and a snapshot of its map for the
 * info and diagnostics pages.
 * <p />
 * Read from the producer element: name (given by the caller), imageFormat (png, png8, gif, jpg,
 * jpg_lq, jpg_hq; png by default), logAccess, coordFactor (client coordinates per map unit, 1 by
 * default), nInstances (number of workers, 1 by default), the GeoMap element and the
 * ParameterHandler elements.
 */
public final class MapProducerInfo {
	private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.mapproducer.MapProducer");

	@NonNull public final String name;
	@NonNull public final String imageFormat;
	public final boolean logAccess;
	/** Client coordinates are map coordinates times this factor. */
	public final double coordFactor;
	/** The map as configured, taken from the first worker. */
	@NonNull public final MapSnapshot snapshot;
	@NonNull public final MapWorkerPool workers;

	public MapProducerInfo(@NonNull final String name, @NonNull final ConfigNode rootNode,
			@NonNull final ClassLoader parameterHandlerLoader, @NonNull final SharedResources resources)
			throws ConfigException, RaveException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		this.name = name;
		this.imageFormat = rootNode.getValue("imageFormat", "png");
		// An unsupported format fails construction before any worker is made.
		if (!ImageEncoderFactory.isSupportedFormat(this.imageFormat)) {
			throw new ConfigParseException(rootNode, "Unsupported image format: " + this.imageFormat);
		}
		this.logAccess = rootNode.getValue("logAccess", false);
		this.coordFactor = rootNode.getValue("coordFactor", 1.0);
		final int instances = rootNode.getValue("nInstances", 1);
		// At least one worker is required; the snapshot below reads worker 0.
		if (instances <= 0) {
			throw new ConfigParseException(rootNode, "nInstances must be larger than 0");
		}

		final ConfigNode mapNode = rootNode.getSubNode("GeoMap");
		if (mapNode == null) {
			throw new ConfigParseException(rootNode, "Missing GeoMap.");
		}
		// The builder is made once; each worker calls create to get its own handlers.
		final ParameterHandlerList.ParameterHandlerListBuilder handlerBuilder =
				new ParameterHandlerList.ParameterHandlerListBuilder(rootNode.getSubNodes("ParameterHandler"), parameterHandlerLoader);

		// Every worker has its own map, made from the same element, and its own handlers.
		final MapWorker[] mapWorkers = new MapWorker[instances];
		for (int i = 0; i < instances; i++) {
			// Each worker gets its own map and settings, so workers share no map state.
			final MapRenderer renderer = new MapRenderer(ServerUtil.createGeoMap(mapNode, new MapSettings(), new GeoDatasetResolver(), resources));
			// Workers are named by producer and index, e.g. "MapProducer-roads-0".
			mapWorkers[i] = new MapWorker("MapProducer-" + name + "-" + i, renderer, handlerBuilder.create(renderer.map));
		}
		this.snapshot = new MapSnapshot(mapWorkers[0].getMap());
		this.workers = new MapWorkerPool(name, mapWorkers);
		if (logger.isDebugEnabled()) {
			logger.debug("Started " + instances + " workers " + name);
		}
	}

	/** Stops the map workers. */
	public final void stop() {
		// Failures are logged and swallowed, so replacing or removing a producer always continues.
		try {
			workers.shutdown();
		} catch (Exception e) {
			logger.error("Failed to stop map workers.", e);
		}
	}
}
