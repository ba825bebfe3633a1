/*
 * Gets tile batches from another server over HTTP instead of rendering them. The constructor loads
 * the producer's configuration from "<baseUrl>/TilesInfo". produce POSTs the producer name, tile
 * column, tile row and zoom step to "<baseUrl>/Tiles". It decodes the binary reply into a
 * TileBatch, reading the layout that TileBatch.write emits.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.XmlParseException;

public final class RemoteTileProducer extends TileProducer {
    @NonNull
    private final ProducerConfig config;
    @NonNull
    private final String baseUrl;

    public RemoteTileProducer(@NonNull String name, @NonNull String baseUrl) throws IOException, XmlParseException, ConfigException {
        this.config = new ProducerConfig(name, baseUrl);
        this.baseUrl = baseUrl;
    }

    @Override
    @NonNull
    public final TileBatch produce(@NonNull TileCoordinate at) throws IOException {
        // Tile (12, 7) at zoom step 3 of producer "osm" gives "name=osm&tx=12&ty=7&zoomStep=3".
        String postData = "name=" + this.config.name + "&tx=" + at.tx + "&ty=" + at.ty + "&zoomStep=" + at.zoomStep;
        URL url = new URL(this.baseUrl + "/Tiles");
        URLConnection connection = url.openConnection();
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        try (OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream())) {
            wr.write(postData);
            wr.flush();
        }
        try (InputStream is = connection.getInputStream()) {
            // Tiles read from the reply are tagged with the requested zoom step, not a value from
            // the stream.
            return new TileBatch(this.config, is, at.zoomStep);
        }
    }

    @Override
    @NonNull
    public final ProducerConfig getConfig() {
        return this.config;
    }
}
