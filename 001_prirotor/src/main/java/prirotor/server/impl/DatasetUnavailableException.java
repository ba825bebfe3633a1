package prirotor.server.impl;

import prirotor.RaveException;

/**
 * Thrown when a dataset that a layer or service needs can not be opened.
 */
public final class DatasetUnavailableException extends RaveException {
    /**
     * Carries only a message, with no cause.
     */
    public DatasetUnavailableException(String message) {
        super(message);
    }
}
