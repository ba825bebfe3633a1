/*
 * Contract for producers: return the tile batch for a coordinate and expose the producer's
 * configuration.
 */
package prirotor.server.impl;

import java.io.IOException;

public abstract class TileProducer {
    public abstract TileBatch produce(TileCoordinate tile) throws IOException;

    public abstract ProducerConfig getConfig();
}
