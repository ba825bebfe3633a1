/*
 * Turns parameter handler config nodes into live handler instances for a map in two stages. The
 * builder reads each node into a ParameterHandlerInfo once, resolving its class with the given
 * class loader. Each call to create then makes a new instance of every handler class, in config
 * order, and initializes it for the given map with its arguments. The resulting list is immutable,
 * and empty gives a list with no handlers.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.map.GeoMap;
import prirotor.misc.ConfigNode;
import prirotor.server.mapmodule.ParameterHandler;

/**
 * Holds a list of parameter handlers.
 */
public final class ParameterHandlerList {
	private static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.mapproducer.ParameterHandlers");

	public static final class ParameterHandlerListBuilder {
		@NonNull
		private final ImmutableList<ParameterHandlerInfo> configs;

		/**
		 * Errors from reading a node or loading its class are thrown here, so bad config fails
		 * before any map is set up.
		 */
		public ParameterHandlerListBuilder(@NonNull final ConfigNode[] handlerNodes, @NonNull final ClassLoader classLoader)
				throws ConfigException, ClassNotFoundException {
			if (logger.isDebugEnabled()) {
				logger.debug("Creating " + handlerNodes.length + " parameter handler(s).");
			}

			this.configs = buildConfigs(handlerNodes, classLoader);
		}

		@NonNull
		private static ImmutableList<ParameterHandlerInfo> buildConfigs(final @NonNull ConfigNode[] parameterHandlerNodes,
				final @NonNull ClassLoader classLoader) throws ConfigException, ClassNotFoundException {
			final ImmutableList.Builder<ParameterHandlerInfo> builder = ImmutableList.builder();
			for (final ConfigNode node : parameterHandlerNodes) {
				builder.add(new ParameterHandlerInfo(node, classLoader));
			}
			return builder.build();
		}

		@NonNull
		public final ParameterHandlerList create(@NonNull final GeoMap map) throws InstantiationException, IllegalAccessException  {
			// Each call makes new handler instances, so one builder can serve several maps.
			return new ParameterHandlerList(map, this.configs);
		}
	}

	@NonNull
	public final List<ParameterHandler> handlers;

	// Creates a new list with no parameter handlers.
	private ParameterHandlerList() {
		this.handlers = ImmutableList.<ParameterHandler>of();
	}

	/*
	 * Creates a new list containing parameter handlers described by the specified definitions.
	 */
	private ParameterHandlerList(final @NonNull GeoMap map, final @NonNull List<ParameterHandlerInfo> definitions)
			throws InstantiationException, IllegalAccessException {

		final ImmutableList.Builder<ParameterHandler> builder = ImmutableList.builder();
		for (final ParameterHandlerInfo config : definitions) {
			if (ParameterHandlerInfo.logger.isDebugEnabled()) {
				ParameterHandlerInfo.logger.debug("Creating parameter handler instance for " + config.handlerClass);
			}
			final ParameterHandler instance;
			// Needs an accessible no-argument constructor; a failure aborts the whole list.
			instance = config.handlerClass.newInstance();
			if (ParameterHandlerInfo.logger.isDebugEnabled()) {
				ParameterHandlerInfo.logger.debug("Initializing parameter handler for " + config.handlerClass);
			}
			// A handler is added only after initMap has returned without an exception.
			instance.initMap(map, config.arguments);
			builder.add(instance);
		}
		this.handlers = builder.build();
	}

	@NonNull
	public static ParameterHandlerList empty() {
		return new ParameterHandlerList();
	}
}
