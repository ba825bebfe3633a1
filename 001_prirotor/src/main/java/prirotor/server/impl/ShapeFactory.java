/*
 * Turns little-endian shape record bodies from an InputStream into JTS geometries: a Point, a
 * MultiPolygon or a MultiLineString. The two multi-part readers share one sequence: skip the
 * bounding box, read and check the part and point counts, read the part start indices, slice the
 * XY coordinates into parts, then consume the optional M and Z blocks so the stream ends past the
 * record. Polygon parts are sorted by ring orientation into shells and holes. Each hole is then
 * given to every shell that contains it.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.EndianUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public final class ShapeFactory {
	
	/**
	 * Used only to report polygon rings dropped because their orientation cannot be computed.
	 */
	private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.shapefile.ShapeFactory");

	/**
	 * Default precision model; every geometry built by this instance comes from this one factory.
	 */
	private final GeometryFactory geometryFactory = new GeometryFactory();

	/**
	 * Only X and Y are kept; the M and Z values are read and discarded so the stream stays
	 * aligned. The M values of Z shapes are optional and are read only when the record holds them.
	 */
	public final Point readPoint(InputStream stream, boolean includeMeasures, boolean includeZ) throws IOException {

		double x = EndianUtils.readSwappedDouble(stream);
		double y = EndianUtils.readSwappedDouble(stream);

		Coordinate coordinate = new Coordinate(x, y);

		// The available() guard makes the trailing value optional: when a point record ends after
		// Y, nothing more is read.
		if (includeMeasures && stream.available() > 0) {
			// Skip measures
			EndianUtils.readSwappedDouble(stream);
		}

		if (includeZ && stream.available() > 0) {
			// Skip Z
			EndianUtils.readSwappedDouble(stream);
		}

		return geometryFactory.createPoint(coordinate);
	}

	/**
	 * Consumes one whole polygon record; the caller must have the stream positioned at its
	 * bounding box.
	 */
	public final MultiPolygon readPolygon(InputStream stream, boolean includeMeasures, boolean includeZ) throws IOException, ShapefileFormatException {

		// The box values are read only to advance the stream and are never used.
		double minX = EndianUtils.readSwappedDouble(stream);
		double minY = EndianUtils.readSwappedDouble(stream);
		double maxX = EndianUtils.readSwappedDouble(stream);
		double maxY = EndianUtils.readSwappedDouble(stream);

		int partCount = readPartCount(stream);
		int pointCount = readPointCount(stream, partCount);

		// The indices are validated before any coordinates are read, so a bad record throws with
		// the coordinate block still unread.
		int[] partIndices = readPartIndices(stream, partCount);
		checkPartIndices(partIndices, pointCount);
		Coordinate[] coordinates = readCoordinates(stream, pointCount);

		List<Coordinate[]> shells = new ArrayList<>();
		List<Coordinate[]> interiorRings = new LinkedList<>();
		int currentIndex = 0;
		for (int partIndex = 0; partIndex < partCount; partIndex++) {

			// Check if we are at the end of the current array.
			int nextIndex = (partIndex < partCount - 1) ? partIndices[partIndex + 1] : coordinates.length;
			// Example: indices {0, 5} with 9 points give parts [0,5) and [5,9); equal indices give
			// an empty part.
			Coordinate[] part = Arrays.copyOfRange(coordinates, currentIndex, nextIndex);
			currentIndex = nextIndex;

			// Check part orientation
			try {
				// Clockwise rings are shells and counter-clockwise rings are holes; JTS throws
				// IllegalArgumentException for rings it cannot orient, such as ones with too few
				// points.
				if (Orientation.isCCW(part)) {
					interiorRings.add(part);
				} else {
					shells.add(part);
				}
			} catch (IllegalArgumentException ex) {
				// The ring is dropped but the rest of the record is still read, so one bad ring
				// does not fail the record.
				logger.debug("Skipping ring due to '" + ex.getMessage() + "'");
			}
		}

		// Create the list of interiors.
		List<LinearRing> rings = new ArrayList<>();
		// Each shell yields exactly one polygon, in file order.
		List<Polygon> polygons = new ArrayList<>();
		for (Coordinate[] shell : shells) {

			// Test if this is really an interior ring
			for (Coordinate[] hole : interiorRings) {

				// A hole belongs to the shell when both of its middle points lie inside it.
				boolean middlePointIsIn = PointLocation.isInRing(hole[hole.length / 2], shell);
				// Needs hole.length of at least 2, which the ring-orientation check above
				// guarantees. A hole that lies in several shells is added to each.
				boolean minusMiddlePointIsIn = middlePointIsIn && PointLocation.isInRing(hole[(hole.length / 2) - 1], shell);
				if (middlePointIsIn && minusMiddlePointIsIn) {
					LinearRing ring = geometryFactory.createLinearRing(hole);
					rings.add(ring);
				}
			}
			// The array is copied out of the reused rings list before it is cleared for the next
			// shell.
			Polygon polygon = geometryFactory.createPolygon(geometryFactory.createLinearRing(shell), rings.toArray(new LinearRing[rings.size()]));
			polygons.add(polygon);
			rings.clear();
		}

		// M block first, then Z; each is min, max and one double per point, e.g. 5 points skip 7
		// doubles (56 bytes).
		skipMeasures(stream, includeMeasures, pointCount);
		skipMeasures(stream, includeZ, pointCount);

		// Holes that lie in no shell are left out, and a record with no shells yields an empty
		// MultiPolygon.
		return geometryFactory.createMultiPolygon(polygons.toArray(new Polygon[polygons.size()]));
	}

	/**
	 * Every part becomes a LineString in file order; nothing is caught here, so any exception from
	 * createLineString reaches the caller.
	 */
	public final MultiLineString readPolyline(InputStream stream, boolean includeMeasures, boolean includeZ) throws IOException, ShapefileFormatException {

		double minX = EndianUtils.readSwappedDouble(stream);
		double minY = EndianUtils.readSwappedDouble(stream);
		double maxX = EndianUtils.readSwappedDouble(stream);
		double maxY = EndianUtils.readSwappedDouble(stream);

		int partCount = readPartCount(stream);
		int pointCount = readPointCount(stream, partCount);

		int[] partIndices = readPartIndices(stream, partCount);
		checkPartIndices(partIndices, pointCount);
		Coordinate[] coordinates = readCoordinates(stream, pointCount);

		LineString[] lineStrings = new LineString[partCount];
		int currentIndex = 0;
		for (int partIndex = 0; partIndex < partCount; partIndex++) {

			// Check if we are at the end of the current array.
			int nextIndex = (partIndex < partCount - 1) ? partIndices[partIndex + 1] : coordinates.length;
			Coordinate[] part = Arrays.copyOfRange(coordinates, currentIndex, nextIndex);
			currentIndex = nextIndex;
			
			LineString lineString = geometryFactory.createLineString(part);
			lineStrings[partIndex] = lineString;
		}

		skipMeasures(stream, includeMeasures, pointCount);
		skipMeasures(stream, includeZ, pointCount);

		return geometryFactory.createMultiLineString(lineStrings);
	}

	/**
	 * Reads pointCount XY pairs of 16 bytes each; Z and M values come in the separate blocks after
	 * them.
	 */
	private static Coordinate[] readCoordinates(InputStream stream, int pointCount) throws IOException {
		List<Coordinate> coordinates = new ArrayList<>();
		for (int coordinateIndex = 0; coordinateIndex < pointCount; coordinateIndex++) {
			double x = EndianUtils.readSwappedDouble(stream);
			double y = EndianUtils.readSwappedDouble(stream);
			coordinates.add(new Coordinate(x, y));
		}
		return coordinates.toArray(new Coordinate[coordinates.size()]);
	}

	private static int[] readPartIndices(InputStream stream, int partCount) throws IOException {
		List<Integer> indices = new ArrayList<>();
		for (int partIndex = 0; partIndex < partCount; partIndex++) {
			indices.add(EndianUtils.readSwappedInteger(stream));
		}
		int[] partIndices = new int[indices.size()];
		for (int partIndex = 0; partIndex < partIndices.length; partIndex++) {
			partIndices[partIndex] = indices.get(partIndex);
		}
		return partIndices;
	}

	/**
	 * Indices must be non-decreasing and at most pointCount; e.g. {0, 4, 3} with 10 points fails
	 * at part 2, while repeated indices pass.
	 */
	private static void checkPartIndices(int[] partIndices, int pointCount) throws ShapefileFormatException {
		int previous = 0;
		for (int partIndex = 0; partIndex < partIndices.length; partIndex++) {
			int index = partIndices[partIndex];
			if (index < previous || index > pointCount) {
				throw new ShapefileFormatException("Invalid shape. Part " + partIndex + " starts at point " + index + " of " + pointCount + ".");
			}
			previous = index;
		}
	}

	/**
	 * Zero points pass when there are zero parts; otherwise each part needs at least one point.
	 */
	private static int readPointCount(InputStream stream, int partCount) throws IOException, ShapefileFormatException {

		int pointCount = EndianUtils.readSwappedInteger(stream);

		if (pointCount < 0) {
			throw new ShapefileFormatException("Invalid shape. Contain " + pointCount + " points need at least one.");
		}
		if (partCount > pointCount) {
			throw new ShapefileFormatException("Invalid shape. Contain " + pointCount + " points need at least " + partCount + ".");
		}
		
		return pointCount;
	}

	private static int readPartCount(InputStream stream) throws IOException, ShapefileFormatException {

		int partCount = EndianUtils.readSwappedInteger(stream);

		// Zero parts is accepted and produces an empty collection from either reader.
		if (partCount < 0) {
			throw new ShapefileFormatException("Invalid shape. Contain " + partCount + " parts need at least one.");
		}
		return partCount;
	}

	private static void skipMeasures(InputStream stream, boolean expected, int pointCount) throws IOException {

		// Skip min & max values, then one value per point
		if (expected && stream.available() > 0) {
			EndianUtils.readSwappedDouble(stream);
			EndianUtils.readSwappedDouble(stream);

			for (int measureIndex = 0; measureIndex < pointCount; measureIndex++) {
				EndianUtils.readSwappedDouble(stream);
			}
		}
	}
}
