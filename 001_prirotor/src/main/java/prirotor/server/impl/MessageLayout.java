/*
 * log4j layout that prints only the rendered message plus a newline; returning true from
 * ignoresThrowable leaves stack traces to the appender.
 */
package prirotor.server.impl;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public final class MessageLayout extends Layout {
  public final void activateOptions() {  }
  
  public final String format(final LoggingEvent event) {
    return event.getRenderedMessage() + "\n";
  }

  public final boolean ignoresThrowable() {
    return true;
  }
}
