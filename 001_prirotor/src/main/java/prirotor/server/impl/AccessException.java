package prirotor.server.impl;

/** Thrown when a vector handle can not be read: it is missing, forged or damaged. */
public final class AccessException extends Exception {

	/**
	 * This is a checked exception. AbstractVectorServlet.parseHandle answers it with 999998.
	 */
	public AccessException(final String message) {
		super(message);
	}
}
