package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.TTCCLayout;

/**
 * Sends log4j output to rolling files and keeps the server's level in step with the settings.
 */
public final class ServerLogManager {
	
	private static final Logger log = Logger.getLogger("prirotor.server.LogManager");
	private final ServerSettings model;
	
	public ServerLogManager(File logDir, ServerSettings model, boolean disableFileLogs) throws IOException {
		
		this.model = model;
		
		// The com.mivalor debug logging is sent through log4j, with or without file logs.
		com.mivalor.debug.Logger.setHandler(new Log4jLogHandler());
		
		// With file logs disabled no appender is attached here, but the level is still applied and
		// followed.
		if (!disableFileLogs) {
			
			// The prirotor and com.mivalor loggers share main.log; everything else reaching the root
			// goes to external.log.
			attachAppenders(new File(logDir, "main.log"),
					Logger.getLogger("prirotor"),
					Logger.getLogger("com.mivalor"));
			
			attachAppenders(new File(logDir, "external.log"),
					Logger.getRootLogger());
		}

		// The level is applied once now and again on every settings change.
		this.model.addListener(new ModelListener() {

			@Override
			public final void modelChanged() {

				applyLevel();
			}
		});
		
		applyLevel();
	}

	private static void attachAppenders(File out, Logger... loggers) throws IOException {
		
		final TTCCLayout layout = new TTCCLayout();
		// Timestamps are written in UTC with a literal Z, for example 20240101T120000,000Z is not
		// local time.
		final SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss,SSS'Z'", Locale.US);
		final TimeZone utc = TimeZone.getTimeZone("UTC");

		dateFmt.setTimeZone(utc);
		layout.setDateFormat(dateFmt, utc);

		// Each call builds its own appender, so main.log and external.log roll apart, while the
		// loggers of one call share a file.
		final RollingFileAppender rfa = new RollingFileAppender(layout, out.toString());
		
		rfa.setEncoding("UTF-8");
		// Each file rolls at 500 KB, keeping up to 99 backups, so about 50 MB per log.
		rfa.setMaxFileSize("500KB");
		rfa.setMaxBackupIndex(99);
		
		for (final Logger logger : loggers) {
			// Additivity off keeps these events from being written again to external.log by the
			// root appender.
			logger.setAdditivity(false);
			logger.addAppender(rfa);
		}
	}
	
	/**
	 * Closes the server's log files (main.log and external.log).
	 */
	public static void shutdown() {
		// Only RollingFileAppenders of these three loggers are removed and closed; any other
		// appender stays attached.
		for (final Logger logger : new Logger[] {Logger.getLogger("prirotor"), Logger.getLogger("com.mivalor"), Logger.getRootLogger()}) {
			for (final Object appender : Collections.list(logger.getAllAppenders())) {
				if (appender instanceof RollingFileAppender) {
					logger.removeAppender((RollingFileAppender) appender);
					((RollingFileAppender) appender).close();
				}
			}
		}
	}

	public static void initialize() {
		
		// Do nothing.  Call this to make sure LogManager is loaded and initialized.
		// The constructor does all the work.
	}
	
	private void applyLevel() {
		
		final Level level = this.model.getLogLevel();
		
		if (log.isInfoEnabled()) log.info("Setting server log level to " + level.toString() + ".");

		// Set the prirotor log level.
		Logger.getLogger("prirotor.server").setLevel(level);
		
		// Set the root logger to the same level as any local logging.
		Logger.getRootLogger().setLevel(level);
		
		if (log.isDebugEnabled()) log.debug("Server log level changed to " + level.toString() + ".");
	}
}
