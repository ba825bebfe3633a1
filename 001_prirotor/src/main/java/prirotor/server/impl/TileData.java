/*
 * Pairs a tile's encoded bytes with a timestamp, as returned by TileRepository.read.
 */
package prirotor.server.impl;

public final class TileData {
    public final byte[] data;
    public final long timestamp;

    public TileData(byte[] data, long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
    }
}
