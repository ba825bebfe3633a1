package prirotor.server.impl;

import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * Provides methods and paths for accessing tiles of a map.
 */
public class TileService {
	private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.tiling.TileService");

	@NonNull
	public final NormalServerModule map;

	/**
	 * Controls the access to tiles.
	 */
	@NonNull
	public final BaseAccessController accessController;

	/**
	 * Manages the tiles' cache. May be <b>null</b> until it is set up.
	 */
	@Nullable
	public TileCacherRegistry tileCacher;

	/**
	 * Manages the tile producers. May be <b>null</b> until it is set up.
	 */
	@Nullable
	public TileProducerRegistry tileProducers;

	/**
	 * Path to folder where cache should be stored.
	 */
	public String cachePath;

	@NonNull
	public final SharedResources sharedResources;

	public TileService(final @NonNull NormalServerModule map, final @NonNull SharedResources sharedResources) {
		this.map = map;

		// A null or empty cachePath is left as is; only a non-empty value is turned into an
		// absolute path.
		this.cachePath = map.config.getValue("cachePath", (String) null);
		if (StringUtils.isNotEmpty(this.cachePath)) {
			this.cachePath = map.config.absolutePath(this.cachePath);
			if (logger.isDebugEnabled()) {
				logger.debug("Storing cached tiles in: " + this.cachePath);
			}
		}

		this.accessController = new BaseAccessController();

		this.sharedResources = sharedResources;
	}

	/**
	 * Sets up the tile producers and tile cachers of the module config and of the module's
	 * services, and registers the servlets that serve their tiles.
	 *
	 * @param producerType the service type of tile producers
	 * @param producerServices the enabled tile producer services, or <b>null</b>
	 * @param cacherType the service type of tile cachers
	 * @param cacherServices the enabled tile cacher services, or <b>null</b>
	 * @param aliases the aliases of the tile cachers
	 * @param config the module config, with <code>TileProducer</code> and <code>TileCacher</code>
	 *        nodes
	 */
	public final void run(final @NonNull WebAppRouter webApplication, final @NonNull String tilingPath, final boolean isDebugEnabled,
			final @NonNull String producerType, final @Nullable List<ServiceConfig> producerServices,
			final @NonNull String cacherType, final @Nullable List<ServiceConfig> cacherServices,
			final @NonNull ConfigStore<AliasMap> aliases, final @NonNull ConfigNode config,
			final @NonNull SharedResources resources) throws ConfigException, ServletException {
		this.tileProducers = new TileProducerRegistry(config.getSubNodes("TileProducer"), producerServices, resources);
		// Cachers come second: they may use the producers.
		final TileCacherRegistry cachers = new TileCacherRegistry(aliases, this.accessController);
		cachers.addCachers(config.getSubNodes("TileCacher"), cacherServices, this, resources);
		this.tileCacher = cachers;
		if (logger.isDebugEnabled()) {
			logger.debug(this.tileProducers.producers.size() + " " + producerType + " and " + cachers.cachers.size() + " "
					+ cacherType + " services started.");
		}
		registerHandlers(webApplication, tilingPath, isDebugEnabled);
	}

	/**
	 * Registers the servlets that serve tiles.
	 */
	public final void registerHandlers(final @NonNull WebAppRouter webApplication, final @NonNull String tilingPath,
			final boolean isDebugEnabled) throws ServletException {
		// tileCacher and tileProducers must be set before registration; with assertions disabled a
		// null value only fails inside the servlets.
		assert (this.tileCacher != null);
		assert (this.tileProducers != null);

		final NamedCacherServlet getLoadingImageServlet = new NamedCacherServlet(this.tileCacher);
		// Every servlet path is tilingPath concatenated directly, so tilingPath needs its own
		// trailing separator.
		webApplication.addServlet(tilingPath + "GetLoadingImage", getLoadingImageServlet, null, null);

		final TilesInfoServlet getTilesInfoServlet = new TilesInfoServlet(this.tileCacher, this.accessController,
				this.map.server.getAccessConfig());
		webApplication.addServlet(tilingPath + "GetTilesInfo", getTilesInfoServlet, null, null);

		// The same servlet serves both paths.
		final GetTileServlet tileServlet = new GetTileServlet(this.tileCacher, this.accessController, this.map.server.getAccessConfig());
		webApplication.addServlet(tilingPath + "GetTile", tileServlet, null, null);
		webApplication.addServlet(tilingPath + "tiles/*", tileServlet, null, null);

		final TileServlet rawTileServlet = new TileServlet(this.tileProducers);
		webApplication.addServlet(tilingPath + "Tiles", rawTileServlet, null, null);

		final TileProducerXmlServlet rendererInfoServlet = new TileProducerXmlServlet(
				this.tileProducers, this.map.server.getAccessConfig());
		webApplication.addServlet(tilingPath + "TilesInfo", rendererInfoServlet, null, null);

		final TileCacherDiagnosticsServlet pages = new TileCacherDiagnosticsServlet(this.tileCacher,
				isDebugEnabled);
		webApplication.addServlet(tilingPath + "tiling/cacher/diagnostics_pages/html/*", pages, null, null);
	}

	/**
	 * Clears any open resources for rendering / serving tiles.
	 */
	public final void destroy() {
		// Either registry may still be null if setup never completed, so each is checked
		// separately.
		if (this.tileCacher != null) {
			for (final LocalTileCacher cacher: this.tileCacher.cachers.values()) {
				cacher.shutdown();
			}
		}

		if (this.tileProducers != null) {
			for (final LocalTileProducer tileProducer: this.tileProducers.producers.values()) {
				try {
					// A failure in one producer is logged and the loop continues, so the remaining
					// producers are still destroyed.
					tileProducer.shutdown();
				} catch (Exception e) {
					TileProducerRegistry.logger.error("Failed to destroy tile producer "
							+ tileProducer.config.name +  ".", e);
				}
			}
		}
	}
}
