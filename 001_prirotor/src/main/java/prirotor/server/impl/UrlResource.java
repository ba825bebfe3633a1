package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A resource opened from a Url, holding one stream that getInputStream hands out once.
 */
public abstract class UrlResource {

//==========================================================================
// Fields

    public final InputStream stream;

    public final Url url;

//==========================================================================
// Constructor

    /**
     * Constructs an instance of this class.
     *
     * @param url the URL of this resource
     * @param stream the stream for this resource
     */
    public UrlResource(final Url url,
            final InputStream stream) {

        this.url = url;
        this.stream = stream;
    }


//==========================================================================
// Methods

    /**
     * Constructs a new <code>Resource</code> builder using the specified URI.
     *
     * @param uri the URI of this resource
     * @return a newly constructed <code>Builder</code>
     */
    public static Builder builder(final Url uri) {
        return new Builder(uri);
    }

    /**
     * Returns the content type of this resource.
     *
     * @return the content type of this resource, or <code>null</code> if unknown
     */
    public String getContentType() {
        // Unknown unless a subclass overrides it.
        return null;
    }

    /**
     * Returns the input stream of this resource. The stream can only be acquired once.
     *
     * @return the input stream of this resource
     */
    public final InputStream getInputStream() {
        // The flag lets the stream be handed out once, so only one caller reads and closes it; the
        // public field bypasses the check.
        if (streamTaken) {
            throw new IllegalStateException("Input stream can only be acquired once.");
        } else {
            streamTaken = true;
            return stream;
        }
    }

    /**
     * Set by the first getInputStream call and never reset.
     */
    private boolean streamTaken = false;


//==========================================================================
// Inner Classes

    /**
     * A <code>Resource</code> builder.
     */
    public static final class Builder {

        final Url url;
        public String contentType = null;
        public boolean keepAlive = false;
        private boolean opened = false;

        public boolean gzipped = false;

        /**
         * Handed to HttpResource.create as they are; only HTTP resources receive them, as does
         * contentType.
         */
        public Hashtable headers = new Hashtable();


        /**
         * Constructs an instance of this class.
         *
         * @param uri the URI of this resource
         */
        private Builder(final Url uri) {
            // A null URL fails here, when the builder is made, rather than on open.
            ServerUtil.requireNonNull(uri, "url");
            this.url = uri;
        }


        /**
         * Opens the resource represented by this <code>Builder</code>.
         *
         * @return an open resource
         */
        public final UrlResource open()
                throws HttpResource.HttpException, IOException {
            final UrlResource resource;
            // The class path test comes first, so a resource URL is never read as a file or over
            // HTTP.
            if (url.isResource()) {
                resource = new ClasspathResource(url);
            } else if (url.protocol.equals("file")) {
                resource = new FileResource(url);
            } else {
                // Certificates are always validated by HttpResource.create, and redirects are
                // never followed.
                resource = HttpResource.create(url, contentType, false, false, headers);
            }

            // The gzip wrapper applies only when gzipped is set and the URL ends in ".gz".
            if (gzipped && url.toString().endsWith(".gz")) {
                // The wrapper is given the resource already opened above.
                return new GzipResource(url, resource);
            } else {
                return resource;
            }
        }

    }

}
