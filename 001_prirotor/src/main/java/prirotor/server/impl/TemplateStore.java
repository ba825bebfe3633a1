package prirotor.server.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTML template read once, with the values its ${name} placeholders are filled with.
 */
public final class TemplateStore {
	public final String content;
	/**
	 * Callers fill these values; the map is a plain HashMap.
	 */
	public final Map<String, String> values = new HashMap<>();

	private TemplateStore(final String content) {
		this.content = content;
	}

	/** Reads the template, UTF-8, from a file or class path resource. */
	public static TemplateStore load(final Url url) throws IOException {
		// The bytes are read whole and decoded as UTF-8, whatever the source declares.
		return new TemplateStore(new String(UrlReader.open(url).readAll(), StandardCharsets.UTF_8));
	}
}
