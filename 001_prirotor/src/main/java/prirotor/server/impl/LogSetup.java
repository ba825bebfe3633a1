package prirotor.server.impl;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

/**
 * Class to make sure Log4j does not throw warnings.
 */
public final class LogSetup
{
	private static boolean appenderInstalled = false;

	
	/**
	 * Make sure Log4j is configured to not print warnings about lacking appenders.
	 */
	private static void installAppender() 
			throws NoClassDefFoundError
	{
		// The flag is set before the appender is added, so even a failed first attempt is never
		// retried.
		if (appenderInstalled)
		{
			return;
		}
		
		appenderInstalled = true;
		
		final Logger rootLogger = Logger.getRootLogger();
		final NullAppender appender = new NullAppender();
		
		rootLogger.addAppender(appender);
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param name logger name.
	 */
	private LogSetup(final String name)
	{
		try
		{
			// Missing Log4j classes surface here as NoClassDefFoundError; the constructor swallows
			// it so callers work without Log4j on the classpath.
			installAppender();
			
			// The logger is fetched only for its side effect of being created; the result is
			// dropped.
			Logger.getLogger(name);
		}
		catch (NoClassDefFoundError err)
		{
			return;
		}
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param cls class used to generate logger name.
	 */
	private LogSetup(final Class cls)
	{
		try
		{
			installAppender();
			
			Logger.getLogger(cls);
		}
		catch (NoClassDefFoundError err)
		{
			return;
		}
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param cls class used to generate logger name.
	 * @param flag unused.
	 */
	public LogSetup(final Class cls, final byte flag)
	{
		this(cls);
	}
	
	
	/**
	 * Constructor.
	 * 
	 * @param name logger name.
	 * @param flag unused.
	 */
	public LogSetup(final String name, final byte flag)
	{
		this(name);
	}
}
