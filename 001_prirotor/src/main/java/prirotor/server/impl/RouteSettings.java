package prirotor.server.impl;

/** What a route search may use: the transportation's top speed and its access bit (RouteGraph.CAR...). */
public final class RouteSettings {
    /** Top speed in metres per second; slower segments are driven at their own speed. */
    public final float maxSpeed;
    /** Access bits of the transportation, tested against a segment's access by RouteGraph.canLeave. */
    public final int flags;

    /**
     * Neither value is checked here: a maxSpeed of 0 or below, or flags of 0, is stored as given.
     */
    public RouteSettings(float maxSpeed, int flags) {
        this.maxSpeed = maxSpeed;
        this.flags = flags;
    }
}
