package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class HttpResource extends UrlResource {

//==================================================================================================
// Fields

    private static final String[] REJECTED_HEADERS =
            {"Expect", "Content-Type", "Content-Length", "Connection", "Transfer-Encoding"};

    private final String contentType;

//==================================================================================================
// Constructor

    /**
     * Constructs an instance of this class.
     *
     * @param url the URL of this resource
     * @param stream the stream for this resource
     * @param contentType the content type for this resource, or <code>null</code> if unknown
     */
    public HttpResource(final Url url,
            final InputStream stream,
            final String contentType) {

        super(url, stream);
        this.contentType = contentType;
    }

//==================================================================================================

    public static HttpResource create(
            final Url url,
            final String contentType,
            boolean trustAll,
            final boolean followRedirects,
            final Hashtable headers) throws HttpException, IOException {

        if (headers != null) {
            for (int i = 0; i < REJECTED_HEADERS.length; i++) {
                // Matching uses Hashtable keys, so case counts: "content-type" is not rejected.
                if (headers.containsKey(REJECTED_HEADERS[i])) {
                    throw new IllegalArgumentException(
                            "The " + REJECTED_HEADERS[i] + " header may not be set."
                    );
                }
            }
        }

        return DefaultHttpResource.open(
                url,
                contentType,
                trustAll,
                followRedirects,
                headers);
    }

//==================================================================================================

    /**
     * @see UrlResource#getContentType()
     */
    @Override
    public final String getContentType() {
        return contentType;
    }

//==================================================================================================
// Inner Classes

    /**
     * An exception thrown to indicate that an HTTP-specific problem has occurred.
     */
    public final static class HttpException extends IOException {

        /**
         * Constructs an instance of this exception.
         *
         * @param host the host that the exception occurred on
         * @param status the HTTP response code
         * @param message a detail message about the exception
         */
        public HttpException(final String host, final int status, final String message) {
            // host and status are not kept; only the message is passed on.
            super(message);
        }
    }
}
