package prirotor.server.impl;

import java.io.InputStream;
import java.net.URL;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * The tiles of a tile cacher on a map server, for a tiled raster layer: the grid is read from the
 * cacher's GetTilesInfo route and the tiles are fetched through its GetTile route. The levels are
 * the cacher's zoom steps, which the grid lists finest first.
 * <p />
 * Configuration: url (the address of the map module, e.g. http://host/prirotor/map2), name (the
 * tile cacher or its alias), key (access key, optional), minPoint and maxPoint ("x y", optional:
 * the area that has tiles).
 * <p />
 * Not the server's own cacher, which is {@link TileCacher3}.
 */
public final class TileCacher extends TileSource {
    private final String url;
    private final String name;
    private final String key;

    public TileCacher(ConfigNode config) throws ConfigException {
        url = config.getValue("url");
        name = config.getValue("name");
        key = config.getValue("key", (String) null);
        if (config.hasValue("minPoint")) {
            bounds = ServerUtil.readBounds(config);
        }
    }

    /** Reads the grid from GetTilesInfo, asking for its XML form. */
    public final void init() throws Exception {
        final ConfigNode info;
        try (InputStream in = new URL(url + "/GetTilesInfo?outputFormat=xml&" + query()).openStream()) {
            info = new XmlConfig(in, "tilesInfo");
        }
        originX = number(info, "originX");
        originY = number(info, "originY");
        tileSize = (int) number(info, "tileWidthPix");
        final ConfigNode[] extents = info.getSubNode("zoomStepExtents").getSubNodes("zoomStepExtent");
        final GeoSize[] levels = new GeoSize[extents.length];
        for (int i = 0; i < extents.length; i++) {
            levels[i] = new GeoSize(number(extents[i], "width"), number(extents[i], "height"));
        }
        scales = levels;
    }

    public final String getTileUrl(TileCoordinate tile) {
        return url + "/GetTile?" + query() + "&tx=" + tile.tx + "&ty=" + tile.ty + "&zoomStep=" + tile.zoomStep;
    }

    private String query() {
        return "name=" + ServerUtil.urlEncode(name) + (key == null ? "" : "&key=" + ServerUtil.urlEncode(key));
    }

    /** GetTilesInfo writes its values as child elements holding the text. */
    private static double number(ConfigNode node, String name) throws ConfigException {
        return Double.parseDouble(node.getSubNode(name).getContents());
    }
}
