/*
 * Keeps every configured service keyed by id, plus the set of ids that are exempt from needing a
 * key. Loading runs parseNodes to turn config elements into services and setEntries to store them,
 * while writeConfig turns both stores back into elements. addService, updateService and the
 * removal methods change entries, record the change in the optional change log through logChange,
 * and call notifyListeners; insertService does the same without notifying. resolveAlias, covers
 * and expandToServiceIds first map short ids to the most specific stored id, then follow aliases
 * and multi alias members.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

@NonNullByDefault
public final class ServiceMap extends ConfigurableMap<BaseService> {
    private static final Logger log = Logger.getLogger("prirotor.server.accessmodule.ServiceMap");

    // ids of services that don't require a key
    private final Set<String> keyExemptIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    // a ServiceKeyReq entry; only read, never written back as a service
    static final class KeyRequiredService extends BaseService {
        final boolean requiresKey;

        KeyRequiredService(@NonNull ConfigNode node) throws ConfigException {
            super(node.getValue("module"), node.getValue("service"), node.getValue("name"));
            // Defaults to true when the element has no requiresKey value; only entries set to
            // false reach keyExemptIds.
            this.requiresKey = node.getValue("requiresKey", true);
        }

        @Override
        public final @Nullable ConfigNode getConfig() {
            return null;
        }
    }

    public ServiceMap() {
        this(null);
    }

    public ServiceMap(@Nullable RollingLogger logger) {
        super(logger, "Services");
    }

    /**
     * Writes one change-log line whose fields depend on the kind of service: aliases add their
     * target, and multi aliases list every member id after "multi" and their own id.
     * NullConfigService changes are not logged at all, and nothing is written without a change
     * log.
     */
    private void logChange(@NonNull String action, @NonNull BaseService service) {
        if (this.changeLog == null)
            return;

        if (service instanceof ServiceAlias) {
            ServiceAlias alias = (ServiceAlias) service;
            this.changeLog.logEntries(action, "alias", alias.getId(), alias.aliasFor);
        }
        else if (service instanceof MultiAliasService) {
            MultiAliasService multi = (MultiAliasService) service;
            List<String> list = new ArrayList<>(Arrays.asList("multi", service.getId()));
            list.addAll(multi.services.keySet());
            this.changeLog.logEntries(action, list.toArray(new String[list.size()]));
        }
        else if (!(service instanceof NullConfigService)) {
            this.changeLog.logEntries(action, "service", service.getId());
        }
    }

    /**
     * Collects the four element kinds in a fixed order: ServiceKeyReq, MultiAlias, CustomService,
     * then ServiceAlias. Because setEntries lets a later entry replace an earlier one with the
     * same id, an alias wins over a custom service or multi alias of that id. The first element
     * that fails stops parsing with a ConfigParseException naming it.
     */
    @Override
    protected final @NonNull List<BaseService> parseNodes(@NonNull ConfigNode subnode) throws ConfigException {
        List<BaseService> list = new ArrayList<>();

        for (ConfigNode node : collectNodes(subnode, "ServiceKeyReq"))
            try {
                list.add(new KeyRequiredService(node));
            }
            catch (Exception e) {
                throw new ConfigParseException(node, e.getMessage());
            }

        for (ConfigNode node : collectNodes(subnode, "MultiAlias"))
            try {
                list.add(new MultiAliasService(node));
            }
            catch (Exception e) {
                throw new ConfigParseException(node, e.getMessage());
            }

        for (ConfigNode node : collectNodes(subnode, "CustomService"))
            try {
                list.add(new CustomService(node));
            }
            catch (Exception e) {
                throw new ConfigParseException(node, e.getMessage());
            }

        for (ConfigNode node : collectNodes(subnode, "ServiceAlias"))
            try {
                list.add(new ServiceAlias(node));
            }
            catch (Exception e) {
                throw new ConfigParseException(node, e.getMessage());
            }
        return list;
    }

    @Override
    protected final void setEntries(@NonNull List<BaseService> list) {
        for (BaseService e : list) {

            // Key requirement entries never enter entries. One with requiresKey true changes
            // nothing, since every id not in keyExemptIds already requires a key.
            if (e instanceof KeyRequiredService) {
                KeyRequiredService ks = (KeyRequiredService) e;
                if (!ks.requiresKey)
                    this.keyExemptIds.add(ks.getId());
            }
            else if (this.entries.putIfAbsent(e.getId(), e) != null) {
                log.warn("Service '" + e.getId() + "' already exists, overwriting.");
                this.entries.put(e.getId(), e);
            }
        }
    }

    @Override
    protected final void writeConfig(@NonNull ConfigBuilder cb) {
        for (String id : keyExemptIds) {
            ConfigBuilder cbks = ConfigBuilder.create("ServiceKeyReq");
            // Parts beyond the third are dropped; an id with fewer than three parts is skipped
            // with a warning.
            String[] parts = id.split(":");
            if (parts.length >= 3) {
                cbks.set("module", parts[0]);
                cbks.set("service", parts[1]);
                cbks.set("name", parts[2]);
                cbks.set("requiresKey", "false");
                cb.addNode(cbks.node);
            }
            else {
                log.warn("Invalid service id '" + id + "', not serializing.");
            }
        }

        for (BaseService se : entries.values()) {
            // Services whose getConfig returns null, such as NullConfigService, are left out of
            // the output.
            ConfigNode node = se.getConfig();
            if (node != null)
                cb.addNode(node);
        }
    }

    /**
     * Returns a fresh set of the ids that need no key, including exempt ids that have no stored
     * service.
     */
    public final @NonNull Set<String> listServiceIds() {
        Set<String> serviceSet = new HashSet<>(keyExemptIds);
        for (BaseService se : entries.values()) {
            if (!this.requiresKey(se.getId()))
                serviceSet.add(se.getId());
        }
        return serviceSet;
    }

    /**
     * Logs and notifies even when service was not a member; in that case the same instance is put
     * back.
     */
    public final void removeFromMultiAlias(@NonNull MultiAliasService multi, @NonNull BaseService service) {
        // creates a new multialias without the service and replaces the old version
        this.entries.put(multi.getId(), MultiAliasService.without(multi, service.getId()));
        this.logChange("Changed", multi);
        notifyListeners();
    }

    /** 
     * @param service - the new service
     * @throws ValidationException -  Throws this if a service with the same Id is already in the map
     */
    public final void addService(@NonNull BaseService service) throws ValidationException, ServiceLoopException {
        this.insertService(service);
        notifyListeners();
    }

    /**
     * The loop check runs before the insert, so a rejected service leaves entries untouched. No
     * listeners are notified here, so callers must call notifyListeners themselves when needed.
     */
    public final void insertService(@NonNull BaseService service) throws ServiceLoopException, ValidationException {
        String id = service.getId();
        this.checkLoop(service, id, new ArrayList<>());
        if (this.entries.putIfAbsent(id, service) != null)
            throw new ValidationException("Service id '" + id + "' is already being used.");
        this.logChange("Added", service);
    }

    /**
     * Walks depth-first from serviceId, recording the ids on the current path in list; meeting one
     * again throws. A short id is first followed to its most specific stored entry. Otherwise an
     * alias continues to its aliasId and a multi alias to each member, and each member gets its
     * own copy of the path so that two members sharing a target aren't taken for a loop. A null
     * service, meaning no stored entry, ends that branch. E.g. storing alias m:s:a for b while
     * m:s:b aliases a gives the path m:s:a, m:s:b, then m:s:a again, and throws.
     */
    private void checkLoop(@NonNull BaseService service, @NonNull String serviceId, @NonNull List<String> list) throws ServiceLoopException {
        if (list.contains(serviceId))
            throw new ServiceLoopException("Service caused a loop.");
        list.add(serviceId);

        String best = findMostSpecificId(serviceId);
        if (!best.equals(serviceId))
            this.checkLoop(this.entries.get(best), best, list);
        else {
            if (service instanceof ServiceAlias) {
                ServiceAlias alias = (ServiceAlias) service;
                this.checkLoop(this.entries.get(alias.aliasId), alias.aliasId, list);
            }
            else if (service instanceof MultiAliasService) {
                MultiAliasService multi = (MultiAliasService) service;
                for (BaseService alias : multi.services.values())
                    this.checkLoop(this.entries.get(alias.getId()), alias.getId(), new ArrayList<>(list));
            }
        }
    }

    /**
     * @throws ServiceLoopException if the service would form a loop
     */
    public final void updateService(@NonNull BaseService service) throws ServiceLoopException {
        // Unlike insertService, an existing entry with the same id is replaced rather than
        // rejected; the loop check runs against the new version.
        this.checkLoop(service, service.getId(), new ArrayList<>());
        this.entries.put(service.getId(), service);
        this.logChange("Changed", service);
        notifyListeners();
    }

    /**
     * removes the service mapped from the given serviceId
     * @param serviceId - the servicemapped by this id will be removed
     */
    public final void removeService(@NonNull String serviceId) {
        this.removeServiceWithSave(serviceId, true);
    }

    /**
     * Removing a regular service also drops it from each multi alias that lists it, replacing
     * those groups with copies. doSave false only skips notifyListeners; the change log is still
     * written. An unknown id does nothing.
     */
    public final void removeServiceWithSave(@NonNull String serviceId, boolean doSave) {
        BaseService remove = this.entries.remove(serviceId);
        if (remove != null) {
            if (!(remove instanceof NullConfigService)) {
                for (BaseService baseService : entries.values()) {
                    if (baseService instanceof MultiAliasService) {
                        MultiAliasService multiAlias = (MultiAliasService) baseService;
                        if (multiAlias.hasMember(serviceId)) {
                            BaseService replace = MultiAliasService.without(multiAlias, serviceId);
                            this.entries.put(replace.getId(), replace);
                            this.logChange("Changed", replace);
                        }
                    }
                }
                this.logChange("Removed", remove);
            }
            if (doSave)
                notifyListeners();
        }
    }

    /**
     * Follows alias targets, each first mapped by findMostSpecificId, until the stored entry is
     * not an alias or is missing, and returns that id. E.g. m:s:a aliasing b, with m:s:b a plain
     * service, gives m:s:b.
     */
    public final @NonNull String resolveAlias(@NonNull String serviceId) {
        while (true) {
            String mostSpecificId = ServiceMap.this.findMostSpecificId(serviceId);
            BaseService baseService = entries.get(mostSpecificId);
            if (baseService instanceof ServiceAlias) {
                ServiceAlias se = (ServiceAlias) baseService;
                serviceId = se.aliasId;
                continue;
            }
            return mostSpecificId;
        }
    }

    /**
     * Ids for which ArtifactIds.hasThreeParts holds come back unchanged. Otherwise every stored
     * key that starts with the id plus "." and is versioned is a candidate, and the one
     * VERSION_COMPARATOR orders first is chosen. A versioned input is replaced only by a candidate
     * that orders before it, and with no candidate the input is returned as is.
     */
    private @NonNull String findMostSpecificId(@NonNull String serviceId) {
        if (ArtifactIds.hasThreeParts(serviceId))
            return serviceId;

        boolean containsVersion = ArtifactIds.isVersioned(serviceId);
        String best = serviceId;
        String key;
        serviceId += ".";

        for (Iterator<String> i = entries.keySet().iterator(); i.hasNext();) {
            key = i.next();
            if (key.startsWith(serviceId) && ArtifactIds.isVersioned(key)) {
                if (containsVersion) {
                    if (ArtifactIds.VERSION_COMPARATOR.compare(key, best) < 0)
                        best = key;
                }
                else {
                    best = key;
                    containsVersion = true;
                }
            }
        }

        return best;
    }

    /**
     * True when covered is covering itself, a versioned id starting with covering plus ".", or
     * covering's most specific id. Otherwise an alias restarts the check with its resolved target,
     * and a multi alias covers whatever any of its members covers; other services cover nothing
     * more.
     */
    public final boolean covers(@NonNull String covering, @NonNull String covered) {
        while (true) {
            if (covering.equals(covered))
                return true;

            if (ArtifactIds.isVersioned(covered) && covered.startsWith(covering + "."))
                return true;

            String temp = findMostSpecificId(covering);
            BaseService service = this.entries.get(temp);

            if (covered.equals(temp))
                return true;

            if (service instanceof ServiceAlias) {
                // continue with the id the alias resolves to
                covering = this.resolveAlias(service.getId());
                continue;
            }

            if (service instanceof MultiAliasService) {
                MultiAliasService multiAlias = (MultiAliasService) service;
                for (String id : multiAlias.services.keySet())
                    // recur with the id from the MultiAlias
                    if (this.covers(id, covered))
                        return true;
            }
            return false;
        }
    }

    /**
     * Looks serviceId up exactly, without findMostSpecificId. An alias expands to whatever its
     * resolved target expands to, and a multi alias to the union over its members. Anything else,
     * stored or not, expands to its most specific id.
     */
    public final @NonNull HashSet<String> expandToServiceIds(@NonNull String serviceId) {
        HashSet<String> temp = new HashSet<>();

        BaseService se = this.entries.get(serviceId);
        if (se instanceof ServiceAlias) {
            String realId = this.resolveAlias(se.getId());
            temp.addAll(this.expandToServiceIds(realId));
        }
        else if (se instanceof MultiAliasService) {
            MultiAliasService multi = (MultiAliasService) se;
            for (String id : multi.services.keySet())
                temp.addAll(this.expandToServiceIds(id));
        }
        else {
            temp.add(this.findMostSpecificId(serviceId));
        }
        return temp;
    }

    /**
     * Empties the exempt ids and drops every entry except NullConfigService ones, which stay in
     * place.
     */
    @Override
    protected final void clearEntries() {
        this.keyExemptIds.clear();
        for (Map.Entry<String, BaseService> entry : this.entries.entrySet())
            if (!(entry.getValue() instanceof NullConfigService))
                this.entries.remove(entry.getKey());
    }

    /**
     * Any id not marked exempt, including one that was never stored, requires a key.
     */
    public final boolean requiresKey(@NonNull String serviceId) {
        if (!this.keyExemptIds.contains(serviceId))
            return true;
        return false;
    }

    /**
     * Records the change in the change log but, unlike the service mutators, does not call
     * notifyListeners.
     */
    public final void setRequiresKey(@NonNull String serviceId, boolean requiresKey) {
        if (requiresKey)
            this.keyExemptIds.remove(serviceId);
        else
            this.keyExemptIds.add(serviceId);

        if (this.changeLog != null)
            this.changeLog.logEntries("RequireKey", String.valueOf(requiresKey), serviceId);
    }
}
