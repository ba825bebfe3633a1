package prirotor.server.impl;

/**
 * Where a tiled raster layer gets its tiles: a grid of square-pixel tiles in levels, level 0 the
 * finest and each next level's tiles twice as large in geo units. Tile (x, y) of a level covers
 * origin + x * width to origin + (x + 1) * width, and likewise upwards in y, where width and
 * height are the level's {@link #getScale scale}.
 * <p />
 * The grid is known once {@link #init} has read it; until then the source has no levels.
 */
public abstract class TileSource {
    /** The area covered by tiles; the whole plane unless the source says otherwise. */
    public Bounds2D bounds = new Bounds2D(-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

    protected double originX;
    protected double originY;
    /** Tile width in pixels. */
    protected int tileSize;
    /** Geo size of a tile, per level. */
    protected GeoSize[] scales = new GeoSize[0];

    /** Reads the grid, from where the source has it. */
    public abstract void init() throws Exception;

    /** The address of a tile's image. */
    public abstract String getTileUrl(TileCoordinate tile);

    public final int getLevelCount() {
        return scales.length;
    }

    public final GeoSize getScale(int level) {
        // level must be below getLevelCount(), or the array index fails.
        return scales[level];
    }

    public final int getTileSize() {
        return tileSize;
    }

    public final double getOriginX() {
        return originX;
    }

    public final double getOriginY() {
        return originY;
    }
}
