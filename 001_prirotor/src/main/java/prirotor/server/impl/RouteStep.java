package prirotor.server.impl;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * One step of a route description: a stretch of one road from one manoeuvre to the next.
 */
final class RouteStep {
	/**
	 * Names of the segment types: below 10 the road classes, then the special kinds of road and
	 * the via point (a segment that ends at a via point has type 14).
	 */
	private static final String[] TYPE_NAMES = { "Class0", "Class1", "Class2", "Class3", "Class4", "Class5",
		"Class6", "Class7", "Class8", "Class9", "Roundabout", "Ramp", "Ferry", "", "Via" };

	/** In metres. */
	final int length;
	/** In seconds. */
	final int time;
	final String roadName;
	/** The type of the step's first segment. */
	final int roadType;
	/** The kind of manoeuvre that begins the step: a special segment type, 0 for a plain turn. */
	final int turnType;
	/** The turn at the start of the step in degrees, between -180 and 180, positive to the right. */
	final int turnAngle;
	/** The bearing at the end of the step in degrees. */
	final int endDirection;
	final List<CoordinatePoint> points;

	RouteStep(final int length, final int time, final String roadName, final int roadType, final int turnType,
			final int turnAngle, final int endDirection, final List<CoordinatePoint> points) {
		this.length = length;
		this.time = time;
		this.roadName = roadName;
		this.roadType = roadType;
		this.turnType = turnType;
		this.turnAngle = turnAngle;
		this.endDirection = endDirection;
		this.points = points;
	}

	static String describeType(final int type) {
		// Types outside the table, and 13, whose name is empty, give "Unknown".
		return type >= 0 && type < TYPE_NAMES.length && !TYPE_NAMES[type].isEmpty() ? TYPE_NAMES[type] : "Unknown";
	}

	/** The name of a special type (10 and up), or "" for a plain road. */
	static String describeTypeOrEmpty(final int type) {
		// Every type below 10 gives "", negative ones included. 13 and anything above 14 give
		// "Unknown".
		return type >= 10 ? describeType(type) : "";
	}

	/** Formats coordinates with a point and up to seven decimals. */
	static DecimalFormat createFormatter() {
		// Each call builds a new instance, because DecimalFormat must not be shared between
		// threads without locking. Locale.US keeps the separator a point in any default locale, so
		// 12.34567891 gives "12.3456789" and 5.0 gives "5".
		return new DecimalFormat("0.#######", DecimalFormatSymbols.getInstance(Locale.US));
	}
}
