package prirotor.server.impl;

import javax.servlet.http.HttpServletResponse;

/**
 * A request parameter, or a dataset named by one, that an operation can not use; answered with 400.
 */
public final class InvalidParameterException extends StatusException
{
	public InvalidParameterException(String message)
	{
		super(message);
		// Each constructor sets the status after super, so all three forms answer with 400.
		this.statusCode = HttpServletResponse.SC_BAD_REQUEST;
	}

	public InvalidParameterException(Throwable cause)
	{
		super(cause);
		this.statusCode = HttpServletResponse.SC_BAD_REQUEST;
	}

	public InvalidParameterException(String message, Throwable cause)
	{
		super(message, cause);
		this.statusCode = HttpServletResponse.SC_BAD_REQUEST;
	}
}
