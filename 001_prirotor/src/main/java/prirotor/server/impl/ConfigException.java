package prirotor.server.impl;

/**
 * Thrown when a configuration value is missing or invalid.
 */
public class ConfigException extends Exception
{
	/**
	 * The message is used as given; ConfigParseException puts the node in front of it.
	 */
	public ConfigException(String message)
	{
		super(message);
	}
}
