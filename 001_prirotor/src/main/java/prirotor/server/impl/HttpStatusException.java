package prirotor.server.impl;

public final class HttpStatusException extends Exception {

	public final int	statusCode;

	public HttpStatusException(final String message) {
		this(message, null);
	}

	public HttpStatusException(final int statusCode) {
		this(null, statusCode, (byte) 0);
	}

	public HttpStatusException(final Throwable e) {
		this(null, e);
	}

	public HttpStatusException(final String message, final Throwable e) {
		this(e, 500, (byte) 0);
	}

	public HttpStatusException(final Throwable e, final int statusCode) {
		// The status is always 406 (not acceptable); the given code is not used.
		this(e, 406, (byte) 0);
	}

	public HttpStatusException(final Throwable e, final int statusCode, final byte dispatchDummy) {
		super(e);
		this.statusCode = statusCode;
	}
}
