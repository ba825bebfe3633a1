/*
 * Helpers for answering route requests. writeRouteSegments turns a Route into a RouteSegments
 * group of elements through a ResponseWriter. The other static methods report internal errors and
 * build or normalize ids and sizes. Only logRoute uses the module held by the instance.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.text.DecimalFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import prirotor.Route;
import prirotor.server.routemodule.RouteModule1;

/**
 * Writes the RouteSegment elements of a generated route, logs route
 * requests and builds route ids.
 */
final class RouteSender {
	private static final ImmutableSet<String> allowedSizes = ImmutableSet.of("S", "M", "L");
	final RouteModule1 module;
	static final Logger logger = Logger.getLogger("prirotor.server.routemodule.GeneratedRouteSender");

	public RouteSender(RouteModule1 module) {
		this.module = module;
	}

	/**
	 * @param name
	 *        routing scheme name (optional, the default scheme's name is used when null)
	 */
	void logRoute(HttpServletRequest req, String name, RoutingScheme defaultRouting) {
		if (name == null) {
			name = defaultRouting.name;
		}
		var reqIP = RequestUtil.getNormalizedClientAddress(req);
		// The client address is normalized in every case, but it is logged only when the module
		// turns access logging on.
		if (module.logAccess) {
			module.accessLog.logEvent(reqIP, "GR", name);
		}
	}

	static void writeRouteSegments(Route route, ResponseWriter writer, boolean includePath) {
		RouteStepList list = new RouteStepList(route);
		// Point coordinates are multiplied by these per-axis route factors before they are
		// formatted.
		Coordinate2D factor = new Coordinate2D(route.getFactorX(), route.getFactorY());

		writer.beginGroup("RouteSegments");

		for (var segment : list.steps) {
			writer.beginElement("RouteSegment");
			writer.writeField("length", segment.length + "");
			writer.writeField("time", segment.time + "");
			writer.writeField("roadName", segment.roadName);
			writer.writeField("roadType", RouteStep.describeType(segment.roadType));
			writer.writeField("turnType", RouteStep.describeTypeOrEmpty(segment.turnType));
			writer.writeField("turnAngle", segment.turnAngle + "");
			writer.writeField("endDirection", segment.endDirection + "");

			if (includePath) {
				// A new formatter is made for each segment that includes its path.
				DecimalFormat decimalFormat = RouteStep.createFormatter();
				String pointStr = "";
				for (CoordinatePoint pointIt : segment.points) {
					// posList is a space-separated x y sequence with a trailing space; two points
					// give "x1 y1 x2 y2 ".
					pointStr += decimalFormat.format(pointIt.x * factor.x) + " " + decimalFormat.format(pointIt.y * factor.y) + " ";
				}

				writer.writeField("posList", pointStr);
			}

			writer.endElement();
		}

		writer.endGroup();
	}

	static void sendInternalError(HttpServletRequest req, HttpServletResponse resp, Exception ie) throws IOException {
		// The client gets only a generic INTERNAL_ERROR message, and the exception itself goes to
		// the log.
		ServerUtil.writeError(req, resp, "INTERNAL_ERROR", "Could not generate response!");

		logger.error("RouteIterator threw exception", ie);
	}

	/**
	 * Create a new route id.
	 */
	static String buildRouteId(String prefix, long lastAllocatedRouteNumber) {
		String result = "R" + prefix + Long.toString(lastAllocatedRouteNumber);
		// The check letter XORs the id's hash with 55 and masks it to 16 bits, so the value is
		// non-negative. Taking it modulo 25 then gives 0 to 24, which maps to the letters A
		// through Y.
		int hash = ((result.hashCode() ^ 55) & 65535) % 25;
		char checkChar = (char) (65 + hash);
		return result + checkChar;
	}

	static String normalizeSize(String size) {
		// Any size other than S, M or L, including null, becomes M.
		if (!allowedSizes.contains(size)) {
			size = "M";
		}
		return size;
	}
}
