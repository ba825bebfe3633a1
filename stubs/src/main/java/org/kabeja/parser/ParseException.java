/*
 * Stand-in for kabeja's org.kabeja.parser.ParseException (kabeja is not served by Maven Central): the DXF data
 * could not be read.
 */
package org.kabeja.parser;

@SuppressWarnings("serial")
public class ParseException extends Exception
{
	public ParseException(final String message)
	{
		super(message);
	}

	public ParseException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
