package prirotor.server.impl;

import java.util.Timer;

public final class Scheduler {

    public final Timer timer;

    /**
     * Constructs an instance of this class.
     */
    public Scheduler() {
        // The timer thread is not a daemon, so it keeps the JVM alive until it is cancelled.
        timer = new Timer();
    }

    /**
     * Constructs an instance of this class.
     *
     * @param name the scheduler name
     */
    public Scheduler(final String name) {
        timer = new Timer("Scheduler-" + name);
    }

}
