package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A log of access events. Either a named log file, one comma-separated line per event after its
 * timestamp (plain, or rolled over monthly), or a folder whose target is set later and that gets
 * one file a day, written line by line as given.
 */
public final class AccessLog {
	private final @Nullable Logger logger;
	private final @Nullable FileAppender appender;
	private final DatedFileLogger daily = new DatedFileLogger(new SimpleDateFormat("yyyy-MM-dd")) {
		@Override
		public final long nextRollover(long timestamp) {
			final Calendar next = Calendar.getInstance();
			next.setTimeInMillis(timestamp);
			next.set(Calendar.HOUR_OF_DAY, 0);
			next.set(Calendar.MINUTE, 0);
			next.set(Calendar.SECOND, 0);
			next.set(Calendar.MILLISECOND, 0);
			// Calendar.add carries over month and year ends, so 31 December moves on to 1 January.
			next.add(Calendar.DAY_OF_YEAR, 1);
			return next.getTimeInMillis() - 1;
		}
	};

	/** A log whose folder is set with {@link #setUrl}; nothing is written until then. */
	public AccessLog() {
		this.logger = null;
		this.appender = null;
	}

	public AccessLog(String loggerName, File file, AccessLogFormat format, boolean buffered) throws IOException {
		// The file must have a parent directory. It is created if it is missing.
		file.getParentFile().mkdirs();
		final FileAppender fileAppender;
		if (format == AccessLogFormat.PLAIN) {
			fileAppender = buffered ? new BufferedLineFileAppender(40) : new FileAppender();
			fileAppender.setLayout(new MessageLayout());
			fileAppender.setFile(file.getAbsolutePath());
			fileAppender.setEncoding("UTF-8");
			fileAppender.activateOptions();
		} else {
			// Every format other than PLAIN, DEFAULT included, rolls over monthly. Old months get
			// "." and the year-month appended to the name.
			fileAppender = new DailyRollingFileAppender(new MessageLayout(), file.getAbsolutePath(), "'.'yyyy-MM");
		}
		this.appender = fileAppender;
		this.logger = Logger.getLogger(loggerName);
		// Without this, events would also reach the appenders of parent loggers.
		this.logger.setAdditivity(false);
		this.logger.addAppender(fileAppender);
		this.logger.setLevel(Level.INFO);
	}

	/** Writes the time and the given fields as one comma-separated line. */
	public final void logEvent(String... fields) {
		// A log made with the folder-only constructor has no logger, so events are dropped.
		if (this.logger == null) {
			return;
		}
		final StringBuilder b = new StringBuilder(Iso8601Dates.formatNow());
		for (final String field : fields) {
			b.append(',').append(field);
		}
		this.logger.info(b.toString());
	}

	public final void setUrl(@Nullable Url folder) {
		this.daily.setLogTarget(folder);
	}

	public final @Nullable Url getUrl() {
		return this.daily.getLogTarget();
	}

	public final boolean isEnabled() {
		return this.daily.isLogging();
	}

	/** Writes the text as is to the day's file; the caller includes the newline. */
	public final void write(String text) {
		this.daily.log(text);
	}

	public final void close() {
		// appender is set whenever logger is, so both are closed together.
		this.daily.stopLogging();
		if (this.logger != null) {
			this.logger.removeAppender(this.appender);
			this.appender.close();
		}
	}
}
