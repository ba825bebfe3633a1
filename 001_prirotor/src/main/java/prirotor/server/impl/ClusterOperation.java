/*
 * Groups the points of a requested data set into clusters on a grid whose cells are half the
 * requested distance wide. The constructor finds the data set, converts the distance to map units
 * and sizes the cells, widening them by latitude for geographic data. execute puts each point into
 * a cell, merges every nonempty cell with its eight neighbors in largest-first order, then lets
 * smaller clusters hand points to closer clusters two cells away. buildResult turns the cells left
 * in the map into a point-to-cluster table and a cluster table, returning either or both as
 * requestTable asks.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.Crs;
import com.mivalor.geoanalytics.datasource.Crs.CoordinateUnit;
import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

public final class ClusterOperation extends Operation
{
	private DataSet points;
	private boolean isGeographic;
	private String requestTable;
	/**
	 * distance is in map units, and both cell sizes start at distance / 2; for example, 200 METERS
	 * in a CRS whose unitScale is 1 gives cells of 100 by 100. The ratio cellWidth / cellHeight
	 * later scales x offsets in Cluster.scaledDistanceSq.
	 */
	private double distance, cellWidth, cellHeight;
	private final GeometryFactory geometryFactory = new GeometryFactory();

	public ClusterOperation(OperationRequest request) throws StatusException
	{
		final String pointsName = request.getRequiredParameter("points", "cluster");
		// A name that matches no data set of the request is rejected with an
		// InvalidParameterException.
		points = request.getDataSets().get(pointsName);
		if (points == null) {
			throw new InvalidParameterException("The Cluster operation expect a points data " +
			    "sorce with the name " + pointsName + ". No such data source was added to the " +
			    "query. Please add the parameter cluster(points='data_source_name') to your " +
			    "cluster query.");
		}
		final Map parameters = request.getParameters();

		isGeographic = points.crs.geographic;

		// Get the requested distance and the distance unit
		double distanceVal;
		final String distanceStr = request.getRequiredParameter("distance", "cluster");
		try {
			distanceVal = ServerUtil.parseDecimal(distanceStr);
		}
		catch(NumberFormatException nfe) {
			throw new InvalidParameterException("The cluster operation need a numeric distance, " +
			    "the supplied distance was " + distanceStr + ". Please add the parameter cluster(" +
			    "distance='numeric_value_here') to your cluster query.");
		}

		// Defaults to METERS when no distanceUnit is given; the value is upper-cased, so 'degrees'
		// is accepted, and a name CoordinateUnit does not define is reported as an invalid
		// parameter.
		CoordinateUnit distanceUnit = CoordinateUnit.METERS;
		if (parameters.get("distanceUnit") != null) {
			try {
				distanceUnit = CoordinateUnit.valueOf(((String)parameters.get("distanceUnit")).toUpperCase());
			}
			catch (IllegalArgumentException iae) {
				throw new InvalidParameterException("Distance unit (parameter distanceUnit) need " +
				    "to be 'METERS' or 'DEGREES' it was " + (String)parameters.get("distanceUnit") + ".");
			}
		}

		// If the requested unit is METERS the distance is transformed to map units
		distance = distanceUnit == CoordinateUnit.METERS ? distanceVal / points.crs.unitScale
		                                                 : distanceVal;

		// width and height in map coordinates of a cluster cell
		cellWidth = cellHeight = distance / 2.0;
		// If the data is in a cylindrical projection (latitude and longitude) we need to use a
		// cell that takes the distance with latitude into consideration
		if (isGeographic) {
			// If the latitude of the end points is valid - i.e between 90 and -90 degrees
			final double _centerLatitude = centerLatitude();
			if (_centerLatitude < 90 || _centerLatitude > -90.0) {
				// Divides only the width by Crs.cosLatitude of the mid latitude, so width and
				// height can differ and their ratio scales horizontal offsets in the later
				// distance tests.
				cellWidth /= Crs.cosLatitude(_centerLatitude);
			}
		}

		// Optional; when null, buildResult returns both tables, otherwise only the table whose
		// name matches exactly.
		requestTable = (String) parameters.get("requestTable");
	}

	/**
	 * Returns the midpoint of the smallest and largest y, e.g. 50 when points range from 40 to 60;
	 * with no points the starting bounds give 0. An unreadable geometry column, or one that is not
	 * a Point array, becomes an InvalidParameterException.
	 */
	private double centerLatitude() throws InvalidParameterException
	{
		double maxLat = -90.0, minLat = 90.0;
		try {
			Point[] latitudes = (Point[]) points.getObjectColumn(points.getGeometryColumn());
			for (Point p : latitudes) {
				final double lat = p.getCoordinate().y;
				maxLat = Math.max(maxLat, lat);
				minLat = Math.min(minLat, lat);
			}
		}
		catch (DataSourceException dse) {
			throw new InvalidParameterException(dse);
		}
		catch(ClassCastException cce) {
			throw new InvalidParameterException(cce);
		}

		return (maxLat + minLat) / 2.0;
	}

	@Override
	public final OperationResult execute() throws StatusException
	{
		// Divide points into clusters
		HashMap<String, Cluster> clusters = new HashMap<String, Cluster>();
		assignPointsToCells(clusters);

		// Create a new list from hashmap values so we can sort them
		ArrayList<Cluster> clusterList = new ArrayList<Cluster>();
		clusterList.addAll(clusters.values());
		// Cluster.compareTo orders by descending point count, so the merge loop starts with the
		// most populated cells.
		Collections.sort(clusterList);

		// Join cells with their neighbors - largest clusters first
		for (final Cluster c : clusterList)
		{
			// Pass over empty cells
			if (c.pointIndices.isEmpty()) continue;

			// mergeCell moves a neighbor's points and sums into c, clears the neighbor and removes
			// it from the map; the list still holds the cleared cell, which the empty check skips
			// later. Example: (0,0) with 5 points and (1,0) with 2 leave (0,0) with 7 and (1,0)
			// empty.
			c.mergeCell(c.cellX - 1, c.cellY - 1, clusters);
			c.mergeCell(c.cellX, c.cellY - 1, clusters);
			c.mergeCell(c.cellX + 1, c.cellY - 1, clusters);
			c.mergeCell(c.cellX - 1, c.cellY, clusters);

			c.mergeCell(c.cellX + 1, c.cellY, clusters);
			c.mergeCell(c.cellX - 1, c.cellY + 1, clusters);
			c.mergeCell(c.cellX, c.cellY + 1, clusters);
			c.mergeCell(c.cellX + 1, c.cellY + 1, clusters);
		}

		// Join clusters with nearby neighbor
		Point[] points = (Point[]) this.points.getObjectColumn(this.points.getGeometryColumn());
		// Walks the sorted list backwards so the smallest clusters give up points first;
		// absorbPoints compares each point's distance to its own centroid with the centroids of
		// cells in the map exactly two cells away in x or y, and moves it to the nearest.
		for (int i = clusterList.size() - 1; i >= 0; --i) // Smallest clusters first
		{
			final Cluster c = clusterList.get(i);
			if (c.pointIndices.size() > 0) c.absorbPoints(clusters, points, distance, cellWidth/cellHeight);
		}

		return buildResult(clusters);
	}

	/**
	 * Emits one row per point still held by a cell, pairing the point's index value with its cell
	 * key; both lists are appended together, so entry n of each describes the same point.
	 */
	private OperationResult buildResult(final HashMap<String, Cluster> clusterCells)
	    throws StatusException
	{
		final List<String> clustersPointsKeys = new ArrayList<String>();
		final List<String> pointsClustersKeys = new ArrayList<String>();

		final String[] indexVals = points.getIndexValues();
		for (String cellKey : clusterCells.keySet())
		{
			Cluster c = clusterCells.get(cellKey);
			for (Integer i : c.pointIndices) {
				clustersPointsKeys.add(indexVals[i]);
				pointsClustersKeys.add(cellKey);
			}
		}

		final String indexColumnName = points.getIndexColumnName();
		DataSet _pointsClustersDs = new DataSet("ClusterAssociations", new String[] {
		        indexColumnName, "Clusters_ClusterID"
		    }, new DataSet.FieldType[] { FieldType.STRING, FieldType.STRING }, indexColumnName,
		    new Object[] { clustersPointsKeys, pointsClustersKeys });

		final DataSet _clusterDs = buildClustersTable(clusterCells);
		// Add the resulting dataset depending on if the user requested one dataset or the other or
		// if no dataset was requested add them both
		final ArrayList<DataSet> results = new ArrayList<DataSet>(2);
		if (requestTable == null || requestTable.equals("ClusterAssociations")) {
			results.add(_pointsClustersDs);
		}
		if (requestTable == null || requestTable.equals("Clusters")) {
			results.add(_clusterDs);
		}

		return new OperationResult(results);
	}

	/**
	 * Runs the same table building with no cells, under the same requestTable selection.
	 */
	@Override
	public final OperationResult executeEmpty() throws StatusException
	{
		return buildResult(new HashMap<String, Cluster>());
	}

	/**
	 * Puts point i into cell floor(x / cellWidth), floor(y / cellHeight): with cells 0.5 wide, x =
	 * -0.3 gives -1 and x = 0.7 gives 1. Cells are created on first use and keep running
	 * coordinate sums for Cluster.centroid.
	 */
	private void assignPointsToCells(HashMap<String, Cluster> clusters) throws DataSourceException
	{
		Point[] geoms = (Point[]) points.getObjectColumn(points.getGeometryColumn());

		for (int i = 0; i < geoms.length; i++)
		{
			Point p = geoms[i];
			double x = p.getX(), y = p.getY();
			final int cellX = (int)Math.floor(x / cellWidth);
			final int cellY = (int)Math.floor(y / cellHeight);

			String key = Cluster.cellKey(cellX, cellY);

			Cluster c;
			if ((c = clusters.get(key)) == null) { // Create a new cluster
				c = new Cluster(cellX, cellY);
				clusters.put(key, c);
			}
			c.sumX += x;
			c.sumY += y;
			c.pointIndices.add(i);
		}
	}

	/**
	 * Fills three arrays in one pass over the cell keys, so entry i of each belongs to the same
	 * cell.
	 */
	private DataSet buildClustersTable(final HashMap<String, Cluster> clusters) throws StatusException
	{
		String[] clusterIds = new String[clusters.keySet().size()];
		Point[] clusterCenters = new Point[clusters.keySet().size()];
		Integer[] clusterCounts = new Integer[clusters.keySet().size()];

		final Point[] points = (Point[]) this.points.getObjectColumn(this.points.getGeometryColumn());
		int i = 0;
		for (final String cellId : clusters.keySet())
		{
			final Cluster cluster = clusters.get(cellId);
			clusterIds[i] = cellId;

			{ // Set the cluster center coordinate AND the coordinate that visually
			  // represents this cluster
				Coordinate coordinate = null;

				// Cluster center
				double xSum = 0, ySum = 0;
				for (int j : cluster.pointIndices) {
					xSum += points[j].getX();
					ySum += points[j].getY();
				}
				double meanX = xSum / cluster.pointIndices.size();
				double meanY = ySum / cluster.pointIndices.size();

				// Check to see if any points are outside the estimated cluster area
				for (int j : cluster.pointIndices) {
					final double dsq = Cluster.scaledDistanceSq(points[j].getX(), points[j].getY(),
					    meanX, meanY, cellWidth / cellHeight);
					// Compared as squares: with scale 1 and distance 0.5, a point 0.6 from the
					// mean gives 0.36 > 0.25, and the representative point switches to
					// Cluster.centroid().
					if (dsq > distance * distance) { // Point is outside estimated cluster area
						coordinate = cluster.centroid(); 
						break;
					}
				}
				if (coordinate == null) coordinate = new Coordinate(meanX, meanY);
				clusterCenters[i] = geometryFactory.createPoint(coordinate);
			}
			clusterCounts[i] = cluster.pointIndices.size();

			++i;
		}

		return new DataSet("Clusters", new String[] { "Clusters_ClusterID",
		          "Clusters_ClusterCenter", "Clusters_PointCount" }, new FieldType[] {
		        FieldType.STRING, FieldType.POINT, FieldType.INT
		    }, "Clusters_ClusterID", new Object[] { clusterIds, clusterCenters, clusterCounts });
	}
}
