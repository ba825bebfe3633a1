package prirotor;

import java.util.ArrayList;

import com.mivalor.debug.Logger;

import prirotor.misc.EventReceiver;
import prirotor.server.impl.BitReader;
import prirotor.server.impl.RoutePartLoader;

/**
 * A route made by the route server (route1's GenerateRoute), read from its route files. The info
 * file (sequence number -1) gives the length unit and, for each of the two resolutions (level 0
 * the full route, level 1 the simplified one), the parts with their bounds, segment counts and
 * running totals of length and time. The parts themselves (segments, names and points) are loaded
 * one at a time through the route's {@link RoutePartLoader}: on its task runner, or on the calling
 * thread when it has none, as the server does for a route it has just written.
 * <p>
 * Coordinates are integers in route units; the factors turn them into the coordinates of the
 * route's data (for example degrees).
 */
public final class Route
{
	public static final Logger logger = Logger.get("prirotor.Route");

	/** Number of values kept per part of the info file; see {@link #getIntValue}. */
	static final int VALUE_COUNT = 7;

	private final RoutePartLoader loader;
	private final double factorX;
	private final double factorY;
	private final int lengthUnit;
	private final RoutePart[][] parts;
	/**
	 * Which parts have been asked for; the array is also the lock for asking.
	 */
	private final boolean[][] requested;
	private final int[][][] values;
	private final ArrayList<EventReceiver> listeners = new ArrayList<EventReceiver>();
	/**
	 * Volatile so that a close on one thread is seen by the threads that load parts.
	 */
	private volatile boolean closed = false;

	/**
	 * Reads the info file of a route.
	 *
	 * @param loader loads the parts (its name is the route id)
	 * @param info the info file
	 * @param factorX factor from route units to data coordinates along x
	 * @param factorY factor from route units to data coordinates along y
	 * @throws RaveException if the info file is not a route's
	 */
	public Route(RoutePartLoader loader, BitReader info, double factorX, double factorY) throws RaveException
	{
		this.loader = loader;
		this.factorX = factorX;
		this.factorY = factorY;
		try
		{
			// Every value is a signed 32-bit integer; the reader reports running out of data as
			// IllegalStateException, caught below.
			lengthUnit = info.readSigned(32);
			int levels = info.readSigned(32);
			parts = new RoutePart[levels][];
			requested = new boolean[levels][];
			values = new int[levels][][];
			// Parts are numbered through the levels, so the parts of level 1 follow those of level 0.
			int number = 0;
			for (int level = 0; level < levels; level++)
			{
				int count = info.readSigned(32);
				parts[level] = new RoutePart[count];
				requested[level] = new boolean[count];
				values[level] = new int[count][VALUE_COUNT];
				for (int i = 0; i < count; i++)
				{
					for (int v = 0; v < VALUE_COUNT; v++)
					{
						values[level][i][v] = info.readSigned(32);
					}
					// The part keeps its array of seven values; its first four serve as its
					// bounds.
					parts[level][i] = new RoutePart(this, number++, values[level][i]);
				}
			}
		}
		catch (IllegalStateException e)
		{
			throw new RaveException("Invalid route data: " + e.getMessage());
		}
	}

	public final double getFactorX()
	{
		return factorX;
	}

	public final double getFactorY()
	{
		return factorY;
	}

	/** The EPSG code of the unit of the coordinates, such as 9122 for degrees or 9001 for metres. */
	public final int getLengthUnit()
	{
		return lengthUnit;
	}

	public final int getPartCount(int level)
	{
		return parts[level].length;
	}

	/**
	 * Returns a part if it is loaded. With load set, loading of a part not yet loaded is started;
	 * the part is returned if that already loaded it.
	 */
	public final RoutePart getPart(int level, int part, boolean load)
	{
		final RoutePart result = parts[level][part];
		// Without a task runner the part loads inside request, so loaded is read again below.
		if (!result.loaded && load)
		{
			request(level, part);
		}
		return result.loaded ? result : null;
	}

	/**
	 * A value of the info file for a part of level 0: 0 to 3 its bounds (min x, min y, max x,
	 * max y), 4 its segment count, 5 the length and 6 the time of the route up to the part's end.
	 */
	public final int getIntValue(int part, int index)
	{
		// Only level 0 is looked up here.
		return values[0][part][index];
	}

	/** Returns true if the bounds of a part meet the rectangle. */
	public final boolean isWithinBounds(int level, int part, int minX, int minY, int maxX, int maxY)
	{
		return parts[level][part].existsWithinBounds(minX, minY, maxX, maxY);
	}

	/** Starts loading the parts of a level that meet the rectangle; returns true once they have all loaded. */
	public final boolean load(int level, int minX, int minY, int maxX, int maxY)
	{
		boolean loaded = true;
		for (int i = 0; i < parts[level].length; i++)
		{
			if (!parts[level][i].loaded && isWithinBounds(level, i, minX, minY, maxX, maxY))
			{
				request(level, i);
				// True here only if the load already finished, as it does on the calling thread;
				// otherwise the caller asks again later.
				loaded &= parts[level][i].loaded;
			}
		}
		return loaded;
	}

	/** Each part is asked for once; a part whose loading failed stays unloaded. */
	private void request(int level, int part)
	{
		// Checking and marking under one lock means two threads never start the same part.
		synchronized (requested)
		{
			if (closed || requested[level][part])
			{
				return;
			}
			requested[level][part] = true;
		}
		// The task runs outside the lock, so a slow load on the calling thread holds no lock.
		final Runnable task = new RoutePartLoader.LoadTask(loader.name, parts[level][part], loader.loader, (byte) 0);
		if (loader.taskRunner == null)
		{
			task.run();
		}
		else
		{
			loader.taskRunner.execute(task);
		}
	}

	public final boolean isClosed()
	{
		return closed;
	}

	/** Closes the route: no more parts are loaded and the listeners are dropped. */
	public final void close()
	{
		// Requests check closed under the lock, so no load starts afterwards; parts already asked
		// for may still finish.
		closed = true;
		synchronized (listeners)
		{
			listeners.clear();
		}
	}

	/** Called when a part has been loaded; tells the load listeners. */
	public final void onPartLoaded()
	{
		final EventReceiver[] receivers;
		synchronized (listeners)
		{
			// Receivers are called on a copy, outside the lock, so one may add or remove listeners
			// while being told.
			receivers = listeners.toArray(new EventReceiver[listeners.size()]);
		}
		for (EventReceiver receiver : receivers)
		{
			receiver.event(this, "partLoaded", null, null);
		}
	}

	public final void addLoadListener(EventReceiver listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public final void removeLoadListener(EventReceiver listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}
}
