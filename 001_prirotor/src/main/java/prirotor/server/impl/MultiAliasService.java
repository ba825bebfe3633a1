/*
 * A named group of service ids, always with module access and service multi, whose members sit in
 * an unmodifiable map from member id to service. A group is never changed in place: without and
 * with build a replacement instance, and ServiceMap swaps that into its entries. Members read from
 * config can be plain services or other multi aliases referenced by name. getConfig writes every
 * member back as a Service element carrying its module, service and name.
 */
package prirotor.server.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

public final class MultiAliasService extends BaseService {
    private static final Logger log = Logger.getLogger("prirotor.server.accessmodule.services.MultiAlias");

    @NonNull public final Map<String,BaseService> services;

    /**
     * Returns old itself when id isn't a member or when the smaller group can't be built.
     */
    @NonNull public static MultiAliasService without(@NonNull MultiAliasService old, @NonNull String id) {
        if (old.hasMember(id)) {
            Map<String,BaseService> temp = new HashMap<>(old.services);
            temp.remove(id);
            try {
                return new MultiAliasService(old.getName(), temp);
            }
            catch (ConfigException e) {
                log.error("Could not create new MultiAlias", e);
            }
        }
        return old;
    }

    /**
     * The result's members are exactly the given set; only the name comes from old, and old is
     * returned if building fails.
     */
    @NonNull public static MultiAliasService with(@NonNull MultiAliasService old, @NonNull Set<BaseService> add) {
        Map<String,BaseService> temp = new HashMap<>();
        for (BaseService s : add)
            temp.put(s.getId(), s);

        try {
            return new MultiAliasService(old.getName(), temp);
        }
        catch (ConfigException e) {
            log.error("Could not create new MultiAlias", e);
            return old;
        }
    }

    public MultiAliasService(@NonNull ConfigNode node) throws ConfigException {
        super("access", "multi", node.getValue("name"));
        
        Map<String,BaseService> tempservices = new HashMap<String,BaseService>();
        for (ConfigNode subnode : node.getSubNodes("Service")) {
            BaseService newService = new BaseService(subnode);
            tempservices.put(newService.getId(), newService);
        }
        // A nested MultiAlias element is stored as a reference whose id is access:multi:<name>.
        for (ConfigNode subnode : node.getSubNodes("MultiAlias")) {
            BaseService newService = new BaseService("access", "multi", subnode.getValue("name"));
            tempservices.put(newService.getId(), newService);
        }
        services = Collections.unmodifiableMap(tempservices);
    }

    /**
     * The map is wrapped, not copied, so the caller must not change it afterwards.
     */
    public MultiAliasService(@NonNull String name, @NonNull Map<String,BaseService> newservices) throws ConfigException {
        super("access", "multi", name);
        services = Collections.unmodifiableMap(newservices);
    }

    public MultiAliasService(@NonNull String name) throws ConfigException {
        super("access", "multi", name);
        services = Collections.emptyMap();
    }

    public final boolean hasMember(@NonNull String id) {
        return services.containsKey(id);
    }

    @Override
    public final @NonNull ConfigNode getConfig() {
        ConfigBuilder cb = ConfigBuilder.create("MultiAlias").set("name", name);
        for (BaseService serv : services.values())
            cb.addNode(serv.createNode("Service").node);
        return cb.node;
    }
}
