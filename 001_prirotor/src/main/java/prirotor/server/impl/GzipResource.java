package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * A gzip-compressed resource, read uncompressed: wraps the stream of another resource.
 */
public final class GzipResource extends UrlResource {

    private final UrlResource compressed;

    /**
     * @param url the URL of the resource
     * @param compressed the open resource with the compressed data; its stream is taken here
     * @throws IOException if the data does not start with a gzip header
     */
    public GzipResource(final Url url, final UrlResource compressed) throws IOException {
        super(url, open(compressed));
        this.compressed = compressed;
    }

    /**
     * Opened in a static helper because the stream has to exist before the super constructor runs,
     * ahead of any field assignment.
     */
    private static InputStream open(final UrlResource compressed) throws IOException {
        // The GZIPInputStream constructor reads the gzip header at once, so a bad header fails
        // here rather than on the first read.
        final InputStream in = compressed.getInputStream();
        try {
            return new GZIPInputStream(in);
        } catch (IOException e) {
            // Closing the compressed stream when the header is bad keeps a failed constructor from
            // leaving it open.
            in.close();
            throw e;
        }
    }

    /**
     * @see UrlResource#getContentType()
     */
    @Override
    public String getContentType() {
        // The type is the one of the compressed resource, not a gzip type.
        return compressed.getContentType();
    }
}
