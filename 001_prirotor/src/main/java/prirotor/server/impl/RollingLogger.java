/*
 * Appends comma-separated event lines to a file through a dedicated log4j logger. Its appender
 * rolls the file over monthly, as set by the yyyy-MM date pattern. create builds it, the two log
 * methods write lines, and close detaches and closes the appender.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class RollingLogger {
  public static RollingLogger create(
      final String loggerName,
      final File file) throws IOException {
    return new RollingLogger(loggerName, file, "'.'yyyy-MM");
  }
  
  private RollingLogger(final String loggerName, final File file, final String suffix) throws IOException {
    logger = Logger.getLogger(loggerName);
    final MessageLayout messageLayout = new MessageLayout();
    final String filename = file.getAbsolutePath();
    appender = new DailyRollingFileAppender(messageLayout, filename, suffix);
    // Turning off additivity keeps these lines out of parent loggers' appenders, and level INFO
    // lets the info calls through.
    logger.setAdditivity(false);
    logger.addAppender(appender);
    logger.setLevel(Level.INFO);
  }
  
  public final void close() {
    logger.removeAllAppenders();
    appender.close();
  }
  
  public final void logEvent(final String ip, final String token, final String data) {
    final StringBuilder b = new StringBuilder();
    b.append(ip); b.append(',');
    b.append(token); b.append(',');
    b.append(Iso8601Dates.formatNow()); b.append(',');
    b.append(data);
    logger.info(b.toString());
  }
  
  public final void logEntries(final String ip, final String... entries) {
    final StringBuilder b = new StringBuilder();
    b.append(ip); b.append(',');
    b.append(Iso8601Dates.formatNow());
    // Entries are appended as they are, without quoting, so a comma inside an entry adds a column.
    for(String s: entries) { b.append(','); b.append(s); }
    logger.info(b.toString());
  }
  
  private final Logger logger;
  private final FileAppender appender;
}
