package prirotor.server.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Holds the tile cachers by name, and the aliases clients may use for them.
 */
public final class TileCacherRegistry implements TilesInfoServlet.CacherLookup {
	public static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.tiling.cacher.TileCachers");

	/** The cachers by name, in name order. */
	public final ConcurrentSkipListMap<String, LocalTileCacher> cachers = new ConcurrentSkipListMap<String, LocalTileCacher>();

	/** Read-only view of {@link #cachers}. */
	public final Map<String, LocalTileCacher> cachersByName = Collections.unmodifiableMap(this.cachers);

	/** Aliases of the cachers. */
	@NonNull
	public ConfigStore<AliasMap> aliases;

	/** Tells aliases from names and expired aliases; holds the alias map of {@link #aliases}. */
	@NonNull
	public BaseAccessController accessControl;

	/**
	 * A registry with aliases of its own that are not stored.
	 */
	@SuppressWarnings("unchecked")
	public TileCacherRegistry() {
		this.accessControl = new BaseAccessController();
		// The registry's aliases and the access controller share one alias map.
		this.aliases = PassthroughConfigStore.wrap(this.accessControl.aliasStore);
	}

	/**
	 * @param aliases the stored aliases
	 * @param accessControl controls the access through those aliases; its alias map is set to
	 *        theirs
	 */
	public TileCacherRegistry(@NonNull ConfigStore<AliasMap> aliases, @NonNull BaseAccessController accessControl) {
		this.aliases = aliases;
		this.accessControl = accessControl;
		// Aliases are then resolved against the stored map, the same one the registry hands out.
		this.accessControl.aliasStore = aliases.get();
	}

	/**
	 * @return the names of the given cachers, a view that follows cachers added and removed later
	 */
	@NonNull
	public static Set<String> getNames(@NonNull Map<String, LocalTileCacher> cachers) {
		return cachers.keySet();
	}

	/**
	 * @param name a cacher name, or an alias of one
	 * @return the cacher, or <b>null</b> if there is none of that name
	 */
	@Nullable
	public final LocalTileCacher getCacher(@NonNull String name) {
		// An alias wins over a cacher of the same name.
		final String aliasFor = this.accessControl.aliasStore.getAliasFor(name);
		return this.cachers.get(aliasFor != null ? aliasFor : name);
	}

	/**
	 * @return the grid of the cacher of that name or alias, or <b>null</b> if there is none
	 */
	@Override
	@Nullable
	public final TileGrid lookup(@NonNull String alias) {
		final LocalTileCacher cacher = getCacher(alias);
		return cacher == null ? null : cacher.producer.grid;
	}

	/**
	 * Builds a cacher and adds it. A name already in use gets a suffix ".0", ".1", ...
	 *
	 * @return the name the cacher is added under
	 */
	@NonNull
	public final synchronized String addCacher(@NonNull ConfigNode config, @NonNull TileService service, @NonNull String name,
			@NonNull SharedResources sharedResources) throws Exception {
		String uniqueName = name;
		// For example, with "a" and "a.0" taken, the new cacher becomes "a.1".
		for (int i = 0; this.cachers.containsKey(uniqueName); i++) {
			uniqueName = name + "." + i;
		}
		if (!uniqueName.equals(name)) {
			logger.warn("Multiple tile cachers with name " + name + ", using " + uniqueName + " instead.");
		}
		// The name check and the put both run under this object's lock against other addCacher
		// calls.
		this.cachers.put(uniqueName, new LocalTileCacher(uniqueName, config, service, sharedResources));
		return uniqueName;
	}

	/**
	 * Adds the cachers of the given config nodes and services; one that fails is logged and left
	 * out.
	 */
	final void addCachers(@NonNull ConfigNode[] nodes, @Nullable List<ServiceConfig> services, @NonNull TileService service,
			@NonNull SharedResources sharedResources) {
		for (ConfigNode node : nodes) {
			try {
				addCacher(node, service, node.getValue("name"), sharedResources);
			} catch (Exception e) {
				// The default covers a node whose failure was a missing name.
				logger.error("Initialization of tile cacher " + node.getValue("name", "<unknown>") + " failed, tile cacher not available.", e);
			}
		}
		if (services == null) {
			return;
		}
		for (ServiceConfig serviceConfig : services) {
			final XmlConfig config = serviceConfig.config;
			if (config == null) {
				serviceConfig.errorMessage = "ERROR: Config is null.";
				continue;
			}
			try {
				// Configured services replace a cacher of the same name instead of taking a
				// suffix, so they win over config-node cachers.
				replaceCacher(serviceConfig.getName(), config, service, sharedResources);
			} catch (Exception e) {
				logger.error("Initialization of tile cacher " + serviceConfig.getName() + " failed, tile cacher not available.", e);
				// The failure is kept on the service config as well as logged.
				serviceConfig.errorMessage = e.getMessage();
			}
		}
	}

	/**
	 * Removes the cacher of that name and shuts it down.
	 */
	public final void remove(@NonNull String name) {
		// The cacher leaves the map before it shuts down, so lookups stop finding it first.
		final LocalTileCacher cacher = this.cachers.remove(name);
		if (cacher != null) {
			cacher.shutdown();
		}
	}

	/**
	 * A tile cacher service was added (the cacher is built, replacing one of that name) or
	 * removed (its cacher is shut down).
	 */
	public final void onServiceUpdate(@NonNull TileService service, @NonNull SharedResources sharedResources,
			@NonNull MetaServiceRegistry.ServiceUpdate update) throws Exception {
		final ServiceConfig serviceConfig = update.service;
		final String name = serviceConfig.getName();
		if (!update.added) {
			remove(name);
			return;
		}
		final XmlConfig config = serviceConfig.config;
		if (config == null) {
			serviceConfig.errorMessage = "ERROR: Config is null.";
			return;
		}
		replaceCacher(name, config, service, sharedResources);
	}

	/**
	 * A tile producer service of the module was added: the cachers on a producer of that name are
	 * built again, so that they use the producer that now has the name.
	 */
	public final void onProducerAdded(@NonNull String producerName, @NonNull TileService service,
			@NonNull SharedResources sharedResources) throws Exception {
		for (LocalTileCacher cacher : this.cachers.values()) {
			// Only cachers that name their producer are rebuilt. Those with an inline TileProducer
			// or a producerUrl are left as they are.
			if (cacher.config.getSubNode("TileProducer") == null && !cacher.config.hasValue("producerUrl")
					&& producerName.equals(cacher.config.getValue("producer"))) {
				// The key stays the same, so the running iteration visits no new entries.
				replaceCacher(cacher.name, cacher.config, service, sharedResources);
			}
		}
	}

	/**
	 * The cacher of that name, if any, is shut down before the new one opens its repository.
	 */
	private void replaceCacher(@NonNull String name, @NonNull ConfigNode config, @NonNull TileService service,
			@NonNull SharedResources sharedResources) throws Exception {
		// Between this remove and the put, getCacher returns null. If construction throws, the
		// name is left without a cacher.
		remove(name);
		this.cachers.put(name, new LocalTileCacher(name, config, service, sharedResources));
	}

	/**
	 * Tells the views of the module, such as the alias pages, that the cachers changed.
	 */
	public final void notifyListeners(@NonNull NormalServerModule module) {
		module.notifyListeners();
	}
}
