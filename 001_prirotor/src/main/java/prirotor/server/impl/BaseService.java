/*
 * Identifies a service by three strings, module, service and name, joined with colons into an id
 * that buildId checks with ArtifactIds.isCoordinate. Instances can be built from the three parts,
 * from an already joined id string, or from a config node. getConfig writes them back through
 * createNode, which subclasses extend with their own fields. Equality, hashing and toString all
 * use the id alone, so two objects of the same class with the same id are interchangeable in maps
 * keyed by id.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public class BaseService implements ConfigProvider {
    @NonNull public final String module;
    @NonNull public final String service;
    @NonNull protected final String name;
    @NonNull public final String id;

    public BaseService(@NonNull String module, @NonNull String service, @NonNull String name) throws ConfigException {
        this.module = module;
        this.service = service;
        this.name = name;
        this.id = buildId(module, service, name);
    }

    /**
     * The id must pass isCoordinate and split on ':' into exactly three parts, or a RaveException
     * is thrown; e.g. "a:b:c" gives module "a", service "b" and name "c". buildId then checks the
     * rejoined id again.
     */
    public BaseService(@NonNull String npmId) throws RaveException, ConfigException {
        String[] parts = npmId.split(":");
        if (ArtifactIds.isCoordinate(npmId) && parts.length == 3) {
            this.module = parts[0];
            this.service = parts[1];
            this.name = parts[2];
            this.id = buildId(this.module, this.service, this.name);
        }
        else {
            throw new RaveException("Invalid service id");
        }
    }

    public BaseService(@NonNull ConfigNode node) throws ConfigParseException {
        try {
            this.module = node.getValue("module");
            this.service = node.getValue("service");
            this.name = node.getValue("name");
            this.id = buildId(this.module, this.service, this.name);
        }
        catch (Exception e) {
            // Any failure, including a missing value or a ConfigException from buildId, is
            // reported as a ConfigParseException naming this node.
            throw new ConfigParseException(node, e.getMessage());
        }
    }

    @Override
    public ConfigNode getConfig() {
        return createNode("Service").node;
    }

    protected final @NonNull ConfigBuilder createNode(@NonNull String name) {
        return ConfigBuilder.create(name)
            .set("module", this.module)
            .set("service", this.service)
            .set("name", this.name);
    }

    protected static @NonNull String buildId(@NonNull String module, @NonNull String service, @NonNull String name) throws ConfigException {
        String id = module + ":" + service + ":" + name; 
        if (!ArtifactIds.isCoordinate(id))
            throw new ConfigException("Id '" + id + "' is not valid");
        return id;
    }

    public final @NonNull String getModule() {
        return module;
    }

    public final @NonNull String getService() {
        return service;
    }

    public final @NonNull String getName() {
        return name;
    }

    @NonNull public final String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }

    /**
     * The runtime classes must match, so a subclass instance never equals a plain BaseService with
     * the same id.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseService other = (BaseService) o;

        return id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
