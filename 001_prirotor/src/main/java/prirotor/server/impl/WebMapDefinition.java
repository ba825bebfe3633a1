/*
 * Parses one WebMap node into its name, session timeout and optional applet and tiled map parts.
 * Failures are wrapped in ConfigParseException and tied to the node where they arise.
 */
package prirotor.server.impl;

import org.apache.commons.lang3.StringUtils;

import prirotor.misc.ConfigNode;

public final class WebMapDefinition {

	final String name;
	final long sessionTimeout;
	public AppletMapConfig appletMap = null;
	public TiledMapConfig tiledMap = null;

	/**
	 * @throws ConfigParseException on error. Ignore the exception in order to load the other configurations. 
	 */
	public WebMapDefinition(ConfigNode node, VectorService vectorService, TileService tileService) throws ConfigParseException {
		ConfigNode appletNode;
		ConfigNode tiledNode;
		try {
			this.name = node.getValue("name");
			appletNode = node.getSubNode("AppletMap");
			tiledNode = node.getSubNode("TiledMap");
		}
		catch (Exception e) {
			throw new ConfigParseException(node, e.getMessage());
		}

		String copyright = node.getValue("copyright", (String)null);
		String st = node.getValue("sessionTimeout", "");
		if (StringUtils.isNotBlank(st))
			try {
				this.sessionTimeout = Long.parseLong(st);
			}
			catch (NumberFormatException e) {
				throw new ConfigParseException(node, e.getMessage());
			}
		else
			this.sessionTimeout = 1000L * 60L * 15L; // default value.

		// Each part is built only when its child node exists, so a definition may have neither
		// part.
		if (appletNode != null) {
			try {
				appletMap = new AppletMapConfig(name, appletNode, copyright, vectorService);
			}
			catch (Exception e) {
				throw new ConfigParseException(appletNode, e.getMessage());
			}
		}

		if (tiledNode != null) {
			try {
				tiledMap = new TiledMapConfig(tiledNode, tileService, copyright);
			}
			catch (Exception e) {
				throw new ConfigParseException(tiledNode, e.getMessage());
			}
		}
	}

}
