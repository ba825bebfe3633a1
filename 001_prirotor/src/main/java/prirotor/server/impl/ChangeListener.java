package prirotor.server.impl;

/**
 * Told when something a layer shows has changed, for example when a loaded image has arrived.
 */
public interface ChangeListener {
    /**
     * Carries no details, so the listener must read again whatever it shows.
     */
    void changed();
}
