package prirotor.server.impl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A resource read from the class path, for <code>resource:</code> URLs; the URL's path is the
 * absolute resource name.
 */
public final class ClasspathResource extends UrlResource {

    /**
     * Opens the class path resource the URL names.
     *
     * @param url a <code>resource:</code> URL
     * @throws FileNotFoundException if there is no such resource
     */
    public ClasspathResource(final Url url) throws IOException {
        super(url, open(url));
    }

    private static InputStream open(final Url url) throws FileNotFoundException {
        // A path starting with "/" is taken as an absolute resource name. Without it, the name is
        // resolved relative to this class's package. A missing resource gives null.
        final InputStream in = ClasspathResource.class.getResourceAsStream(url.getPath());
        if (in == null) {
            throw new FileNotFoundException("Resource not found: " + url);
        }
        return in;
    }
}
