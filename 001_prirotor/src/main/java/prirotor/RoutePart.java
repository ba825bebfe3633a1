package prirotor;

import java.nio.charset.StandardCharsets;

import prirotor.server.impl.BitReader;

/**
 * One part of a route: a run of segments (one road each, between two manoeuvre points) and their
 * points. A segment's points run from {@link #getPointsBegin} to {@link #getPointsEnd} (exclusive),
 * so each segment after the first starts at the last point of the one before it. Directions are
 * compass bearings in degrees (0 north, 90 east).
 * <p>
 * The segment data is {@link #data}, read from the part's file; until {@link #loaded} is set the
 * getters have nothing to read.
 */
public final class RoutePart
{
	/** The route this part belongs to. */
	public final Route route;

	/** The segments and points, filled by {@link Data#load}. */
	public final Data data = new Data();

	/** Set once {@link #data} is loaded. */
	public volatile boolean loaded = false;

	private final int number;

	/** min x, min y, max x, max y as given by the route's info file. */
	private final int[] bounds;

	RoutePart(Route route, int number, int[] bounds)
	{
		this.route = route;
		this.number = number;
		// The part's array of seven info values; only the first four are read here.
		this.bounds = bounds;
	}

	/** The sequence number of the part's file. */
	public final int number()
	{
		return number;
	}

	public final int getSegmentCount()
	{
		return data.types.length;
	}

	/** The segment's type: a road class below 10, or one of 10 roundabout, 11 ramp, 12 ferry, 14 via. */
	public final short getType(int segment)
	{
		return data.types[segment];
	}

	public final String getName(int segment)
	{
		return data.names[segment];
	}

	/** Length in metres. */
	public final int getLength(int segment)
	{
		return data.lengths[segment];
	}

	/** Time in seconds. */
	public final int getTime(int segment)
	{
		return data.times[segment];
	}

	public final short getStartDirection(int segment)
	{
		return data.startDirections[segment];
	}

	public final short getEndDirection(int segment)
	{
		return data.endDirections[segment];
	}

	public final int[] getXPoints()
	{
		return data.xs;
	}

	public final int[] getYPoints()
	{
		return data.ys;
	}

	public final int getPointsBegin(int segment)
	{
		// Segments share their boundary point: pointsEnd {4, 7} gives segment 0 points 0 to 3 and
		// segment 1 points 3 to 6.
		return segment == 0 ? 0 : data.pointsEnd[segment - 1] - 1;
	}

	public final int getPointsEnd(int segment)
	{
		return data.pointsEnd[segment];
	}

	/** Returns true if the part's bounds meet the rectangle. */
	public final boolean existsWithinBounds(int minX, int minY, int maxX, int maxY)
	{
		// Edges that touch count as meeting, since every comparison includes equality: max x 10
		// meets a rectangle with min x 10.
		return bounds[0] <= maxX && bounds[2] >= minX && bounds[1] <= maxY && bounds[3] >= minY;
	}

	/**
	 * The contents of a part file, 32-bit values throughout: the segment count; for each segment
	 * its type, length, time, start and end direction, the end of its points and its name (the
	 * byte count and the UTF-8 bytes); then the point count, the x values and the y values.
	 */
	public static final class Data
	{
		/**
		 * Empty rather than null, so getSegmentCount gives 0 before loading.
		 */
		short[] types = new short[0];
		String[] names;
		int[] lengths;
		int[] times;
		short[] startDirections;
		short[] endDirections;
		int[] pointsEnd;
		int[] xs;
		int[] ys;

		public final void load(BitReader reader) throws RaveException
		{
			try
			{
				final int count = reader.readSigned(32);
				final short[] types = new short[count];
				names = new String[count];
				lengths = new int[count];
				times = new int[count];
				startDirections = new short[count];
				endDirections = new short[count];
				pointsEnd = new int[count];
				for (int i = 0; i < count; i++)
				{
					// Types and directions are 32 bits in the file and kept as shorts.
					types[i] = (short) reader.readSigned(32);
					lengths[i] = reader.readSigned(32);
					times[i] = reader.readSigned(32);
					startDirections[i] = (short) reader.readSigned(32);
					endDirections[i] = (short) reader.readSigned(32);
					pointsEnd[i] = reader.readSigned(32);
					// A negative byte count throws NegativeArraySizeException, turned into a
					// RaveException below.
					final byte[] name = new byte[reader.readSigned(32)];
					for (int k = 0; k < name.length; k++)
					{
						name[k] = (byte) reader.readBits(8);
					}
					names[i] = new String(name, StandardCharsets.UTF_8);
				}
				final int points = reader.readSigned(32);
				xs = new int[points];
				ys = new int[points];
				for (int i = 0; i < points; i++)
				{
					xs[i] = reader.readSigned(32);
				}
				for (int i = 0; i < points; i++)
				{
					ys[i] = reader.readSigned(32);
				}
				// Set last: the segment count comes from this array.
				this.types = types;
			}
			catch (IllegalStateException | NegativeArraySizeException e)
			{
				// On failure the other arrays may hold what was read so far, while types keeps its
				// earlier value.
				throw new RaveException("Invalid route part: " + e.getMessage());
			}
		}
	}
}
