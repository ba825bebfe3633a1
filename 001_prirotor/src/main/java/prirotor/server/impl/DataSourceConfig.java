package prirotor.server.impl;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import prirotor.misc.ConfigNode;

/**
 * The services the geo-analytics operations and datasets use, by name: geometry (location)
 * services, IP lookup services, route services and geocode services, and the module settings.
 */
public final class DataSourceConfig
{
	/** The module configuration (for example "iplookup", the IP lookup service to use). */
	public final ConfigNode settings;
	/**
	 * TreeMaps keep the names sorted, so getRouteNames lists them in order. A null name throws
	 * NullPointerException.
	 */
	public final Map<String, GeometryLocationService> geometryServices = new TreeMap<>();
	public final Map<String, LocationLookupService> ipLookupServices = new TreeMap<>();
	public final Map<String, NamedService> routeServices = new TreeMap<>();
	public final Map<String, NamedService> geocodeServices = new TreeMap<>();

	public DataSourceConfig(ConfigNode settings)
	{
		this.settings = settings;
	}

	/**
	 * Adds a service under its name.
	 *
	 * @return false when a service of that name is registered already
	 */
	public static synchronized boolean registerService(Map<String, NamedService> services, NamedService service, String name)
	{
		// The first service of a name stays; a later one with the same name is not stored.
		if (services.containsKey(name))
			return false;
		services.put(name, service);
		return true;
	}

	/**
	 * Adds a geometry service or an IP lookup service under its name.
	 *
	 * @return false when one of that kind and name is registered already
	 */
	public final synchronized boolean addService(NamedService service)
	{
		// Checked before IP lookup, so a service that is of both kinds goes only into
		// geometryServices.
		if (service instanceof GeometryLocationService) {
			if (geometryServices.containsKey(service.name))
				return false;
			geometryServices.put(service.name, (GeometryLocationService) service);
			return true;
		}
		if (service instanceof LocationLookupService) {
			if (ipLookupServices.containsKey(service.name))
				return false;
			ipLookupServices.put(service.name, (LocationLookupService) service);
			return true;
		}
		// Route and geocode services are not taken here; they go through registerService.
		throw new IllegalArgumentException("Not a geometry or IP lookup service: " + service.name);
	}

	/** @return the geometry service, or null */
	public final GeometryLocationService getLocationService(String name)
	{
		return geometryServices.get(name);
	}

	/** @return the route service, or null */
	public final ModuleService getRouteService(String name)
	{
		// A route service that is not a ModuleService throws ClassCastException here.
		return (ModuleService) routeServices.get(name);
	}

	/** @return the geocode service, or null */
	public final GeocoderConfig getGeocoderConfig(String name)
	{
		return (GeocoderConfig) geocodeServices.get(name);
	}

	public final Set<String> getRouteNames()
	{
		// The map's live key view, so later registrations show up in it.
		return routeServices.keySet();
	}
}
