/*
 * Forwards each LogHandler call to the log4j logger of the given name, mapping warning to warn;
 * only error passes a Throwable along.
 */
package prirotor.server.impl;

import com.mivalor.debug.LogHandler;

import org.apache.log4j.Logger;

public final class Log4jLogHandler implements LogHandler {
	public final void debug(String loggerName, String message) {
		Logger.getLogger(loggerName).debug(message) ;
	}
	
	
	
	public final void info(String loggerName, String message) {
		Logger.getLogger(loggerName).info(message) ;
	}
	
	
	
	public final void warning(String loggerName, String message) {
		Logger.getLogger(loggerName).warn(message) ;
	}
	
	
	
	public final void error(String loggerName, String message, Throwable t) {
		Logger.getLogger(loggerName).error(message, t) ;
	}
}
