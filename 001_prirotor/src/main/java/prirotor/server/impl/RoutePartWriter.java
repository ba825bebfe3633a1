package prirotor.server.impl;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import prirotor.IntArray;
import prirotor.PointArray;

/**
 * Writes the files of a route that prirotor.Route and RoutePart read back: the info file (sequence
 * number -1) and the part files, numbered through level 0 (the full route) and level 1 (its points
 * thinned to within maxLowResError route units). All values are 32-bit words of a bit stream
 * written like the datasets' (BitStreamWriter, ServerUtil.writeBitStream):
 * <ul>
 * <li>info: the length unit (EPSG code), the level count, then per level its part count and per part
 * min x, min y, max x, max y, the segment count and the route's length (metres) and time
 * (seconds) up to the part's end;</li>
 * <li>part: the segment count, per segment its type, length, time, start and end direction, the
 * end of its points and its name (byte count, UTF-8 bytes of 8 bits), then the point count, the
 * x values and the y values.</li>
 * </ul>
 * A segment's points start at the last point of the segment before it in the same part.
 */
final class RoutePartWriter {
	/** At most this many part files, sequence numbers 0 to 99. */
	private static final int MAX_PARTS = 100;

	private static final class Segment {
		int type;
		String name;
		int length;
		int time;
		int[] xs;
		int[] ys;
	}

	private final ArrayList<Segment> segments = new ArrayList<Segment>();
	private final int lengthUnit;
	private final int coordType;
	private final double yScale;

	/**
	 * @param coordType 1 when route units are degrees (times yScale), 0 when metres
	 * @param yScale factor from route units to the data's y coordinate
	 */
	RoutePartWriter(final int coordType, final double yScale) {
		this.coordType = coordType;
		this.yScale = yScale;
		// The info file's first word: one code when route units are degrees, the other for metres.
		this.lengthUnit = coordType == 1 ? 9122 : 9001;
	}

	/** Adds a segment; one with fewer than two different points is left out. */
	final void add(final int type, final String name, final int length, final int time, final PointArray points) {
		final Segment s = new Segment();
		final IntArray xs = new IntArray();
		final IntArray ys = new IntArray();
		for (int i = 0; i < points.size(); i++) {
			// Only consecutive repeats are dropped; a segment of A, A keeps one point and is left
			// out.
			if (xs.size() == 0 || xs.get(xs.size() - 1) != points.getX(i) || ys.get(ys.size() - 1) != points.getY(i)) {
				xs.add(points.getX(i));
				ys.add(points.getY(i));
			}
		}
		if (xs.size() < 2) {
			return;
		}
		s.type = type;
		s.name = name == null ? "" : name;
		s.length = length;
		s.time = time;
		s.xs = toArray(xs);
		s.ys = toArray(ys);
		segments.add(s);
	}

	/** Marks the end of the last segment as a via point. */
	final void markVia() {
		if (!segments.isEmpty()) {
			// Does nothing when add has left out every segment so far.
			segments.get(segments.size() - 1).type = 14;
		}
	}

	final int getLength() {
		int length = 0;
		for (final Segment s : segments) {
			length += s.length;
		}
		return length;
	}

	/**
	 * Writes the route's files into directory, named by ServerUtil.formatRouteId.
	 *
	 * @param partPoints the number of points a part should not pass, unless one segment has more
	 * @param lowResError how far level 1 may stray from the route, in route units
	 */
	final void write(final File directory, final String routeId, int partPoints, final int lowResError)
			throws IOException {
		final ArrayList<Segment> thinned = new ArrayList<Segment>();
		for (final Segment s : segments) {
			final Segment t = new Segment();
			t.type = s.type;
			t.name = s.name;
			t.length = s.length;
			t.time = s.time;
			final boolean[] keep = new boolean[s.xs.length];
			// Both ends are kept so thinned segments still join end to start.
			keep[0] = true;
			keep[keep.length - 1] = true;
			thin(s.xs, s.ys, 0, keep.length - 1, lowResError, keep);
			final IntArray xs = new IntArray();
			final IntArray ys = new IntArray();
			for (int i = 0; i < keep.length; i++) {
				if (keep[i]) {
					xs.add(s.xs[i]);
					ys.add(s.ys[i]);
				}
			}
			t.xs = toArray(xs);
			t.ys = toArray(ys);
			thinned.add(t);
		}

		ArrayList<ArrayList<Segment>> full;
		ArrayList<ArrayList<Segment>> low;
		while (true) {
			full = split(segments, partPoints);
			low = split(thinned, partPoints);
			// Part files share numbers 0 to 99 across both levels; doubling ends at latest when
			// each level is one part.
			if (full.size() + low.size() <= MAX_PARTS) {
				break;
			}
			partPoints *= 2;
		}

		directory.mkdirs();
		final BitStreamWriter info = new BitStreamWriter();
		info.writeValue(lengthUnit, 32);
		info.writeValue(2, 32);
		int number = 0;
		// Level 0 takes the first numbers and level 1 continues from there; the info file, number
		// -1, is written last.
		for (final ArrayList<ArrayList<Segment>> level : List.of(full, low)) {
			info.writeValue(level.size(), 32);
			// Length and time restart per level and run on across its parts, giving totals up to
			// each part's end.
			int length = 0;
			int time = 0;
			for (final ArrayList<Segment> part : level) {
				// Every part holds a segment of two points or more, so these bounds are always
				// replaced.
				final int[] bounds = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
				for (final Segment s : part) {
					for (int i = 0; i < s.xs.length; i++) {
						bounds[0] = Math.min(bounds[0], s.xs[i]);
						bounds[1] = Math.min(bounds[1], s.ys[i]);
						bounds[2] = Math.max(bounds[2], s.xs[i]);
						bounds[3] = Math.max(bounds[3], s.ys[i]);
					}
					length += s.length;
					time += s.time;
				}
				for (final int b : bounds) {
					info.writeValue(b, 32);
				}
				info.writeValue(part.size(), 32);
				info.writeValue(length, 32);
				info.writeValue(time, 32);
				writeFile(new File(directory, ServerUtil.formatRouteId(routeId, number++)), writePart(part));
			}
		}
		writeFile(new File(directory, ServerUtil.formatRouteId(routeId, -1)), info);
	}

	private BitStreamWriter writePart(final ArrayList<Segment> part) {
		final BitStreamWriter out = new BitStreamWriter();
		out.writeValue(part.size(), 32);
		int points = 0;
		for (final Segment s : part) {
			// The end index in the part's point list: segments of 3 and 4 points end at 3 and 6,
			// total 6.
			points += points == 0 ? s.xs.length : s.xs.length - 1;
			out.writeValue(s.type, 32);
			out.writeValue(s.length, 32);
			out.writeValue(s.time, 32);
			out.writeValue(bearing(s.xs, s.ys, 0, 1), 32);
			out.writeValue(bearing(s.xs, s.ys, s.xs.length - 2, s.xs.length - 1), 32);
			out.writeValue(points, 32);
			final byte[] name = s.name.getBytes(StandardCharsets.UTF_8);
			out.writeValue(name.length, 32);
			for (final byte b : name) {
				// Masked so UTF-8 bytes above 127 are written as 128 to 255, not negative.
				out.writeValue(b & 0xff, 8);
			}
		}
		out.writeValue(points, 32);
		for (int axis = 0; axis < 2; axis++) {
			boolean first = true;
			for (final Segment s : part) {
				final int[] values = axis == 0 ? s.xs : s.ys;
				// Each segment after the first starts at the point the one before ends at.
				for (int i = first ? 0 : 1; i < values.length; i++) {
					out.writeValue(values[i], 32);
				}
				first = false;
			}
		}
		return out;
	}

	private static void writeFile(final File file, final BitStreamWriter data) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			ServerUtil.writeBitStream(data, out);
		}
	}

	/** Cuts the segments into parts of about partPoints points each, at least one segment a part. */
	private static ArrayList<ArrayList<Segment>> split(final ArrayList<Segment> segments, final int partPoints) {
		final ArrayList<ArrayList<Segment>> parts = new ArrayList<ArrayList<Segment>>();
		ArrayList<Segment> part = null;
		int points = 0;
		for (final Segment s : segments) {
			// A segment that alone passes partPoints still gets a part. Shared points count twice
			// here: partPoints 10 with segments of 4, 4, 4 gives parts [4, 4] and [4].
			if (part == null || points + s.xs.length > partPoints) {
				part = new ArrayList<Segment>();
				parts.add(part);
				points = 0;
			}
			part.add(s);
			points += s.xs.length;
		}
		return parts;
	}

	/** The compass bearing in degrees (0 north, 90 east) from point a to point b. */
	private int bearing(final int[] xs, final int[] ys, final int a, final int b) {
		// Degree x spans shrink by the cosine of the latitude, ys[a] times yScale.
		final double aspect = coordType == 1 ? Math.cos(ys[a] * yScale * Math.PI / 180) : 1;
		final double degrees = Math.toDegrees(Math.atan2((xs[b] - xs[a]) * aspect, ys[b] - ys[a]));
		// atan2(x, y) measures from north toward east; 359.6 rounds to 360 and wraps to 0, -90
		// becomes 270.
		return ((int) Math.round(degrees) + 360) % 360;
	}

	/** Douglas-Peucker: keeps the points between first and last that lie farther than tolerance. */
	private static void thin(final int[] xs, final int[] ys, final int first, final int last, final int tolerance,
			final boolean[] keep) {
		if (last - first < 2) {
			return;
		}
		final double dx = xs[last] - xs[first];
		final double dy = ys[last] - ys[first];
		final double norm = Math.sqrt(dx * dx + dy * dy);
		int farthest = -1;
		double max = tolerance;
		for (int i = first + 1; i < last; i++) {
			final double px = xs[i] - xs[first];
			final double py = ys[i] - ys[first];
			// Distance to the infinite line through first and last; when they coincide, distance
			// to that point.
			final double d = norm == 0 ? Math.sqrt(px * px + py * py) : Math.abs(px * dy - py * dx) / norm;
			// Only points strictly farther than tolerance are kept; tolerance 0 keeps every point
			// off the line.
			if (d > max) {
				max = d;
				farthest = i;
			}
		}
		if (farthest >= 0) {
			keep[farthest] = true;
			thin(xs, ys, first, farthest, tolerance, keep);
			thin(xs, ys, farthest, last, tolerance, keep);
		}
	}

	private static int[] toArray(final IntArray values) {
		final int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}
}
