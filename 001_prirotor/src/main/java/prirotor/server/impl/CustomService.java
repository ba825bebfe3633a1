/*
 * A service read from a config node with an optional description; getConfig adds the description
 * to the CustomService element only when one was present.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

public final class CustomService extends BaseService {
	@Nullable private final String description;

	CustomService(@NonNull ConfigNode node) throws ConfigParseException {
		super(node);
		this.description = node.getValue("description", (String)null);
	}

	@Override
	public final @NonNull ConfigNode getConfig() {
		return createNode("CustomService").setIfNotNull("description", description).node;
	}
}
