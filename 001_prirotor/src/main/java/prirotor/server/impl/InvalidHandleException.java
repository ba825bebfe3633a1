package prirotor.server.impl;

/** Thrown when a vector handle is genuine but no longer valid: it has expired or is used from another address. */
public final class InvalidHandleException extends Exception {

	/**
	 * The message is all this carries; there is no cause.
	 */
	public InvalidHandleException(final String message) {
		super(message);
	}
}
