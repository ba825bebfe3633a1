package prirotor.server.impl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Standard Base64 (RFC 4648, with padding) for keys, checksums and HTTP Basic credentials.
 */
public final class AuthEncoder {
	/**
	 * The encoder holds no state of its own, so this one instance is shared by all callers.
	 */
	private static final AuthEncoder instance = new AuthEncoder();

	private AuthEncoder() {
	}

	public static AuthEncoder getInstance() {
		return instance;
	}

	public String encode(final byte[] data) {
		// One line without breaks, padded with '='.
		return Base64.getEncoder().encodeToString(data);
	}

	/** Encodes the UTF-8 bytes of the text, as for "user:password" in a Basic Authorization header. */
	public String encode(final String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @throws IllegalArgumentException if the text is not Base64
	 */
	public byte[] decode(final String text) {
		// The basic decoder rejects line breaks; keys written over several lines go through
		// decodeKey.
		return Base64.getDecoder().decode(text);
	}

	/**
	 * Decodes a key as written in a configuration file, where line breaks and other characters
	 * outside the Base64 alphabet are skipped.
	 */
	public byte[] decodeKey(final String key) {
		return Base64.getMimeDecoder().decode(key);
	}
}
