package prirotor.server.impl;

/**
 * Moves a position forwards.
 */
public interface Stepper
{
    /**
     * Performs the step.
     *
     * @return true on success
     */
    public boolean advance();
}
