package prirotor;

/**
 * Receives the outcome of {@link RouteFactory#createRouteAsync}, on the factory's thread.
 */
public interface RouteCreationCallback
{
	/** The route's info file was read; its parts load when asked for. */
	void routeCreated(Route route);

	/** The route could not be read. */
	void exceptionWhileCreatingRoute(Exception e);
}
