package com.mivalor.debug;

/**
 * Receives the messages of {@link Logger}s.
 */
public interface LogHandler
{
	void debug(String loggerName, String message);

	void info(String loggerName, String message);

	void warning(String loggerName, String message);

	/**
	 * t is null when Logger.error is called without a throwable.
	 */
	void error(String loggerName, String message, Throwable t);
}
