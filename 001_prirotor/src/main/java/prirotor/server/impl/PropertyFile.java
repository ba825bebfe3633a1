package prirotor.server.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Text content loaded from a resource location.
 * 
 */
public final class PropertyFile {
	/**
	 * Property values by name.
	 */
	public final Map<String, String>	properties	= new HashMap<>();
	/**
	 * The whole resource decoded as UTF-8. The properties map starts empty, and load never fills
	 * it.
	 */
	public final String					content;

	private PropertyFile(final String content) {
		this.content = content;
	}

	/**
	 * Loads the content from the given location.
	 */
	public static PropertyFile load(final Url location) throws IOException {
		final UrlResource resource = UrlResource.builder(location).open();
		try {
			final byte[] bytes = Streams.readAll(resource.getInputStream());
			return new PropertyFile(ServerUtil.utf8String(bytes));

		} finally {
			// Runs whether reading and decoding succeed or fail.
			resource.stream.close();
		}
	}
}
