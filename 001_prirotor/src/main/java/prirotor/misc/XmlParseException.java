/*
 * Checked exception for XML configuration errors, carrying only a message.
 */
package prirotor.misc;

public final class XmlParseException extends Exception
{

	public XmlParseException(String message)
	{
		super(message);
	}

}
