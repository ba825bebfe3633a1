package prirotor.server.impl;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Logs messages to a regular text file that gets rolled-over at the times given
 * by nextRollover. The calling code must produce the proper string. No 
 * such thing as automated timestamps is built-in.
 */
public abstract class DatedFileLogger {
	/**
	 * All instances share this one logger for their own diagnostics, whatever the target folder.
	 */
	private static final Logger LOGGER = Logger.getLogger("prirotor.server.misc.logging.PeriodicalLog") ;
	private final SimpleDateFormat dateFormat ;
	private @Nullable Url logTarget ;
	private @Nullable Writer writer ;
	private long rolloverTime ;
	
	
	
	/** Creates a new logger that creates a new log file with the given pattern
	 * after every rollover.
	 * Pattern should only contain the filename, not path or extension. The latter
	 * will be appended automatically.
	 */
	public DatedFileLogger(@NonNull SimpleDateFormat fileNameFormat) {
		this.rolloverTime = 0 ;
		this.dateFormat = fileNameFormat ;
	}
	
	
	
	/** Should produce the time at which the log file must be switched, considering 
	 * the current time.
	 * Keep in mind that at this moment, we are any time <= nextRollover.
	 */
	public abstract long nextRollover(long timestamp) ;
	
	
	
	public final synchronized void setLogTarget(@Nullable Url outputFolder) {
		this.stopLogging() ;
		// Any previous writer is closed before validation, so a rejected folder still ends the
		// current logging.
		if (outputFolder != null && !outputFolder.protocol.equals("file")) {
			throw new IllegalArgumentException("Can only log to files.") ;
		}
		this.logTarget = outputFolder ;
	}
	
	
	
	public final synchronized @Nullable Url getLogTarget() {
		return this.logTarget ;
	}
	
	
	
	public final synchronized boolean isLogging() {
		if (this.logTarget != null) {
			return true ;
		}
		else {
			return false ;
		}
	}
	
	
	
	private synchronized void openWriter() throws IOException {
		this.closeWriter() ;
		
		long now = System.currentTimeMillis() ;
		Date date = new Date(now) ;
		// The path is concatenated directly, so the target path has to end with a separator.
		// Otherwise the date is glued onto the last folder name.
		String logfile = this.logTarget.getPath() + this.dateFormat.format(date) + ".txt" ;
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creating log " + logfile) ;
		}
		
		// Opens in append mode, so reopening within the same period continues the existing file.
		FileOutputStream output = new FileOutputStream(logfile, true) ;
		OutputStreamWriter outputWriter = new OutputStreamWriter(output, "UTF-8") ;
		this.writer = new BufferedWriter(outputWriter) ;
		// The rollover is computed from the open time, not the time of the first line.
		this.rolloverTime = this.nextRollover(now) ;
	}
	
	
	
	/** Logs the given text as-is. The caller must include any newline character.
	 */
	public final synchronized void log(@NonNull String line) {
		if (!this.isLogging()) {
			return ;
		}
		try {
			this.ensureOpen() ;
			Writer writer = this.writer ;
			writer.write(line) ;
			// Flushes on every line so that nothing sits in the buffer if the process dies.
			writer.flush() ;
		}
		catch (IOException e) {
			LOGGER.warn("Failed to log to " + this.logTarget) ;
			// One failed write disables logging until setLogTarget is called again.
			this.stopLogging() ;
		}
	}
	
	
	
	private synchronized void ensureOpen() throws IOException {
		if (this.writer == null || this.isExpired()) {
			this.openWriter() ;
		}
	}
	
	
	
	private synchronized boolean isExpired() {
		long now = System.currentTimeMillis() ;
		// Strictly later, so a line logged exactly at rolloverTime still goes to the old file. The
		// initial 0 always counts as expired.
		return now > this.rolloverTime ;
	}
	
	
	
	public final synchronized void stopLogging() {
		this.closeWriter() ;
		this.logTarget = null ;
	}
	
	
	
	private synchronized void closeWriter() {
		Writer writer = this.writer ;
		if (writer != null) {
			try {
				writer.close() ;
			}
			catch (IOException e) {
				LOGGER.warn("Failed to close log file " + this.logTarget, e) ;
			}
			this.writer = null ;
		}
	}
}
