/*
 * Checked exception that carries only a descriptive message.
 */
package prirotor.server.impl;

public final class ValidationException extends Exception {

	public ValidationException(final String message) {
		super(message);
	}
}
