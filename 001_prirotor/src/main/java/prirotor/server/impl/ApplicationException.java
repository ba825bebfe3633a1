/*
 * Checked exception carrying a message and, optionally, an underlying cause.
 */
package prirotor.server.impl;

public final class ApplicationException extends Exception {

	public ApplicationException(final String message) {
		super(message);
	}

	public ApplicationException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
