package prirotor.server.impl;

/** Thrown when a route search ends without reaching its target. */
public final class NoRouteException extends Exception {
    public NoRouteException() {
        this("No route found");
    }

    public NoRouteException(String message) {
        super(message);
    }
}
