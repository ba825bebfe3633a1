/*
 * Decides whether a key may use a service, and keeps the service registry and published service
 * types that this depends on. checkAccess turns a request into key, service id, referer and client
 * address for checkAccessForKey. That method resolves the key, lets unpublished services through,
 * then checks existence, expiry, service coverage and referer in that order. findKey searches the
 * main key cache, the configured license source and the LEF key cache, loading LEF keys on demand.
 * Usage goes to the optional usage logger.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;

public final class ServiceAccessManager extends ModelChangeNotifier {
	/**
	 * OK is the only granted outcome and uses HTTP 200; every other constant keeps the default 403
	 * and overrides only the message.
	 */
	public enum AccessResult {
		OK {
			@Override
			public final boolean isGranted() {
				return true;
			}
			
			@Override
			public final int getStatusCode() {
				return HttpServletResponse.SC_OK;
			}
		},
		KEY_NOT_FOUND {
			@Override
			@NonNull
			public final String getMessage() {
				return "Key not found.";
			}
		},
		EXPIRED {
			@Override
			@NonNull
			public final String getMessage() {
				return "Key has expired.";
			}
		},
		BAD_REFERER {
			@Override
			@NonNull
			public final String getMessage() {
				return "Access denied from this page.";
			}
		},
		TOO_MANY_USERS {
			@Override
			@NonNull
			public final String getMessage() {
				return "Too many users using key.";
			}
		},
		BAD_HOSTNAME {
			@Override
			@NonNull
			public final String getMessage() {
				return "Invalid hostname.";
			}
		},
		BAD_SERVICE {
			@Override
			@NonNull
			public final String getMessage() {
				return "Unknown service/name or key is not allowed to use service.";
			}
		};
		
		
		public static AccessResult[] copyValues() {
			return values().clone();
		}
		
		
		public final void writeResponse(@NonNull HttpServletResponse response) throws IOException {
			response.sendError(getStatusCode(), getMessage());
		}
		
		public boolean isGranted() {
			return false;
		}
		
		public int getStatusCode() {
			return HttpServletResponse.SC_FORBIDDEN;
		}
		
		
		@NonNull
		public String getMessage() {
			return "";
		}
	}
	
	
	public final static Logger LOG = Logger.getLogger("prirotor.server.accessmodule.AccessManager");
	public final static List<String> DEFAULT_SERVICES = Arrays.asList("webmap5", "map2", "geocode2", "geoanalytics", "route2");
	private final LicenseLoader licenseLoader;
	// 6 hours
	private long expiryMillis = 21600000L;
	
	@Nullable
	public LicenseSourceSelector licenseHolder;
	/**
	 * When set, a LEF serial with its spaces removed must match the whole pattern before the LEF
	 * cache or loader is consulted; null lets every LEF serial through.
	 */
	public Pattern lefFilter = null;
	public ConfigStore<KeyStore> keyCache;
	public ConfigStore<KeyStore> lefKeyCache;
	public ConfigStore<ServiceMap> serviceRegistry;
	public @NonNull LicenseKey2 diagnosticKey;
	/**
	 * A concurrent set, so unpublishModule can remove entries while iterating it without a
	 * ConcurrentModificationException; a module's entries start with its name and a colon.
	 */
	public final Set<String> publishedServiceTypes;
	@Nullable
	public AccessLog usageLogger;

	
	
	public ServiceAccessManager() {
		keyCache = PassthroughConfigStore.wrap(new KeyStore());
		serviceRegistry = PassthroughConfigStore.wrap(new ServiceMap());
		diagnosticKey = keyCache.get().createDiagnosticKey(this);
		publishedServiceTypes = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		licenseLoader = new LicenseLoader();
	}
	
	
	public final synchronized void configure(@Nullable AccessLog usageLogger_, @NonNull ConfigStore<KeyStore> keyCacheP, @Nullable ConfigStore<KeyStore> lefKeyCacheP, @NonNull ConfigStore<ServiceMap> serviceRegistryP, long expiry) {
		usageLogger = usageLogger_;
		keyCache = keyCacheP;
		lefKeyCache = lefKeyCacheP;
		serviceRegistry = serviceRegistryP;
		diagnosticKey = keyCache.get().createDiagnosticKey(this);
		
		if(LOG.isInfoEnabled()) {
			LOG.info(String.format("Generated diagnostic key '%s'.", diagnosticKey.key));
		}
		
		// Zero or a negative value keeps the current expiry.
		if(expiry > 0)
			expiryMillis = expiry;
	}
	
	
	/**
	 * Clears every published type first, then unpublishes each loaded module and starts it, which
	 * publishes its services again. A failure in one module is logged and does not stop the others.
	 */
	public final void publishModules(@NonNull PriroTorServer server) {
		publishedServiceTypes.clear();
		for(ModuleHolder holder : server.moduleManager.getModules()) {
			ServerModule module = holder.module;
			if(module != null) {
				try {
					unpublishModule(module.getDescription());
					module.start();
				} catch(RuntimeException exception) {
					LOG.error(String.format("Error publishing module '%s'.", module.getDescription()), exception);
				}
			}
		}
	}
	
	
	public final void publishServiceType(@NonNull final String type) {
		publishedServiceTypes.add(type);
		if(LOG.isDebugEnabled()) {
			LOG.debug(String.format("Published service type '%s'.", type));
		}
	}
	
	
	/**
	 * With allowReplace the service goes through addService, otherwise through insertService, and
	 * a ValidationException from either falls back to updateService, replacing the existing entry.
	 * Listeners are notified here only when allowReplace is set. RaveException, ConfigException
	 * and ServiceLoopException are logged, not thrown.
	 */
	public final void publishService(@NonNull final String config, boolean allowReplace) {
		try {
			BaseService service = new NullConfigService(config);
			try {
				if(allowReplace) {
					serviceRegistry.get().addService(service);
				} else {
					serviceRegistry.get().insertService(service);
				}
			} catch(ValidationException exception) {
				LOG.warn(String.format("Replacing existing service with published service '%s'.", config));
				serviceRegistry.get().updateService(service);
			}
			
			if(LOG.isDebugEnabled()) {
				LOG.debug(String.format("Published service '%s'.", config));
			}
			
			if(allowReplace) {
				notifyListeners();
			}
		} catch (RaveException | ConfigException | ServiceLoopException exception) {
			LOG.error(String.format("Could not publish service '%s'.", config), exception);
		}
	}
	
	
	public final void unpublishModule(@NonNull String module) {
		try {
			for(String s : publishedServiceTypes) {
				// The trailing colon keeps module "map" from matching the types of module "map2".
				if(s.startsWith(module+":")) {
					publishedServiceTypes.remove(s);
				}
			}
			
			Map<String, BaseService> services = serviceRegistry.get().getEntries();
			for(BaseService service : services.values()) {
				// Only NullConfigService entries of this module are removed, which is the kind
				// publishService creates; other services stay.
				if((service instanceof NullConfigService) && service.getModule().equals(module))
					serviceRegistry.get().removeServiceWithSave(service.getId(), false);
			}
			serviceRegistry.get().notifyListeners();
		} catch(Exception exception) {
			LOG.error("Failed to unpublish services for module "+module, exception);
		}
		
		if(LOG.isDebugEnabled()) {
			LOG.debug(String.format("Unpublished module '%s'.", module));
		}  
		notifyListeners();
	}
	
	
	@NonNull
	public final Map<String, BaseService> getServices() {
		return serviceRegistry.get().getEntries();
	}
	
	
	public final void logUsage(@NonNull HttpServletRequest request, @NonNull String module, @NonNull String service, @NonNull String version, int units) {
		logUsageForKey(request, module, service, version, null, units);
	}
	
	
	public final void logUsageForKey(@NonNull HttpServletRequest request, @NonNull String module, @NonNull String service, @NonNull String version, @Nullable String key, int units) {
		if(usageLogger != null) {
			// An explicit key takes precedence over the request's key parameter; for an unknown
			// key, usage is still logged with no user and the key string with its suffix removed.
			final String keyParam = key != null ? key : ServerUtil.getKeyParameter(request);
			ServiceKey param = findKey(keyParam);
			recordUsage(ArtifactIds.buildId(module, service, version), param == null ? null : param.user, param == null ? ServerUtil.stripIdSuffix(keyParam) : param.key, request.getHeader("referer"), RequestUtil.getNormalizedClientAddress(request), units);
		}
	}
	
	
	public final void recordUsage(@NonNull String artifactId, @Nullable String user, @Nullable String key, @Nullable String referer, @Nullable String clientIp, int units) {
		if(usageLogger != null) {
			// Only the origin of the referer is logged, and units is passed as text.
			usageLogger.logEvent(artifactId, user, key, RequestUtil.getUrlOrigin(referer), clientIp, String.valueOf(units));
		}
	}
	
	
	@NonNull
	public final AccessResult checkAccess(@NonNull HttpServletRequest request, @NonNull String module, @NonNull String service, @NonNull String version, boolean logRequestAsUsage) {
		return checkAccessForKey(ServerUtil.getKeyParameter(request), ArtifactIds.buildId(module, service, version), request.getHeader("referer"), RequestUtil.getNormalizedClientAddress(request), logRequestAsUsage);
	}
	
	
	@NonNull
	public final AccessResult checkAccessForKey(@Nullable String key, @NonNull String service, @Nullable String referrer, @Nullable String clientIp, boolean logRequestAsUsage) {
		if(LOG.isTraceEnabled()) {
			LOG.trace(String.format("Checking access for service '%s' with key '%s'.", service, ServerUtil.stripIdSuffix(key)));
		}
		
		ServiceKey keyInfo = findKey(key);
		
		// If service is not in published list, grant it for anyone.
		if(! isPublished(service)) {
			if(logRequestAsUsage) {
				recordUsage(service, keyInfo == null ? null : keyInfo.user, keyInfo == null ? ServerUtil.stripIdSuffix(key) : keyInfo.key, referrer, clientIp, 1);
			}
			return AccessResult.OK;
		}
		
		if(keyInfo == null) {
			if(LOG.isTraceEnabled()) {
				LOG.trace(String.format("Key '%s' not found.", ServerUtil.stripIdSuffix(key)));
			}
			return AccessResult.KEY_NOT_FOUND;
		}
		
		if(keyInfo.isExpired()) {
			if(LOG.isTraceEnabled()) {
				LOG.trace(String.format("Key '%s' has expired (%s).", ServerUtil.stripIdSuffix(key), keyInfo.getExpiration()));
			}
			return AccessResult.EXPIRED;
		}
		
		boolean hasAccess = false;
		if(keyInfo.containsService(service)) {
			hasAccess = true;
		} else {
			// If the key does not list the requested id, the id it resolves to is tried, so a key
			// listing the resolved id also grants access when the request uses an alias of it.
			String s = lookupService(service);
			if(! service.equals(s)) {
				if(keyInfo.containsService(s)) {
					hasAccess = true;
				}
			}
		}
		
		if(! hasAccess) {
			// Last resort: one of the key's entries may be a set that the registry says covers
			// this service, or the id it resolves to.
			for(String set : keyInfo.getServices()) {
				if(serviceRegistry.get().covers(set, lookupService(service))) {
					hasAccess = true;
					break;
				}
			}
		}
		
		if(! hasAccess) {
			if(LOG.isTraceEnabled()) {
				LOG.trace(String.format("Key '%s' does not have access to service '%s'.", ServerUtil.stripIdSuffix(key), service));
			}
			return AccessResult.BAD_SERVICE;
		}
		
		// A key without an allowed-referrer pattern accepts any referer; with one, a missing
		// referer is matched as an empty string, so the pattern must accept empty for such
		// requests to pass.
		if((keyInfo.allowedReferrer != null && ! keyInfo.allowedReferrer.matcher(referrer == null ? "" : referrer).matches())) {
			if(LOG.isTraceEnabled()) {
				LOG.trace(String.format("Key '%s' can not be used with referer '%s'.", ServerUtil.stripIdSuffix(key), referrer));
			}
			return AccessResult.BAD_REFERER;
		}
		
		if(logRequestAsUsage) {
			recordUsage(service, keyInfo.user, keyInfo.key, referrer, clientIp, 1);
		}
		
		return AccessResult.OK;
	}
	
	
	@NonNull
	public final String getServiceUrl(@NonNull String service) {
		String s = serviceRegistry.get().resolveAlias(service);
		// Aliases are resolved first, and only the version part of the resolved id is returned.
		return ArtifactIds.getVersion(s);
	}
	
	
	@NonNull
	public final String getServiceUrlFor(@NonNull String module, @NonNull String service, @NonNull String name) {
		return getServiceUrl(ArtifactIds.buildId(module, service, name));
	}
	
	
	@NonNull
	private String lookupService(@NonNull String uri) {
		return serviceRegistry.get().resolveAlias(uri);
	}
	
	
	@NonNull
	public final Set<String> getAccessibleServices(@Nullable String keyStr) {
		// Starts with every id the registry lists and adds the ids that each of the key's entries
		// expands to; a null or unknown key gives just the registry list.
		Set<String> result = new HashSet<>();
		
		result.addAll(serviceRegistry.get().listServiceIds());
		
		if(keyStr != null) {
			ServiceKey key = findKey(keyStr);
			if(key != null) {
				for(String uri : key.getServices()) {
					result.addAll(serviceRegistry.get().expandToServiceIds(uri));
				}
			}
		}
		
		return result;
	}
	
	
	public final boolean isPublished(@NonNull String service) {
		// A service counts as published when its alias-resolved id requires a key in the registry.
		return serviceRegistry.get().requiresKey(lookupService(service));
	}
	
	
	public final void setPublished(@NonNull String service, boolean requireKey) throws SaveException {
		// The registry is notified and saved before this manager's listeners run; a SaveException
		// from save stops the final notification after the flag has already been changed.
		serviceRegistry.get().setRequiresKey(service, requireKey);
		serviceRegistry.get().notifyListeners();
		serviceRegistry.save();
		notifyListeners();
	}
	
	
	/**
	 * Tries three sources in turn and stops at the first hit. First the main key cache, by the
	 * serial with its suffix stripped. Then the license source, if its description equals that
	 * serial. Then the LEF cache, for serials in LEF format. The suffix parsed as requestDate is
	 * used only in the LEF branch.
	 */
	@Nullable
	public final ServiceKey findKey(@Nullable String serialAndSuffix) {
		if(serialAndSuffix == null)
			return null;
		final String strippedSerial = ServerUtil.stripIdSuffix(serialAndSuffix);
		final long requestDate = ServerUtil.parseIdSuffix(serialAndSuffix);
		
		ServiceKey key = keyCache.get().getKey(strippedSerial);
		
		if(key == null && licenseHolder != null) {
			final String licenseKey = licenseHolder.source.describe();
			if(licenseKey != null) {
				// A matching license serial with a LEF source first tries the key its LEF data
				// maps to in the main cache. Otherwise, or when none is found, a LicenseKey2 with
				// user "License" is returned, which grants every service.
				if(licenseKey.equals(strippedSerial)) {
					if(licenseHolder.source instanceof LefLicenseSource) {
						LefLicenseSource source = (LefLicenseSource) licenseHolder.source;
						key = LicenseLoader.findLicenseKey(source.lefData, keyCache);
						if(key != null) {
							return key;
						}
					}
					return new LicenseKey2( new SecretKeySpec(new byte[]{0}, "dummy"), "License", licenseKey, this);
				}
			}
		}
		
		if(key == null && lefKeyCache != null) {
			if(LefUtils.isKeyFormat(strippedSerial)) {
				// Spaces are removed, so "AB CD" and "ABCD" address the same cache entry.
				final String lefSerial = strippedSerial.replaceAll(" ", "");
				
				if(lefFilter != null && ! lefFilter.matcher(lefSerial).matches()) {
					if(LOG.isDebugEnabled())
						LOG.debug("LEF serial '"+lefSerial+"' denied, did not match LEF filter pattern.");
					
					key = null;
				} else {
					key = lefKeyCache.get().getKey(lefSerial);
					if(key != null) {
						long createdTime = key.created.getTime();
						// A cached key is dropped and reloaded when it is older than expiryMillis,
						// or when the request date falls after its creation but within
						// expiryMillis of it. Example: created 1000, expiry 500, request date 1200
						// gives 1000 < 1200 and 1500 > 1200, so the key is reloaded.
						if(createdTime+expiryMillis < System.currentTimeMillis() || 
								(createdTime < requestDate && createdTime+expiryMillis > requestDate))
						{
							lefKeyCache.get().removeKey(lefSerial);
							key = null;
						}
					}
					if(key == null) {
						key = licenseLoader.loadKey(lefSerial, lefKeyCache);
					}
				}
			}
		}
		
		return key;
	}
	
	
	@Override
	public final void notifyListeners() {
		// Every notification from this manager also reaches the current service registry, so
		// setPublished and unpublishModule notify the registry twice.
		super.notifyListeners();
		serviceRegistry.get().notifyListeners();
	}
}
