package prirotor;

import prirotor.server.impl.BitReader;
import prirotor.server.impl.DatasetSource;
import prirotor.server.impl.HandleDatasetSource;
import prirotor.server.impl.RoutePartLoader;
import prirotor.server.impl.TaskRunner;
import prirotor.server.impl.Url;
import prirotor.server.impl.UrlReader;

/**
 * Makes routes from the route ids of a route server: reads a route's info file from the server's
 * GetRoute (sequence number -1) and hands the route to a callback; its parts are then loaded on
 * this factory's threads.
 */
public final class RouteFactory
{
	private final String url;
	private final String scheme;
	private final double factorX;
	private final double factorY;
	/**
	 * Two threads shared by route creation and the loading of the parts of every route made here.
	 */
	private final TaskRunner runner = new TaskRunner(2, "RouteFactory");

	/**
	 * @param url the route server's URL, ending in a slash (for example http://host/prirotor/route1/)
	 * @param scheme the routing scheme, or null
	 * @param factorX factor from route units to data coordinates along x
	 * @param factorY factor from route units to data coordinates along y
	 */
	public RouteFactory(String url, String scheme, double factorX, double factorY)
	{
		this.url = url;
		this.scheme = scheme;
		this.factorX = factorX;
		this.factorY = factorY;
	}

	/** Reads the route with the given id on another thread and tells the callback. */
	public final void createRouteAsync(final String routeId, final RouteCreationCallback callback)
	{
		runner.execute(new Runnable() {
			@Override
			public void run()
			{
				final Route route;
				try
				{
					final DatasetSource source = new HandleDatasetSource(Url.parse(url));
					// Sequence number -1 is the route's info file.
					final byte[] info = UrlReader.open(source.openDataset(routeId, -1)).readAll();
					final BitReader reader = new BitReader();
					reader.setData(info, 0, info.length);
					// The loader gets this factory's runner, so the route's parts load on these
					// threads.
					route = new Route(new RoutePartLoader(routeId, runner, source), reader, factorX, factorY);
				}
				catch (Exception e)
				{
					// Any failure, from a bad URL to invalid route data, goes to the callback
					// instead of being lost on the worker thread.
					Route.logger.error("Could not read route " + routeId, e);
					callback.exceptionWhileCreatingRoute(e);
					return;
				}
				// Called outside the try, so an exception thrown by the callback is not reported
				// as a failed route.
				callback.routeCreated(route);
			}
		});
	}

	public final String serverUrl()
	{
		return url;
	}

	/** The routing scheme, or null if none was given. */
	public final String scheme()
	{
		return scheme;
	}
}
