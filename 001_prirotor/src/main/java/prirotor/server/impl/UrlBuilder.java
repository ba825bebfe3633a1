package prirotor.server.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Builds a URL from a base address and query parameters, which are URL-encoded as UTF-8.
 */
public final class UrlBuilder {
	@NonNull
	private final StringBuilder url;

	/** Whether the URL holds a query part yet, so the next parameter is joined with '&'. */
	private boolean hasQuery;

	public UrlBuilder(@NonNull final String base) {
		this.url = new StringBuilder(base);
		// A base that already holds '?' gets its first parameter joined with '&': "h/p?a=1" plus
		// ("b", "c d") gives "h/p?a=1&b=c+d".
		this.hasQuery = base.indexOf('?') >= 0;
	}

	public final @NonNull UrlBuilder addParameter(@NonNull final String name, @NonNull final String value) {
		this.url.append(this.hasQuery ? '&' : '?').append(encode(name)).append('=').append(encode(value));
		this.hasQuery = true;
		return this;
	}

	private static @NonNull String encode(@NonNull final String text) {
		try {
			// Form encoding: a space becomes '+', not "%20".
			return URLEncoder.encode(text, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public final @NonNull String toString() {
		return this.url.toString();
	}
}
