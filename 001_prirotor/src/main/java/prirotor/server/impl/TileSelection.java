package prirotor.server.impl;

/**
 * The tiles a tiled raster layer shows for its view: a rectangle of tiles on one level.
 */
public final class TileSelection {
    public final TileRect rect;
    public final int level;

    public TileSelection(TileRect rect, int level) {
        this.rect = rect;
        this.level = level;
    }

    /** True when the tile is one of the selected ones. */
    public final boolean contains(TileCoordinate tile) {
        // The rows and columns are half-open, as in TileRect, and the coordinate's zoomStep is
        // compared as a level index.
        return tile.zoomStep == level
                && tile.tx >= rect.min.x && tile.tx < rect.max.x
                && tile.ty >= rect.min.y && tile.ty < rect.max.y;
    }
}
