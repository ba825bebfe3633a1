/*
 * Holds the encoded tiles of one batch, a columns × rows block keyed by tile coordinate. A batch
 * is built either by cutting a rendered image into tiles and encoding each one, or by reading the
 * binary form that write produces. That form is a tile count, then for each tile its x, y and byte
 * length as big-endian ints, followed by its bytes. saveTo stores every tile in a repository. The
 * origin is the lower left tile, and tileAt derives all other coordinates from it.
 */
package prirotor.server.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

public final class TileBatch {
    public static final Logger logger = Logger.getLogger("prirotor.server.mapmodule.tiling.producer.TileBatch");
    @NonNull
    private final TileCoordinate origin;
    /**
     * Maps each tile's coordinate to its encoded bytes; write needs every coordinate of the block
     * to be present.
     */
    public final Map<TileCoordinate, byte[]> tiles = new HashMap<TileCoordinate, byte[]>();
    private final int columns;
    private final int rows;

    /**
     * Tile (xi, yi) is cut at x = borderWidth + xi·tileWidth and y = borderHeight +
     * (rows−1−yi)·tileHeight. With 250-pixel tiles, 250-pixel borders and 3 rows, tile (1, 0)
     * starts at pixel (500, 750), in the bottom row of the block.
     */
    private TileBatch(@NonNull BufferedImage output, @NonNull String format, @NonNull TileCoordinate origin, int columnCount, int rowCount, int tileWidth, int tileHeight, int borderWidth, int borderHeight) throws IOException {
        this.origin = origin;
        this.columns = columnCount;
        this.rows = rowCount;
        // One buffer is reused for every tile: toByteArray copies out the current tile's bytes and
        // reset empties the buffer for the next one.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream(20000)) {
            TileCoordinate tile;
            byte[] data;
            for (int yi = 0; yi < this.rows; ++yi) {
                for (int xi = 0; xi < this.columns; ++xi) {
                    tile = this.tileAt(xi, yi);
                    // Image rows run top-down while tile rows run bottom-up.
                    BufferedImage part = output.getSubimage(borderWidth + xi * tileWidth, borderHeight + (this.rows - 1 - yi) * tileHeight, tileWidth, tileHeight);
                    try {
                        ImageEncoderFactory.forFormat(format).encode(part, stream);
                    }
                    catch (Exception e) {
                        // Encoder failures of any type become an IOException carrying only the
                        // original message.
                        throw new IOException(e.getMessage());
                    }
                    data = stream.toByteArray();
                    this.tiles.put(tile, data);
                    stream.reset();
                }
            }
        }
    }

    public TileBatch(@NonNull ProducerConfig config, @NonNull TileCoordinate tile, @NonNull BufferedImage output, @NonNull String format) throws IOException {
        this(output, format, tile, config.columnCount, config.rowCount, config.grid.tileWidthPix, config.grid.tileHeightPix, config.borderWidth, config.borderHeight);
    }

    private TileBatch(InputStream inputStream, int zoomStep, int columnCount, int rowCount) throws IOException {
        this.columns = columnCount;
        this.rows = rowCount;
        try (DataInputStream stream = new DataInputStream(inputStream)) {
            int nTiles = stream.readInt();
            // The product is computed as a long so large counts cannot overflow the check; a 3×3
            // batch accepts counts 0 through 9.
            if (nTiles < 0 || nTiles > (long)columnCount * rowCount) {
                throw new IOException("Invalid tile count in stream: " + nTiles);
            }
            for (int i = 0; i < nTiles; ++i) {
                int x = stream.readInt();
                int y = stream.readInt();
                TileCoordinate tile = new TileCoordinate(x, y, zoomStep);
                int length = stream.readInt();
                if (length < 0) {
                    throw new IOException("Invalid tile length in stream: " + length);
                }
                byte[] data = TileBatch.readBytes(stream, length);
                if (logger.isTraceEnabled()) {
                    logger.trace("Read tile (" + tile.toString() + ") from stream.");
                }
                this.tiles.put(tile, data);
            }
        }
        // If the stream held no tiles, findLowerLeft throws IllegalArgumentException.
        this.origin = TileBatch.findLowerLeft(this.tiles.keySet().iterator());
    }

    public TileBatch(@NonNull ProducerConfig config, @NonNull InputStream inputStream, int zoomStep) throws IOException {
        this(inputStream, zoomStep, config.columnCount, config.rowCount);
    }

    @NonNull
    private static byte[] readBytes(@NonNull DataInputStream stream, int length) throws IOException {
        // Reads exactly length bytes in chunks of up to 8192, because read may return fewer bytes
        // than requested. End of stream before that throws EOFException. The initial capacity is
        // capped so a large declared length is not allocated up front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = stream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @NonNull
    private static TileCoordinate findLowerLeft(@NonNull Iterator<TileCoordinate> iterator) {
        if (!iterator.hasNext()) {
            throw new IllegalArgumentException("Can't find lower left tile in empty set.");
        }
        TileCoordinate lowerLeft = iterator.next();
        while (iterator.hasNext()) {
            TileCoordinate current = iterator.next();
            if (current.tx > lowerLeft.tx || current.ty > lowerLeft.ty) continue;
            lowerLeft = current;
        }
        return lowerLeft;
    }

    @NonNull
    private TileCoordinate tileAt(int dx, int dy) {
        return new TileCoordinate(this.origin.tx + dx, this.origin.ty + dy, this.origin.zoomStep);
    }

    /**
     * The count written is always columns × rows, not the map size. Tiles are written row by row
     * from the bottom, columns left to right. The stream is flushed but not closed, so the
     * caller's stream stays open.
     */
    public final void write(@NonNull OutputStream outputStream) throws IOException {
        DataOutputStream stream = new DataOutputStream(outputStream);
        stream.writeInt(this.columns * this.rows);
        for (int yi = 0; yi < this.rows; ++yi) {
            for (int xi = 0; xi < this.columns; ++xi) {
                TileCoordinate tile = this.tileAt(xi, yi);
                stream.writeInt(tile.tx);
                stream.writeInt(tile.ty);
                byte[] data = this.tiles.get(tile);
                stream.writeInt(data.length);
                stream.write(data);
            }
        }
        stream.flush();
    }

    /**
     * Tiles are written in hash-map order. A repository error stops the loop, and tiles written
     * before it stay written.
     */
    public final void saveTo(@NonNull TileRepository repository) throws HttpStatusException {
        for (TileCoordinate tile : this.tiles.keySet()) {
            if (logger.isTraceEnabled()) {
                logger.trace("Writing tile (" + tile.toString() + ") to repository.");
            }
            repository.write(tile, this.tiles.get(tile));
        }
    }
}
