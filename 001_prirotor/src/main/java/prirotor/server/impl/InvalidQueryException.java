package prirotor.server.impl;

/**
 * A query text that can not be understood (a syntax error, or a dataset it defines that can not be
 * read, see ParseErrorException); the servlet answers it as an invalid parameter.
 */
public class InvalidQueryException extends RuntimeException
{
	/**
	 * Unchecked, so it needs no throws clause. processQuery turns it into an
	 * InvalidParameterException.
	 */
	public InvalidQueryException()
	{
	}

	public InvalidQueryException(String message)
	{
		super(message);
	}
}
