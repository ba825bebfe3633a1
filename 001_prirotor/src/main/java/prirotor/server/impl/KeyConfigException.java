package prirotor.server.impl;

/** Exception for invalid key configuration, carrying an ordinary message. */
public final class KeyConfigException extends Exception {

	/**
	 * The message is passed through unchanged.
	 */
	public KeyConfigException(final String message) {
		super(message);
	}

}
