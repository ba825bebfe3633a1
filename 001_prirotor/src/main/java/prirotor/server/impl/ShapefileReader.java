package prirotor.server.impl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.EndianUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

/**
 * Reads the shapes of a .shp file one record at a time: points, polylines (as MultiLineString)
 * and polygons (as MultiPolygon), with or without M and Z values, which are dropped. A null shape
 * reads as an empty geometry of the file's shape type, so that records stay in step with the
 * .dbf rows.
 */
public final class ShapefileReader
{
	private final DataInputStream stream;
	private final ShapeFactory factory = new ShapeFactory();
	private final GeometryFactory geometryFactory = new GeometryFactory();
	/** Shape type of the file (from the header). */
	private final int shapeType;

	public ShapefileReader(InputStream stream) throws IOException, ShapefileFormatException
	{
		this.stream = new DataInputStream(stream);
		// The header's file code and lengths are big-endian, which DataInputStream reads. The
		// shape type and the record contents are little-endian, hence the swapped reads.
		final int fileCode = this.stream.readInt();
		if (fileCode != 9994)
			throw new ShapefileFormatException("Not a shape file (file code " + fileCode + ").");
		// unused, file length, version
		this.stream.skipBytes(5 * 4 + 4 + 4);
		shapeType = EndianUtils.readSwappedInteger(this.stream);
		// bounding box: x, y, z and m ranges
		this.stream.skipBytes(8 * 8);
	}

	/**
	 * @return the next shape, null at the end of the file
	 */
	public final Geometry readGeometry() throws IOException, ShapefileFormatException
	{
		final int contentLength;
		try {
			// record number, then the content length in 16-bit words (both big-endian)
			stream.readInt();
			// For example, a length of 10 words is 20 bytes.
			contentLength = stream.readInt() * 2;
		} catch (EOFException e) {
			// Only an end of file at a record header ends the reading; a record cut short fails in
			// readFully below.
			return null;
		}
		// The whole record is read first, so bytes the factory leaves unread (M and Z values) do
		// not shift the next record.
		final byte[] content = new byte[contentLength];
		stream.readFully(content);
		final InputStream record = new ByteArrayInputStream(content);
		final int type = EndianUtils.readSwappedInteger(record);
		switch (type) {
		// Type 0 is the null shape; its geometry follows the file's type, not the record's.
		case 0:
			return emptyShape();
		case 1:
			return factory.readPoint(record, false, false);
		case 21:
			return factory.readPoint(record, true, false);
		case 11:
			return factory.readPoint(record, true, true);
		case 3:
			return factory.readPolyline(record, false, false);
		case 23:
			return factory.readPolyline(record, true, false);
		case 13:
			return factory.readPolyline(record, true, true);
		case 5:
			return factory.readPolygon(record, false, false);
		case 25:
			return factory.readPolygon(record, true, false);
		case 15:
			return factory.readPolygon(record, true, true);
		default:
			throw new ShapefileFormatException("The shape type " + type + " is not supported.");
		}
	}

	private Geometry emptyShape() throws ShapefileFormatException
	{
		// 1, 11 and 21 are all points, 3, 13 and 23 polylines, and 5, 15 and 25 polygons.
		switch (shapeType % 10) {
		case 1:
			return geometryFactory.createPoint();
		case 3:
			return geometryFactory.createMultiLineString(new LineString[0]);
		case 5:
			return geometryFactory.createMultiPolygon(new Polygon[0]);
		default:
			throw new ShapefileFormatException("The shape type " + shapeType + " is not supported.");
		}
	}
}
