package prirotor.server.impl;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * The tiles of a Tile Map Service (TMS) tile map, for a tiled raster layer. The TileMap document
 * at url gives the bounding box, the origin, the tile format and a tile set per level; a tile is
 * fetched from the tile set's href as href/x/y.extension, y counted upwards from the origin.
 * The tile sets are taken finest first, whatever their order in the document.
 */
public final class TileMapSource extends TileSource {
    private final String url;
    private String extension;
    /** The href of each level's tile set. */
    private String[] hrefs;

    public TileMapSource(ConfigNode config) throws ConfigException {
        url = config.getValue("url");
    }

    public final void init() throws Exception {
        final ConfigNode map;
        try (InputStream in = new URL(url).openStream()) {
            map = new XmlConfig(in, "TileMap");
        }
        final ConfigNode box = map.getSubNode("BoundingBox");
        // A missing attribute counts as 0.
        bounds = new Bounds2D(box.getValue("minx", 0.0), box.getValue("miny", 0.0),
                box.getValue("maxx", 0.0), box.getValue("maxy", 0.0));
        final ConfigNode origin = map.getSubNode("Origin");
        originX = origin.getValue("x", 0.0);
        originY = origin.getValue("y", 0.0);
        final ConfigNode format = map.getSubNode("TileFormat");
        // A missing width or height defaults to 256 pixels.
        final int width = format.getValue("width", 256);
        final int height = format.getValue("height", 256);
        extension = format.getValue("extension");
        final ConfigNode[] sets = map.getSubNode("TileSets").getSubNodes("TileSet");
        // Ascending units-per-pixel puts the finest set at level 0. A set with no value counts as
        // 0 and sorts first.
        Arrays.sort(sets, new Comparator<ConfigNode>() {
            public int compare(ConfigNode a, ConfigNode b) {
                return Double.compare(a.getValue("units-per-pixel", 0.0), b.getValue("units-per-pixel", 0.0));
            }
        });
        final String[] levelHrefs = new String[sets.length];
        final GeoSize[] levels = new GeoSize[sets.length];
        for (int i = 0; i < sets.length; i++) {
            levelHrefs[i] = sets[i].getValue("href");
            final double unitsPerPixel = sets[i].getValue("units-per-pixel", 0.0);
            // For example, 0.5 units per pixel with 256-pixel tiles gives 128 geo units.
            levels[i] = new GeoSize(unitsPerPixel * width, unitsPerPixel * height);
        }
        // Only the width is used, so tiles are taken as square.
        tileSize = width;
        hrefs = levelHrefs;
        scales = levels;
    }

    public final String getTileUrl(TileCoordinate tile) {
        // ty counts upwards from the origin, as TMS tile addresses do.
        return hrefs[tile.zoomStep] + "/" + tile.tx + "/" + tile.ty + "." + extension;
    }
}
