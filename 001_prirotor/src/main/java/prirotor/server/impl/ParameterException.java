package prirotor.server.impl;

/**
 * An exception thrown when a request parameter causes problems.
 */
public final class ParameterException extends Exception {
    /**
     * This may be null; getRequiredParameter always passes null here.
     */
    final String parameterName;

    /**
     * Creates a parameter exception.
     * @param msg an error message
     * @param parameterName the name of the problematic parameter
     */
    public ParameterException(final String msg, final String parameterName) {
        // The message is the only description of the failure; the parameter name is kept
        // separately.
        super(msg);
        
        this.parameterName = parameterName;
    }
}
