/*
 * Passes reads of a resource's input stream straight through and, on close, hands the resource to
 * RemoteSession.release instead of closing the stream itself.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * The input stream of a resource that releases the resource when closed.
 */
final class InputStreamWrapper extends InputStream {
    private final UrlResource resource;
    private final InputStream in;

    InputStreamWrapper(UrlResource resource) {
        this.resource = resource;
        // The stream is fetched once, at construction, so every later read uses that same stream.
        this.in = resource.getInputStream();
    }

    @Override
    public final int read() throws IOException {
        return in.read();
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        // Overridden so that bulk reads reach the wrapped stream directly, rather than going
        // through InputStream's default of one read() call per byte.
        return in.read(b, off, len);
    }

    @Override
    public final void close() throws IOException {
        RemoteSession.release(resource);
    }
}
