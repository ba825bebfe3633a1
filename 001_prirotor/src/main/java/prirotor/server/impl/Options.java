/*
 * Plain mutable holder of five public settings; defaults give length 1, two steps left, direction
 * 0, clockwise.
 */
package prirotor.server.impl;

public final class Options {
    public boolean secondLeg = false;

    public int legLength = 1;

    public int stepsLeft = 2;

    public int direction = 0;

    public boolean clockwise = true;

    public Options() {

    }
    
    /**
     * Sets only direction and clockwise; the other fields keep their defaults.
     */
    public Options(final int direction_, final boolean clockwise_)
    {
    	direction = direction_;
    	clockwise = clockwise_;
    }
}
