/*
 * Builds the settings of a tiled map from its config node, where the first child node selects how
 * tiles are served. An embedded service registers a tile cacher on the shared TileService. An
 * external service keeps a base URL, and a neighbour service keeps a relative path.
 */
package prirotor.server.impl;

import java.net.URL;

import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;

public final class TiledMapConfig {

	private static final Logger logger = Logger.getLogger("prirotor.server.webmapmodule.TiledMapConfig");

	public final String name;
	final String copyright;
	final ResponseHandler loadingImage;
	public final TileService context;
	public URL externalUrl;
	String baseUrl; // relative path to the tile service, if any.

	public TiledMapConfig(ConfigNode node, TileService tileService, String copyright) throws Exception {
		this.copyright = copyright;
		
		this.loadingImage = ServerUtils.resolveImage(node, "loadingImage");
		
		// The node needs at least one child, and only the first child is read.
		ConfigNode tileServiceEl = node.getSubNodes()[0];
		if (tileServiceEl.getName().equals("EmbeddedTileService")) {
			
			ConfigNode tileCacherSubEl = tileServiceEl.getSubNode("TileCacher");
			
			// The cacher registry is created on first use and then shared by every embedded tiled
			// map of this TileService.
			if (tileService.tileCacher == null) {
				tileService.tileCacher = new TileCacherRegistry();
			}
			this.name = tileService.tileCacher.addCacher(tileCacherSubEl, tileService,
					tileCacherSubEl.getValue("name"), tileService.sharedResources);
			
			this.baseUrl = "map2/";
			this.context = tileService;
		}
		else {
			this.context = null;
			this.name = tileServiceEl.getValue("name");
			
			if (tileServiceEl.getName().equals("ExternalTileService")) {
				String serviceUrl = tileServiceEl.getValue("url");
				// A missing trailing slash is appended, so ".../tiles" becomes ".../tiles/".
				if (!serviceUrl.endsWith("/")) {
					logger.info("Appending a \"/\" to the tile service URL.");
					serviceUrl += "/";
				}
				this.externalUrl = new URL(serviceUrl);
			}
			else if (tileServiceEl.getName().equals("NeighbourTileService")) {
				this.baseUrl = "../map2/";
			}
		}
	}

}
