package prirotor;

/**
 * A failure reported by the server or one of its modules, with a message for the user.
 */
public class RaveException extends Exception
{
	/**
	 * Checked, so every caller of a server or module call handles or declares it.
	 */
	public RaveException(String message)
	{
		super(message);
	}
}
