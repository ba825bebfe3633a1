/*
 * Stores encoded tiles by coordinate, with existence checks (optionally since a timestamp),
 * timestamped reads, writes and close.
 */
package prirotor.server.impl;

public interface TileRepository {
    boolean exists(TileCoordinate tile) throws HttpStatusException;

    boolean existsSince(TileCoordinate tile, long timestamp) throws HttpStatusException;

    TileData read(TileCoordinate tile) throws HttpStatusException;

    void write(TileCoordinate tile, byte[] data) throws HttpStatusException;

    void close();
}
