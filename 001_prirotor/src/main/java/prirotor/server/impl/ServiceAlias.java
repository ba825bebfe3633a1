/*
 * A service that points to another name within the same module and service: aliasId joins module,
 * service and aliasFor, so alias m:s:a for b targets m:s:b. A missing description becomes an empty
 * string, which getConfig then omits and toString leaves out of the bracketed suffix. Unlike in
 * BaseService, equality and hashing also use aliasFor and description, so two aliases with one id
 * but different targets differ.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

public final class ServiceAlias extends BaseService {
	@NonNull public final String description;
	@NonNull public final String aliasFor;
	@NonNull public final String aliasId;

	public ServiceAlias(@NonNull ConfigNode node) throws ConfigException {
		this(node.getValue("module"), node.getValue("service"), node.getValue("name"), node.getValue("aliasFor"), node.getValue("description", (String)null));
	}

	public ServiceAlias(@NonNull String module, @NonNull String service, @NonNull String name, @NonNull String aliasFor, @Nullable String description) throws ConfigException {
		super(module, service, name);
		this.aliasFor = aliasFor;
		this.description = description == null ? "" : description;
		// buildId validates the target id too, so an invalid aliasFor makes construction fail with
		// a ConfigException.
		this.aliasId = buildId(this.module, this.service, this.aliasFor);
	}

	@Override
	public final @NonNull ConfigNode getConfig() {
		ConfigBuilder cb = createNode("ServiceAlias").set("aliasFor", aliasFor);

		if (description.length() > 0)
			cb.set("description", description);

		return cb.node;
	}

	@Override
    public final @NonNull String toString() {
        String s = this.getName();
        if (!description.isEmpty())
            s += " [" + description + "]";
        return s;
    }

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + aliasFor.hashCode();
		result = prime * result + id.hashCode();
		result = prime * result + description.hashCode();
		return result;
	}

	@Override
	public final boolean equals(@Nullable Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServiceAlias other = (ServiceAlias) obj;
		if (description.equals(other.description) && aliasFor.equals(other.aliasFor) && id.equals(other.id))
			return true;

		return false;
	}
}
