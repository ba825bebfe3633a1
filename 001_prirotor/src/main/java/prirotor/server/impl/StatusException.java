package prirotor.server.impl;

/**
 * A failed request of the geo-analytics services, carrying the status code the servlet answers
 * with. Subclasses set their own code (471/473 data sources, 570 failed operations); a plain one
 * answers 500.
 */
public class StatusException extends Exception
{
	/**
	 * This stays 500 unless the (String, int) constructor or a subclass sets it.
	 */
	protected int statusCode = 500;

	public StatusException()
	{
	}

	public StatusException(String message)
	{
		super(message);
	}

	public StatusException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public StatusException(Throwable cause)
	{
		super(cause);
	}

	public StatusException(String message, int statusCode)
	{
		super(message);
		this.statusCode = statusCode;
	}

	public final int getStatusCode()
	{
		return statusCode;
	}
}
