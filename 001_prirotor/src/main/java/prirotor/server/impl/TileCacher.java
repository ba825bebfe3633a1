package prirotor.server.impl;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * The tiles of a tile cacher on a map server, for a tiled raster layer: the grid is read from the
 * cacher's GetTilesInfo route and the tiles are fetched through its GetTile route. The levels are
 * the cacher's zoom steps, taken finest first, whatever their order in the grid.
 * <p />
 * Configuration: url (the address of the map module, e.g. http://host/prirotor/map2), name (the
 * tile cacher or its alias), key (access key, optional), minPoint and maxPoint ("x y", optional:
 * the area that has tiles).
 * <p />
 * Not the server's own cacher, which is {@link LocalTileCacher}.
 */
public final class TileCacher extends TileSource {
    private final String url;
    private final String name;
    private final String key;
    /** The cacher's zoom step of each level. */
    private int[] zoomSteps;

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
        // The name and key go along with every request, GetTilesInfo as well as GetTile.
        try (InputStream in = new URL(url + "/GetTilesInfo?outputFormat=xml&" + query()).openStream()) {
            info = new XmlConfig(in, "tilesInfo");
        }
        originX = number(info, "originX");
        originY = number(info, "originY");
        // Only the width is read, so tiles are taken as square.
        tileSize = (int) number(info, "tileWidthPix");
        final ConfigNode[] extents = info.getSubNode("zoomStepExtents").getSubNodes("zoomStepExtent");
        final GeoSize[] sizes = new GeoSize[extents.length];
        final Integer[] order = new Integer[extents.length];
        for (int i = 0; i < extents.length; i++) {
            sizes[i] = new GeoSize(number(extents[i], "width"), number(extents[i], "height"));
            order[i] = Integer.valueOf(i);
        }
        // The indices are sorted, not the extents, so each level keeps its position in the grid.
        // That position is the zoom step GetTile expects. For example, widths [400, 100, 200] give
        // the order [1, 2, 0], so level 0 is zoom step 1.
        Arrays.sort(order, (a, b) -> Double.compare(sizes[a].width, sizes[b].width));
        final GeoSize[] levels = new GeoSize[extents.length];
        final int[] steps = new int[extents.length];
        for (int i = 0; i < extents.length; i++) {
            levels[i] = sizes[order[i]];
            steps[i] = order[i];
        }
        // Both arrays are set only after the whole grid has parsed, so a failure above leaves the
        // earlier grid in place.
        zoomSteps = steps;
        scales = levels;
    }

    public final String getTileUrl(TileCoordinate tile) {
        // tile.zoomStep is a level index here, mapped back to the cacher's own zoom step.
        return url + "/GetTile?" + query() + "&tx=" + tile.tx + "&ty=" + tile.ty + "&zoomStep=" + zoomSteps[tile.zoomStep];
    }

    private String query() {
        // Encoding keeps characters such as & or spaces in the name or key from splitting the
        // query.
        return "name=" + ServerUtil.urlEncode(name) + (key == null ? "" : "&key=" + ServerUtil.urlEncode(key));
    }

    /** GetTilesInfo writes its values as child elements holding the text. */
    private static double number(ConfigNode node, String name) throws ConfigException {
        return Double.parseDouble(node.getSubNode(name).getContents());
    }
}
