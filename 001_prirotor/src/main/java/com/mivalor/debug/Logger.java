package com.mivalor.debug;

/**
 * A named logger that hands its messages to the installed {@link LogHandler}; messages are
 * dropped until one is installed.
 */
public final class Logger
{
	private static volatile LogHandler handler;

	private final String name;

	private Logger(String name)
	{
		this.name = name;
	}

	/**
	 * Every call makes a new instance; loggers are not cached.
	 */
	public static Logger get(String name)
	{
		return new Logger(name);
	}

	public static void setHandler(LogHandler newHandler)
	{
		handler = newHandler;
	}

	public void debug(String message)
	{
		// The handler is read once, so a concurrent setHandler(null) between the check and the
		// call cannot fail.
		final LogHandler h = handler;
		if (h != null) h.debug(name, message);
	}

	public void info(String message)
	{
		final LogHandler h = handler;
		if (h != null) h.info(name, message);
	}

	public void warning(String message)
	{
		final LogHandler h = handler;
		if (h != null) h.warning(name, message);
	}

	public void error(String message)
	{
		error(message, null);
	}

	public void error(String message, Throwable t)
	{
		final LogHandler h = handler;
		if (h != null) h.error(name, message, t);
	}
}
