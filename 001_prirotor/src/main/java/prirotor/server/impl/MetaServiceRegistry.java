/*
 * Holds the configured meta services by id and tells interested server modules when services
 * become usable or are withdrawn. configure and parseServices turn a PriroTorServices config tree,
 * including referenced service files, into ServiceConfig objects. addService and replaceService
 * keep ids unique and collect ServiceUpdate records. notifyListeners groups those records by
 * module and service name, hands each group to the module registered in listeningModules, then
 * notifies model listeners. getConfig writes the current services back in the same tree shape.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

public final class MetaServiceRegistry extends ModelChangeNotifier implements Configurable {

	private final Logger log = Logger.get("prirotor.server.MetaMap");

	/**
	 * One change for listeners: added is true when the service became usable and false when it was
	 * withdrawn.
	 */
	public static final class ServiceUpdate {

		@NonNull
		public final ServiceConfig service;
		public final boolean added;

		public ServiceUpdate(@NonNull ServiceConfig service, boolean added) {

			this.service = service;
			this.added = added;
		}
	}

	/**
	 * Keyed by module name as returned by ServiceConfig.getModule; only modules present here get
	 * registerProperties calls.
	 */
	final ConcurrentHashMap<String, ServerModule> listeningModules = new ConcurrentHashMap<String, ServerModule>();
	public final ConcurrentHashMap<String, Map<String, String>> attributes = new ConcurrentHashMap<String, Map<String, String>>();

	public final ConcurrentHashMap<String, ServiceConfig> services = new ConcurrentHashMap<String, ServiceConfig>();

	@Override
	@NonNull
	public final ConfigNode getConfig() {

		// Produces the shape that configure reads back; the order of Service nodes follows the
		// map's iteration and is not fixed.
		final ConfigBuilder builder = ConfigBuilder.create("PriroTorServices");

		for (final ServiceConfig service : this.services.values()) {

			builder.addNode(service.getConfig());
		}

		return builder.node;
	}

	@Override
	public final void configure(@NonNull ConfigNode config) throws ConfigException {
		
		final ArrayList<ServiceUpdate> added = new ArrayList<ServiceUpdate>();
		
		try {
			
			// With no access manager, alias roots throw, and Service nodes go through the lenient
			// fromConfig path, so a broken service entry becomes a disabled placeholder instead of
			// aborting configuration.
			for (ServiceConfig service : parseServices(config, null, false)) {
				
				try {
				
					addService(service, added);
					
				} catch (final ValidationException e) {
					
					// For a duplicate id the first service stays; the rejected one carries the
					// message but is not stored.
					service.errorMessage = e.getMessage();
					this.log.warning(e.getMessage());
				}
			}
		
		} catch (SaveException e) {
			
			// parseServices saves only in the alias branch, which throws first when no access
			// manager is given, so this cannot occur here.
			this.log.error("Impossible SaveException.", e);
		}

		notifyListeners(added);
	}

	/**
	 * The root name picks the branch. Alias roots are added straight to the access manager's
	 * service registry and saved, giving an empty list. PriroTorServices yields its ServiceFile
	 * contents first, then its own Service nodes, and any other root yields nothing. parseFile
	 * selects strict parsing, where a bad Service node fails the whole call, or lenient parsing
	 * through ServiceConfig.fromConfig.
	 */
	@NonNull
	public static List<ServiceConfig> parseServices(@NonNull ConfigNode config, @Nullable ServiceAccessManager accessManager, boolean parseFile) throws ConfigException, SaveException {
		
		ArrayList<ServiceConfig> serviceList = new ArrayList<ServiceConfig>();
		
		switch (config.getName()) {
		case "MultiAlias":
		case "ServiceAlias":
			
			if (accessManager == null) {
				
				throw new ConfigParseException(config, "Nested MultiAliases not allowed in module base configs.");
			}

			ConfigStore<ServiceMap> serviceRegistry = accessManager.serviceRegistry;
			try {
				serviceRegistry.get().addService("MultiAlias".equals(config.getName()) ? new MultiAliasService(config) : new ServiceAlias(config));
			} catch (ValidationException | ServiceLoopException e) {
				throw new ConfigParseException(config, e.getMessage());
			}
			serviceRegistry.save();

			break;
			
		case "PriroTorServices":
			
			// Each referenced file is parsed with the same arguments, so it may be an alias root
			// or list further files; any failure is reported against the referencing node.
			for (final ConfigNode node : config.getSubNodes("ServiceFile")) {
				
				try {
					
					XmlConfig xml = new XmlConfig(node.getAbsolutePathValue("file"), null);
					
					serviceList.addAll(parseServices(xml, accessManager, parseFile));
					
				} catch (final XmlParseException | IOException | ConfigException e) {
					
					ConfigParseException ex = new ConfigParseException(node, e.getMessage());
					throw ex;
				}
			}

			for (final ConfigNode node : config.getSubNodes("Service")) {
					
				if (parseFile) {
					
					try {
						
						serviceList.add(new ServiceConfig(node));
						
					} catch (final XmlParseException | IOException | ConfigException e) {
						
						throw new ConfigParseException(node, e.getMessage());
					}
					
				} else {

					serviceList.add((ServiceConfig.fromConfig(node)));
				}
			}
			
			break;
		}
		
		return serviceList;
	}
	
	public void addService(@NonNull ServiceConfig config, @NonNull ArrayList<ServiceUpdate> added) throws ValidationException {

		String id = config.getId();
		
		// putIfAbsent checks and inserts in one step, so two concurrent adds with the same id
		// cannot both succeed.
		if (this.services.putIfAbsent(id, config) != null) {
			
			throw new ValidationException("Meta service with id '" + id + "' already exists");
		}

		// Only enabled and valid services produce an update; others are stored without notice.
		if (config.enabled && config.isValid()) {

			added.add(new ServiceUpdate(config, true));
		}
	}
	
	public final void replaceService(@NonNull ServiceConfig oldConfig, @NonNull ServiceConfig newConfig) throws ValidationException {
		
		ArrayList<ServiceUpdate> updates = new ArrayList<ServiceUpdate>();
		
		// With the same id the entry is overwritten in place. A new id must be free, and the old
		// entry is removed only after the new one is in, so a failed rename leaves the old service
		// stored.
		if (oldConfig.getId().equals(newConfig.getId())) {
			
			this.services.put(newConfig.getId(), newConfig);
			
		} else {
			
			synchronized (this.services) {

				if (this.services.putIfAbsent(newConfig.getId(), newConfig) != null) {
					
					throw new ValidationException("Another meta service with id '" + newConfig.getId() + "' already exists");
				}

				this.services.remove(oldConfig.getId());
			}
		}

		// The withdrawal of the old service is queued before the addition of the new one, each
		// only when that side is enabled and valid.
		if (oldConfig.enabled && oldConfig.isValid()) {

			updates.add(new ServiceUpdate(oldConfig, false));
		}
		
		if (newConfig.enabled && newConfig.isValid()) {

			updates.add(new ServiceUpdate(newConfig, true));
		}
		
		notifyListeners(updates);
	}
	
	public void notifyListeners(@NonNull Collection<ServiceUpdate> updates) {
		
		// The outer key is the module and the inner key the service name; each list keeps the
		// incoming order. Example: updates u1, u2, u3 for services s1, s1, s2 of module M become M
		// → {s1: [u1, u2], s2: [u3]}.
		Map<String, HashMap<String, ArrayList<ServiceUpdate>>> sorted = new HashMap<String, HashMap<String, ArrayList<ServiceUpdate>>>();
		
		// sort updates by class and name
		
		for (ServiceUpdate entry : updates) {

			// Validity is checked again here, so a queued service that is invalid by now is logged
			// with its error message and skipped.
			if (!entry.service.isValid()) {
				
				this.log.warning("MetaConfig '" + entry.service.getId() + "' is broken, skipping (" + entry.service.errorMessage + ").");
				continue;
				
			}
			HashMap<String, ArrayList<ServiceUpdate>> name_updates = sorted.get(entry.service.getModule());
			
			if (name_updates == null) {

				name_updates = new HashMap<String, ArrayList<ServiceUpdate>>();
				sorted.put(entry.service.getModule(), name_updates);
			}
			
			ArrayList<ServiceUpdate> updateGroup = name_updates.get(entry.service.getService());
			
			if (updateGroup == null) {
				
				updateGroup = new ArrayList<ServiceUpdate>();
				name_updates.put(entry.service.getService(), updateGroup);
			}
			
			updateGroup.add(entry);
		}
		
		// update registered listeners
		
		for (Map.Entry<String, HashMap<String, ArrayList<ServiceUpdate>>> entry : sorted.entrySet()) {
			
			ServerModule listening = this.listeningModules.get(entry.getKey());

			if (listening != null) {

				try {
					
					// RuntimeExceptions from one module are logged, so the remaining modules are
					// still updated.
					listening.registerProperties(entry.getValue());
					
				} catch (final RuntimeException e) {
					
					this.log.error("Unexpected exception in listening module", e);
				}
			}
		}

		// notify model listeners
		
		notifyListeners();
	}
	
	public MetaServiceRegistry() {
		
		super();
	}
}
