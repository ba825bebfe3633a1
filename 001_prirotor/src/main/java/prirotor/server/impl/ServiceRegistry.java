package prirotor.server.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/**
 * Keeps track of the services available in this application.
 */
public class ServiceRegistry {
	public final @NonNull Set<String> services;

	/**
	 * Parses a list of service ids from the given config node.
	 *
	 * @param services config node
	 * @return array of parsed services
	 * @throws ConfigException
	 */
	public static @NonNull String[] parseServices(final @NonNull ConfigNode services) throws ConfigException {
		// Every Service sub-node must yield a valid coordinate; the first malformed one aborts
		// parsing.
		final ConfigNode[] nodes = services.getSubNodes("Service");
		final String[] ret = new String[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			ret[i] = ArtifactIds.getId(nodes[i]);
			if (!ArtifactIds.isCoordinate(ret[i])) {
				throw new ConfigException("Malformed service: "+ret[i]);
			}
		}
		return ret;
	}

	public ServiceRegistry(final @NonNull String... services) {
		this.services = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(services)));
	}

	public @NonNull Set<String> getServices() {
		return services;
	}

	/**
	 * A versioned id also matches when the registry holds its version-less or shortened form.
	 */
	public boolean containsService(final @NonNull String service) {
		if (services.contains(service)) return true;
		if (ArtifactIds.isVersioned(service)) {
			if (services.contains(ArtifactIds.stripVersion(service))) return true;
			if (services.contains(ArtifactIds.shortenVersion(service))) return true;
		}
		return false;
	}
}
