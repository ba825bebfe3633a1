package prirotor.server.impl;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * A tile cacher of the server: serves the tiles of one tile producer from a tile repository and
 * has the producer create the tiles that are not stored yet. Read from a <code>TileCacher</code>
 * element:
 * <ul>
 * <li>the producer: a <code>TileProducer</code> sub node (a producer of its own), or
 * <code>producer</code>, the name of a tile producer of the module, or of one on another server
 * when <code>producerUrl</code> gives that server's tile service address (e.g.
 * http://host/prirotor/map2);</li>
 * <li><code>repository</code>: <code>file</code> (default, one file per tile) or
 * <code>derby</code> (a Derby database), both under the tile service's cache path;</li>
 * <li><code>minZoomStep</code>, <code>maxZoomStep</code>, <code>preventLocalCaching</code>,
 * <code>defaultImage</code> (served outside the include areas), <code>loadingImage</code>;</li>
 * <li><code>IncludeRectangle</code> sub nodes (name, minX, minY, maxX, maxY): tiles outside all of
 * them are never created;</li>
 * <li>an <code>XYZApi</code> sub node for tiles/&lt;name&gt;/&lt;z&gt;/&lt;x&gt;/&lt;y&gt;;</li>
 * <li>a <code>BackgroundWorker</code> sub node that creates the tiles of the include areas.</li>
 * </ul>
 */
public final class LocalTileCacher {
	private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.tiling.cacher.TileCacher");

	@NonNull
	public final String name;

	/** Settings of the producer the tiles come from. */
	@NonNull
	public final ProducerConfig producer;

	@NonNull
	public final TileCreator tileStore;

	/** The areas tiles are created for; <b>null</b> when tiles are created everywhere. */
	@Nullable
	public final IncludeRectangle[] includeAreas;

	@NonNull
	public final ResponseHandler defaultImage;

	@NonNull
	public final ResponseHandler loadingImage;

	public final boolean preventLocalCaching;

	public final int minZoomStep;

	public final int maxZoomStep;

	@Nullable
	public final XyzApiConfig xyzApi;

	/** Creates the tiles of the include areas in the background; <b>null</b> when not configured. */
	@Nullable
	public final TileWorkerPool workerPool;

	/** A producer built for this cacher alone, shut down with it. */
	@Nullable
	private final LocalTileProducer ownProducer;

	@NonNull
	private final TileRepository repository;

	/** The TileCacher element the cacher was built from. */
	@NonNull
	final ConfigNode config;

	/**
	 * The producer is chosen in this order: a TileProducer sub node, then producerUrl, then a
	 * named producer of the module. Only a producer from the sub node belongs to this cacher.
	 */
	public LocalTileCacher(@NonNull String name, @NonNull ConfigNode config, @NonNull TileService service,
			@NonNull SharedResources sharedResources) throws Exception {
		this.name = name;
		this.config = config;

		final TileProducer tileProducer;
		final ConfigNode producerNode = config.getSubNode("TileProducer");
		final String producerUrl = config.getValue("producerUrl", (String) null);
		if (producerNode != null) {
			// The own producer takes the cacher's name unless its node sets a name.
			this.ownProducer = new LocalTileProducer(producerNode.getValue("name", name), producerNode, sharedResources);
			tileProducer = this.ownProducer;
		} else if (producerUrl != null) {
			this.ownProducer = null;
			tileProducer = new RemoteTileProducer(config.getValue("producer"), producerUrl);
		} else {
			this.ownProducer = null;
			final String producerName = config.getValue("producer");
			// A service with no producer registry is treated like a missing name.
			tileProducer = service.tileProducers == null ? null : service.tileProducers.getProducer(producerName);
			if (tileProducer == null) {
				throw new ConfigException("Tile cacher " + name + ": no tile producer named " + producerName + ".");
			}
		}
		this.producer = tileProducer.getConfig();

		// Everything after the producer exists runs in this try, so a failed configuration still
		// shuts down the producer built for this cacher.
		try {
			// There is one tile width per zoom step. For example, 20 widths give zoom steps 0 to
			// 19.
			final int zoomSteps = this.producer.grid.tileWidthGeo.length;
			this.minZoomStep = config.getValue("minZoomStep", 0);
			// By default the cacher goes up to the producer's last zoom step. Only the upper bound
			// is checked against the producer.
			this.maxZoomStep = config.getValue("maxZoomStep", zoomSteps - 1);
			if (this.maxZoomStep >= zoomSteps) {
				throw new ConfigException("Tile cacher " + name + ": maxZoomStep " + this.maxZoomStep + " is not a zoom step of producer " + this.producer.name + ".");
			}

			// The cache path is held as an address (file://...).
			final File cacheDir = StringUtils.isNotEmpty(service.cachePath) ? ServerUtil.urlToFile(Url.parse(service.cachePath)) : new File(service.map.dataDir, "cache");
			final String repositoryType = config.getValue("repository", "file");
			if ("derby".equalsIgnoreCase(repositoryType)) {
				this.repository = new DerbyBasedTileRepository(cacheDir, name, zoomSteps);
			} else if ("file".equalsIgnoreCase(repositoryType)) {
				// The file repository names its files with an extension taken from the producer's
				// image format.
				this.repository = new FileTileCache(cacheDir, name, fileExtension(this.producer.imageFormat));
			} else {
				throw new ConfigException("Tile cacher " + name + ": unknown repository " + repositoryType + ".");
			}
			this.tileStore = new TileCreator(tileProducer, this.repository);

			this.defaultImage = ServerUtils.resolveImage(config, "defaultImage");
			this.loadingImage = ServerUtils.resolveImage(config, "loadingImage");
			this.preventLocalCaching = config.getValue("preventLocalCaching", false);

			final ConfigNode[] rectNodes = config.getSubNodes("IncludeRectangle");
			if (rectNodes.length == 0) {
				this.includeAreas = null;
			} else {
				this.includeAreas = new IncludeRectangle[rectNodes.length];
				for (int i = 0; i < rectNodes.length; i++) {
					this.includeAreas[i] = new IncludeRectangle(rectNodes[i]);
				}
			}

			final ConfigNode xyzNode = config.getSubNode("XYZApi");
			this.xyzApi = xyzNode == null ? null : new XyzApiConfig(xyzNode);

			final ConfigNode workerNode = config.getSubNode("BackgroundWorker");
			if (workerNode == null) {
				this.workerPool = null;
			} else {
				// The background worker creates the tiles of the include areas, so it cannot run
				// without any.
				if (this.includeAreas == null) {
					throw new ConfigException("Tile cacher " + name + ": a background worker needs include rectangles.");
				}
				this.workerPool = new TileWorkerPool(this, workerNode);
			}
		} catch (Exception e) {
			if (this.ownProducer != null) {
				this.ownProducer.shutdown();
			}
			throw e;
		}
		logger.info("Started tile cacher " + name + " on producer " + this.producer.name + ".");
	}

	/**
	 * The file name extension of tiles in the given image format.
	 */
	@NonNull
	private static String fileExtension(@NonNull String imageFormat) {
		// Examples: "PNG8" gives "png" and "jpg" gives "jpg". Any other format, such as "jpeg", is
		// used lower-cased as it stands.
		final String format = imageFormat.toLowerCase();
		if (format.startsWith("png")) {
			return "png";
		}
		if (format.startsWith("jpg")) {
			return "jpg";
		}
		return format;
	}

	/**
	 * @return <b>true</b> if the given geographic rectangle overlaps one of the include areas, or
	 *         if there are none.
	 */
	public final boolean isInArea(double minX, double minY, double maxX, double maxY) {
		final IncludeRectangle[] areas = this.includeAreas;
		if (areas == null) {
			return true;
		}
		for (IncludeRectangle area : areas) {
			if (area.intersects(minX, minY, maxX, maxY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops the background worker, closes the repository and stops a producer of this cacher's
	 * own.
	 */
	public final void shutdown() {
		// The worker stops first, before the repository and producer it may still be using are
		// closed.
		if (this.workerPool != null) {
			this.workerPool.shutdown();
		}
		this.repository.close();
		if (this.ownProducer != null) {
			this.ownProducer.shutdown();
		}
	}

	/**
	 * A geographic rectangle tiles are created in.
	 */
	public static final class IncludeRectangle {
		/** Shown in the background worker's status; the bounds unless named. */
		@NonNull
		public final String name;
		public final double minX;
		public final double minY;
		public final double maxX;
		public final double maxY;

		IncludeRectangle(@NonNull ConfigNode config) throws ConfigException {
			this.minX = Double.parseDouble(config.getValue("minX"));
			this.minY = Double.parseDouble(config.getValue("minY"));
			this.maxX = Double.parseDouble(config.getValue("maxX"));
			this.maxY = Double.parseDouble(config.getValue("maxY"));
			// For example, minX 1, minY 2, maxX 3, maxY 4 gives the default name "1.0, 2.0 - 3.0,
			// 4.0".
			this.name = config.getValue("name", this.minX + ", " + this.minY + " - " + this.maxX + ", " + this.maxY);
		}

		/**
		 * Rectangles that only share an edge do not intersect.
		 */
		public final boolean intersects(double minX, double minY, double maxX, double maxY) {
			// For example, an area from x 0 to 10 and a rectangle from x 10 to 20 do not
			// intersect.
			return minX < this.maxX && maxX > this.minX && minY < this.maxY && maxY > this.minY;
		}
	}

	/**
	 * How the z/x/y of tiles/&lt;name&gt;/&lt;z&gt;/&lt;x&gt;/&lt;y&gt; map onto the tile grid: zoom
	 * step offsetZ + z (offsetZ - z when reversed), and x and y counted from the API's origin
	 * instead of the grid's (y downwards when reversed).
	 */
	public static final class XyzApiConfig {
		public final int offsetZ;
		public final boolean reverseZ;
		public final boolean reverseZaxis;
		@Nullable
		public final Double originX;
		@Nullable
		public final Double originY;
		public final boolean reverseY;
		public final boolean reverseYaxis;

		XyzApiConfig(@NonNull ConfigNode config) throws ConfigException {
			this.offsetZ = config.getValue("offsetZ", 0);
			this.reverseZ = config.getValue("reverseZ", false);
			this.reverseZaxis = config.getValue("reverseZaxis", false);
			// The value is null when the attribute is absent; it is only read when present.
			this.originX = config.hasValue("originX") ? Double.valueOf(config.getValue("originX")) : null;
			this.originY = config.hasValue("originY") ? Double.valueOf(config.getValue("originY")) : null;
			this.reverseY = config.getValue("reverseY", false);
			this.reverseYaxis = config.getValue("reverseYaxis", false);
		}
	}
}
