package prirotor.server.impl;

import java.util.ArrayList;
import java.util.HashMap;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Point;

/**
 * A grid cell of points that grows by merging neighbour cells; sumX and sumY stay the coordinate
 * sums of the points in pointIndices, so their ratio to the count is the centroid.
 */
public final class Cluster implements Comparable
{
	// Fields
	final int cellX, cellY; // Cluster cell
	final ArrayList<Integer> pointIndices = new ArrayList<Integer>(); // Indexes to source data points
	double sumX = 0; // Sum of X coordinates of this cluster
	double sumY = 0; // Sum of Y coordinates of this cluster

	// Constructors
	public Cluster(int cellX, int cellY)
	{
		this.cellX = cellX;
		this.cellY = cellY;
	}

	// Methods
	void mergeCell(final int cellX, final int cellY, final HashMap<String, Cluster> clusterCells)
	{
		String key = Cluster.cellKey(cellX, cellY);
		Cluster other;
		// A neighbour already merged into another cluster is gone from the map, so each cell is
		// absorbed at most once.
		if ((other = clusterCells.get(key)) == null) return; // No cell at the given coordinate
		// Merge other cell into this cell
		pointIndices.addAll(other.pointIndices);
		sumX += other.sumX;
		sumY += other.sumY;
		// Reset other cell
		other.pointIndices.clear();
		// Removing the key keeps the map holding only live clusters, which is what the result
		// tables are built from.
		clusterCells.remove(key);
	}

	/**
	 * The separator keeps keys unique: cells (1, 23) and (12, 3) give "1|23" and "12|3".
	 */
	static String cellKey(final int cellX, final int cellY) {
		return new StringBuilder().append(cellX).append("|").append(cellY).toString();
	}

	/**
	 * An empty cluster divides by zero and yields NaN coordinates; callers skip empty clusters
	 * before asking.
	 */
	public final Coordinate centroid()
	{
		final int size = pointIndices.size();
		return new Coordinate(sumX / size, sumY / size);
	}

	/**
	 * Moves each point to the nearest centroid among this cluster and the live clusters in the
	 * ring two cells away, where earlier merging may have left them.
	 */
	public final void absorbPoints(final HashMap<String, Cluster> clusterCells,
	                               final Point[] points,
	                               final double threshold,
	                               final double scale)
	{
		Cluster winner;
		ArrayList<Cluster> neighbors = new ArrayList<Cluster>();

		// Fetch all neighboring clusters 
		for (int dx = -2; dx < 3; ++dx) {
			collectNeighbor(cellX + dx, this.cellY - 2, clusterCells, neighbors);
			collectNeighbor(cellX + dx, this.cellY + 2, clusterCells, neighbors);
		}
		// Left and right columns, dy limited to -1..1 so the corners are not fetched twice.
		for (int dy = -1; dy < 2; ++dy) {
			collectNeighbor(cellX - 2, this.cellY + dy, clusterCells, neighbors);
			collectNeighbor(cellX + 2, this.cellY + dy, clusterCells, neighbors);
		}

		// Check each point in this cluster to check if it is inside another cluster
		ArrayList<Integer> pointsToReassign = null; // Points may not be modified in for-each loop
		for (final Integer p : pointIndices) {
			winner = null;
			Point point = points[p];
			// This cluster's sums are not touched inside the loop, so its centroid stays the same
			// for every point.
			Coordinate c = this.centroid();
			// First check if the point belongs in this cluster
			double minDistance = scaledDistanceSq(c.x, c.y, point.getX(), point.getY(), scale);
			for (final Cluster cluster : neighbors) {
				Coordinate c2 = cluster.centroid();
				final double d = scaledDistanceSq(c2.x, c2.y, point.getX(), point.getY(), scale);
				// Strictly less, so a tie keeps the point where it is.
				if (d < minDistance) {
					// The point is closer to another cluster center, update shortest distance and 
					// winning cluster
					minDistance = d;
					winner = cluster;
				}
			}
			if (winner == null) continue; // Point is closer to this cluster
			// Move point
			winner.pointIndices.add(p);
			// Update winner sum
			if (winner.pointIndices.size() == 1) {
				winner.sumX = point.getX();
				winner.sumY = point.getY();
			}
			else {
				// The point's coordinates are added, so the sums stay those of the winner's
				// points.
				winner.sumX += point.getX();
				winner.sumY += point.getY();
			}
			// Update this cluster
			if (pointsToReassign == null) pointsToReassign = new ArrayList<Integer>();
			pointsToReassign.add(p);
		}

		if (pointsToReassign != null) {
			pointIndices.removeAll(pointsToReassign);
			// Update sum after moving points
			for (final Integer p : pointsToReassign) {
				sumX -= points[p].getX();
				sumY -= points[p].getY();
			}
		}
	}

	private static void collectNeighbor(final int cellX, final int cellY,
	                                    final HashMap<String, Cluster> clusterCells,
	                                    final ArrayList<Cluster> neighbors)
	{
		Cluster n;
		if ((n = clusterCells.get(cellKey(cellX, cellY))) != null) neighbors.add(n);
	}

	// We use the square of the scaled distance in order to avoid a square root operation.
	// Use an appropriate scale if the x-distance needs to be scaled differently for the
	// x-distances to be comparable
	static double scaledDistanceSq(final double x1, final double y1, final double x2,
	                               final double y2, final double scale)
	{
		// Only dx is divided by scale, so passing the cell width to height ratio makes a unit of x
		// count the same as a unit of y.
		final double dx = (x2 - x1) / scale;
		final double dy = y2 - y1;
		return dx * dx + dy * dy;
	}

	// Sort clusters with the most populated cluster first
	@Override
	public final int compareTo(final Object other) {
		if (other == null) throw new NullPointerException("Can not compare a cluster with null!");
		// Subtraction of two list sizes cannot overflow, and puts larger clusters first.
		return ((Cluster)other).pointIndices.size() - pointIndices.size();
	}
}
