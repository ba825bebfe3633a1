package prirotor.server.impl;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.LoggingEvent;

/** An appender that does not flush the log file on every entry. This will make 
 * logging a lot more efficient. The drawback is that the log file is a bit behind 
 * reality, but no writes should be lost.
 */
public final class BufferedLineFileAppender extends FileAppender {
    /** The maximum number of lines that can be buffered.
     */
    private final int lineLimit;
    /**
     * Starts at 1, so with a limit of 40 the first flush happens on the 40th event, and after that
     * on every 40th.
     */
    private final AtomicInteger lineCounter = new AtomicInteger(1);
    private final Timer flushTimer = new Timer() ;
    private long lastFlushTime = System.currentTimeMillis() ;
    
    /** The line limit is always 40 lines; the argument is not used.
     */
    public BufferedLineFileAppender(int lineLimit) {
    	this(40, 600000) ;
    }
    
    
    
    private BufferedLineFileAppender(int lineLimit, int flushInterval) {
        if (lineLimit <= 0) {
            throw new IllegalArgumentException("Line limit can't be lower than 1") ;
        }
        this.lineLimit = lineLimit ;
        setBufferedIO(true) ;
        // Reserves 256 characters per line, so 40 lines give a 10240-character buffer.
        setBufferSize(lineLimit<<8) ;
        // Scheduled with a delay only, so the task runs once, flushInterval ms after construction.
        // It skips the flush when an event flush happened within the last half interval.
        this.flushTimer.schedule(new TimerTask() { public final void run() {
        	if (immediateFlush || !bufferedIO) return ;
        	
        	long ms = System.currentTimeMillis() ;
        	if (ms - lastFlushTime > flushInterval / 2) {
        		lastFlushTime = ms ;
        		qw.flush() ;
        	}
        }}, flushInterval) ;
    }
    
    
    
    protected final boolean shouldFlush(LoggingEvent event) {
        boolean shouldFlush = super.shouldFlush(event) ;
        if (shouldFlush) {
            return true ;
        }
        
        if (!this.bufferedIO) {
            return false ;
        }
        
        // The counter wraps modulo lineLimit, and a flush occurs when the value read is 0.
        if (this.lineLimit == 1 || this.lineCounter.getAndUpdate(x -> (x + 1) % this.lineLimit) == 0) {
            this.lastFlushTime = System.currentTimeMillis() ;
            return true ;
        }
        
        return false ;
    }
    
    
    
    public final synchronized void close() {
        // Cancels the timer first so its task cannot flush a writer that super.close() has already
        // closed.
        this.flushTimer.cancel() ;
        super.close() ;
    }
}
