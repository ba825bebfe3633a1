/*
 * Produces a copy of a dataset in which each geometry has been run through a coordinate filter,
 * while the other columns are carried over by type. execute fills one slot per column, then
 * replaces the geometry slot with transformed copies held in an array whose element type matches
 * the column's declared geometry type, and wraps the new DataSet in an OperationResult.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationResult;

import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

public final class GeometryTransformOperation extends Operation
{
	private DataSet dataset;
	private CoordinateFilter filter;

	public GeometryTransformOperation(DataSet dataset, CoordinateFilter filter)
	{
		this.dataset = dataset;
		this.filter = filter;
	}

	@Override
	public final OperationResult execute() throws StatusException
	{
		DataSet src = this.dataset;
		String[] dstNames = src.columnNames;
		DataSet.FieldType[] dstTypes = src.columnTypes;
		String dstGroupName = src.datasetName;
		// One slot per source column, each filled from the typed getter matching that column's
		// type; the geometry slot is overwritten after the loop.
		Object[] dstData = new Object[src.data.length];

		for(int column = 0; column < src.data.length; ++column) {
			DataSet.FieldType fieldType = src.getColumnType(column);
			if(fieldType == DataSet.FieldType.BOOLEAN)
				dstData[column] = src.getBooleanColumn(column);
			else if(fieldType == DataSet.FieldType.INT)
				dstData[column] = src.getIntColumn(column);
			else if(fieldType == DataSet.FieldType.NUMBER)
				dstData[column] = src.getNumberColumn(column);
			else
				dstData[column] = src.getObjectColumn(column);
		}

		String indexName = src.getIndexColumnName();
		int geometryIndex = src.getGeometryColumn();
		Geometry[] srcGeometries = src.getGeometries();
		Geometry[] dstGeometries;
		DataSet.FieldType fieldType;
		// The array's runtime type follows the column type: POINT gives Point[], LINE gives
		// MultiLineString[] and POLYGON gives MultiPolygon[]. Any other type is rejected before a
		// geometry is touched, and storing a geometry of another class in these arrays would throw
		// ArrayStoreException.
		if((fieldType = dstTypes[geometryIndex]).equals(DataSet.FieldType.POINT)) {
			dstGeometries = new Point[srcGeometries.length];
		} else if(fieldType.equals(DataSet.FieldType.LINE)) {
			dstGeometries = new MultiLineString[srcGeometries.length];
		} else if(fieldType.equals(DataSet.FieldType.POLYGON)) {
			dstGeometries = new MultiPolygon[srcGeometries.length];
		} else {
			throw new DataSourceException("The geometry objects in the dataset " + this.dataset.datasetName + " must be of the type Point, Line, or Polygon. It is " + fieldType);
		}
		dstData[geometryIndex] = transformGeometries(srcGeometries, dstGeometries);
		DataSet result = new DataSet(dstGroupName, dstNames, dstTypes, indexName, dstData);
		return new OperationResult(result);
	}

	private Geometry[] transformGeometries(Geometry[] src, Geometry[] dst)
	{
		for(int i = 0; i < src.length; ++i) {
			// Filtering a copy leaves the source dataset's coordinates unchanged; geometryChanged
			// then clears cached state such as the envelope once the filter has moved coordinates.
			Geometry geometry = src[i].copy();
			geometry.apply(this.filter);
			geometry.geometryChanged();
			dst[i] = geometry;
		}
		return dst;
	}

	@Override
	public final OperationResult executeEmpty() throws StatusException
	{
		return null;
	}
}
