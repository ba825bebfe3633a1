/*
 * Registry of web map definitions by name. It is filled from the WebMap nodes of a config node and
 * from a list of service configs, and the map servlets look entries up by name or alias. A map
 * that fails to load is logged and left out, so the others still load. The map is concurrent, so
 * addWebMap can run alongside lookups.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public final class WebMapConfigs {

	private static final Logger logger = Logger.getLogger("prirotor.server.webmapmodule.WebMapConfigs");
	public final ConcurrentHashMap<String, WebMapDefinition> webMaps;
	public final boolean logAccess;
	private final AliasMap nameResolver;
	private final VectorService factory;
	private final TileService context;
	
	public WebMapConfigs(ConfigNode node, ArrayList<ServiceConfig> services, AliasMap nameResolver, VectorService factory, TileService context) throws Exception {
		this.nameResolver = nameResolver;
		this.logAccess = node.getValue("logAccess", false);
		this.webMaps = new ConcurrentHashMap<>();
		this.factory = factory;
		this.context = context;

		for (ConfigNode webMapEl : node.getSubNodes("WebMap")) {
			try {
				WebMapDefinition w = new WebMapDefinition(webMapEl, factory, context);
				// Entries are keyed by the definition's own name, so a later WebMap with the same
				// name replaces the earlier one.
				webMaps.put(w.name, w);
			}
			catch (ConfigParseException e) {
				String name = webMapEl.getValue("name", "<unknown>");
				logger.error("Failed to initialize WebMap with name " + name + ".", e);
			}
		}
		
		if (services != null) {
			for (ServiceConfig service : services) {
				addWebMap(service);
			}
		}
	}
	
	public void addWebMap(ServiceConfig webMapElement) {
		try {
			WebMapDefinition w = new WebMapDefinition(webMapElement.config, factory, context);
			// putIfAbsent keeps the first entry, and a duplicate name becomes an error recorded on
			// the service config.
			if (webMaps.putIfAbsent(webMapElement.getName(), w) != null) {
				throw new RaveException("WebMap with name '" + webMapElement.getName() + "' already exists");
			}
		}
		catch (Exception e) {
			String name = webMapElement.getName();
			// The error message is kept on the service config, while the log line leaves out the
			// exception.
			webMapElement.errorMessage = e.getMessage();
			logger.error("Failed to initialize WebMap with name " + name + ".");
		}
	}

	public final WebMapDefinition getWebMap(String webMapName) {
		String alias;
		// An alias, when present, replaces the requested name before the lookup; otherwise the
		// name is used as given.
		if ((alias = nameResolver.getAliasFor(webMapName)) != null)
			webMapName = alias;

		return webMaps.get(webMapName);
	}

	public final AppletMapConfig getAppletMap(String webMapName) {
		WebMapDefinition w;
		return (w = getWebMap(webMapName)) == null ? null : w.appletMap;
	}
	
	public final TiledMapConfig getTiledMap(String webMapName) {
		WebMapDefinition w;
		return (w = getWebMap(webMapName)) == null ? null : w.tiledMap;
	}

	public final Collection<String> getWebMapNames() {
		return Collections.unmodifiableCollection(webMaps.keySet());
	}
	
}
