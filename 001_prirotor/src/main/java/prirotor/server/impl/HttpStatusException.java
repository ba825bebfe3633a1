/*
 * Checked exception carrying an HTTP status code and an optional cause; AbstractDiagnosticsServlet
 * sends that code as the error response. Every constructor that is given no code uses 500.
 */
package prirotor.server.impl;

public final class HttpStatusException extends Exception {

	public final int	statusCode;

	public HttpStatusException(final String message) {
		this(message, null);
	}

	public HttpStatusException(final int statusCode) {
		// The byte argument is never read; it only selects the three-argument constructor.
		this(null, statusCode, (byte) 0);
	}

	public HttpStatusException(final Throwable e) {
		this(null, e);
	}

	public HttpStatusException(final String message, final Throwable e) {
		this(e, 500, (byte) 0);
	}

	public HttpStatusException(final Throwable e, final int statusCode) {
		// The given status code is stored as is.
		this(e, statusCode, (byte) 0);
	}

	public HttpStatusException(final Throwable e, final int statusCode, final byte dispatchDummy) {
		super(e);
		this.statusCode = statusCode;
	}
}
