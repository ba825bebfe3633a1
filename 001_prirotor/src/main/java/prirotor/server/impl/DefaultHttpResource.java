package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An HTTP or HTTPS resource fetched with a GET request through <code>HttpURLConnection</code>.
 */
public final class DefaultHttpResource extends HttpResource {

//==================================================================================================
// Constructor

    private DefaultHttpResource(final Url url, final InputStream stream, final String contentType) {
        super(url, stream, contentType);
    }

//==================================================================================================

    /**
     * Sends the request and opens the response body.
     *
     * @param url an <code>http:</code> or <code>https:</code> URL
     * @param contentType the Content-Type header to send, or <code>null</code>
     * @param trustAll accept any server certificate and host name on HTTPS
     * @param followRedirects follow redirects of the server
     * @param headers further request headers, names to values, or <code>null</code>
     * @return the open resource with the content type of the response
     * @throws HttpException if the server answers with a status of 400 or above
     */
    static HttpResource open(
            final Url url,
            final String contentType,
            final boolean trustAll,
            final boolean followRedirects,
            final Hashtable headers) throws HttpException, IOException {

        final HttpURLConnection connection =
                (HttpURLConnection) new URL(url.toString()).openConnection();
        // trustAll only takes effect for HTTPS; a plain HTTP connection ignores it.
        if (trustAll && connection instanceof HttpsURLConnection) {
            trustAll((HttpsURLConnection) connection);
        }
        connection.setInstanceFollowRedirects(followRedirects);
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (headers != null) {
            // Keys must be Strings or the cast throws ClassCastException; values are sent as
            // String.valueOf of whatever they hold.
            for (final Enumeration names = headers.keys(); names.hasMoreElements();) {
                final String name = (String) names.nextElement();
                connection.setRequestProperty(name, String.valueOf(headers.get(name)));
            }
        }

        // getResponseCode sends the request, so every header has to be set before this.
        final int status = connection.getResponseCode();
        if (status >= 400) {
            final String message = connection.getResponseMessage();
            // Disconnected here because no stream is handed out for the caller to close.
            connection.disconnect();
            // getURL gives the address that answered, which after a followed redirect can be
            // another host than the one asked.
            throw new HttpException(connection.getURL().getHost(), status,
                    "HTTP " + status + (message == null ? "" : " " + message) + " for " + url);
        }
        // The caller owns the response stream from here on and has to close it.
        return new DefaultHttpResource(url, connection.getInputStream(), connection.getContentType());
    }

    /**
     * Changes only this connection: every certificate chain is accepted, no issuers are listed and
     * every host name matches.
     */
    private static void trustAll(final HttpsURLConnection connection) throws IOException {
        final TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {trustManager}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
        } catch (GeneralSecurityException e) {
            // Failures of the TLS setup come out as IOException, which open already declares.
            throw new IOException(e.getMessage(), e);
        }
    }
}
