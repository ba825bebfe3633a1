package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole of a file, class path resource or web document a {@link Url} names.
 */
public final class UrlReader
{
	private final Url url;

	private UrlReader(Url url)
	{
		this.url = url;
	}

	public static UrlReader open(Url url)
	{
		return new UrlReader(url);
	}

	/** Returns every byte; an HTTP error status fails as an IOException. */
	public final byte[] readAll() throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new builder on each call, since a resource hands out its stream only once;
		// try-with-resources closes it even when the copy fails.
		try (InputStream in = UrlResource.builder(url).open().getInputStream())
		{
			Streams.copy(in, out);
		}
		return out.toByteArray();
	}
}
