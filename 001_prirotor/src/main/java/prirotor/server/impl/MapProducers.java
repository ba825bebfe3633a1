package prirotor.server.impl;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.server.impl.MetaServiceRegistry.ServiceUpdate;
import prirotor.server.mapmodule.MapModule2;

/**
 * The map producers of the module by name, with their alias store. Producers come from
 * <code>&lt;MapProducer configuration="file.xml"/&gt;</code> elements of the module
 * configuration, each file having a MapProducer root with a name, and from the map services of
 * the server.
 */
public final class MapProducers {
	private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.mapproducer.MapProducers");

	/**
	 * Entries change through onServiceUpdate while pages read them, hence the concurrent map.
	 */
	public final ConcurrentHashMap<String, MapProducerInfo> producersByName = new ConcurrentHashMap<>();
	@NonNull public final ConfigStore<AliasMap> aliases;

	public MapProducers(final ConfigNode[] rootNodes, @Nullable final List<ServiceConfig> serviceConfigs,
			@NonNull final ClassLoader parameterHandlerLoader, @NonNull final ConfigStore<AliasMap> aliases,
			@NonNull final SharedResources resources) throws ConfigException {
		this.aliases = aliases;
		for (final ConfigNode node : rootNodes) {
			final String configPath;
			try {
				// A bad configuration path aborts the whole constructor, unlike failures while
				// loading a producer, which only skip it.
				configPath = node.getAbsolutePathValue("configuration");
			} catch (final Exception e) {
				throw new ConfigParseException(node, e.getMessage());
			}
			try {
				// The file's root element must be MapProducer.
				final XmlConfig config = new XmlConfig(configPath, "MapProducer");
				final String name = config.getValue("name");
				// Among configuration files the first name wins, but a service with that name
				// later replaces it.
				if (producersByName.containsKey(name)) {
					logger.error("Multiple map producers with name " + name + ", only the first one is used.");
					continue;
				}
				producersByName.put(name, new MapProducerInfo(name, config, parameterHandlerLoader, resources));
			} catch (final Exception e) {
				// A failing producer is skipped and the rest still load.
				logger.error("Initialization of map producer configuration " + configPath + " failed.", e);
			}
		}
		// Services load after files, so a service producer replaces and stops a file producer of
		// the same name.
		if (serviceConfigs != null) {
			for (final ServiceConfig serviceConfig : serviceConfigs) {
				try {
					addService(serviceConfig, parameterHandlerLoader, resources);
				} catch (final Exception e) {
					logger.error("Initialization of map producer service " + serviceConfig.getName() + " failed.", e);
					// The message is kept on the service config, so the failure can be shown
					// later.
					serviceConfig.errorMessage = e.getMessage();
				}
			}
		}
	}

	/** Makes the producer of a service; one of the same name is replaced and stopped. */
	private void addService(@NonNull final ServiceConfig serviceConfig, @NonNull final ClassLoader loader,
			@NonNull final SharedResources resources) throws Exception {
		final XmlConfig config = serviceConfig.config;
		if (config == null) {
			// A missing config is reported only through errorMessage; no exception is thrown.
			serviceConfig.errorMessage = "ERROR: Config is null.";
			return;
		}
		final String name = serviceConfig.getName();
		// The new producer is visible before the old one stops, so a lookup never finds the name
		// missing.
		final MapProducerInfo old = producersByName.put(name, new MapProducerInfo(name, config, loader, resources));
		if (old != null) {
			old.stop();
		}
	}

	/** The producer of that name, or null. */
	@Nullable
	public final MapProducerInfo getProducer(@Nullable final String name) {
		// ConcurrentHashMap rejects a null key, hence the check.
		return name == null ? null : producersByName.get(name);
	}

	/** The producer name an alias stands for, or null. */
	@Nullable
	public final String resolveAlias(@NonNull final String alias) {
		return aliases.get().getAliasFor(alias);
	}

	/** A map service of the server was added or changed, or removed; a removed one is stopped. */
	public final void onServiceUpdate(@NonNull final MapModule2 module, @NonNull final ClassLoader loader,
			@NonNull final SharedResources resources, @NonNull final ServiceUpdate update) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug(module.getDescription() + ": map service " + update.service.getName() + (update.added ? " added" : " removed"));
		}
		if (update.added) {
			addService(update.service, loader, resources);
		} else {
			// Removing a name that is not present does nothing.
			final MapProducerInfo old = producersByName.remove(update.service.getName());
			if (old != null) {
				old.stop();
			}
		}
	}
}
