/*
 * Checked error thrown by ShapeFactory for impossible counts or part indices.
 */
package prirotor.server.impl;

public final class ShapefileFormatException extends Exception {

	public ShapefileFormatException() {
		super();
	}

	public ShapefileFormatException(String message) {
		super(message);
	}
}
