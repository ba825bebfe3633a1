/*
 * Reads geometries from a SQL database for a bounding box and feeds them to a point sink as
 * points, lines or multi-ring polygons. The constructor reads connection details, field names and
 * radii from config, takes the query text from the node's contents, and builds a connection pool.
 * handle substitutes a bounding-box test for :inMBR in the query and runs it. It then dispatches
 * each row by the WKT prefix of its geometry column, using parsePolygon and parseLinestring for
 * the coordinate lists.
 */
package prirotor.server.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import prirotor.misc.ConfigNode;

public final class SqlGeometryReader extends GeometryReader {
	private final String connectionString;
	private final String driver;
	private final String geometryField;
	private final String geometryQueryField;
	private final String sqlQuery;
	private final String dbEngine;
	private final String crsId;
	private final String nullFilter = null;
	private double lineRadius = 0.0;
	private double pointRadius = 0.0;
	private final ConnectionPool pool;
	
	
	public SqlGeometryReader(ConfigNode config) throws ConfigException {
		connectionString = config.getValue("connectionString");
		driver = config.getValue("driver", (String) null);
		geometryField = config.getValue("geometryField", "geometry");
		geometryQueryField = config.getValue("geometryQueryField", geometryField);
		dbEngine = config.getValue("dbEngine", "mysql");
		crsId = config.getValue("CRSID", "4326");
		lineRadius = config.getValue("lineRadius", lineRadius);
		pointRadius = config.getValue("pointRadius", pointRadius);
		sqlQuery = config.getContents();
		
		// With no driver configured the pool is built without a driver name; otherwise the driver
		// name and this class's class loader are passed as well.
		pool = driver == null ? new ConnectionPool(null, connectionString, 1) : new ConnectionPool(driver, connectionString, getClass().getClassLoader(), 1);
	}
	
	
	@Override
	public final void handle(WorldRect bbox, PointSink pointOut) {
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		long startMillis = System.currentTimeMillis();
		int count = 0;
		
		try {
			c = pool.acquire();
			
			// For mysql in any letter case, :inMBR becomes an MBRIntersects test against a closed
			// five-vertex polygon of the box; for other engines it becomes the && operator against
			// ST_GeomFromText with the configured CRS id. Example: a box from (0,0) to (2,1) gives
			// vertices (0,0),(2,0),(2,1),(0,1) and back to (0,0).
			ps = c.prepareStatement(sqlQuery.replaceAll("\\:inMBR", 
					dbEngine.equalsIgnoreCase("mysql") 
					? "MBRIntersects(GeomFromText("+
							"'Polygon((" + 
							bbox.minX +  " " + bbox.minY + "," +
							bbox.maxX() + " " + bbox.minY + "," + 
							bbox.maxX() + " " +	bbox.maxY() + "," + 
							bbox.minX + " " + bbox.maxY() + "," + 
							bbox.minX +  " " + bbox.minY + "))'),"+
							geometryQueryField +")"
					: geometryQueryField + 
							" && ST_GeomFromText("+
							"'Polygon((" +
							bbox.minX +  " " + bbox.minY + "," +
							bbox.maxX() + " " + bbox.minY + "," + 
							bbox.maxX() + " " +	bbox.maxY() + "," + 
							bbox.minX + " " + bbox.maxY() + "," + 
							bbox.minX +  " " + bbox.minY + "))',"+crsId+")"
					));

			ps.setFetchSize(20);
			rs = ps.executeQuery();
			
			ArrayList<double[]> pxs = new ArrayList<double[]>();
			ArrayList<double[]> pys = new ArrayList<double[]>();
			
			while(rs.next()) {
				count++;
				// Every row needs a "category" column in addition to the geometry field.
				String category = rs.getString("category");
				String geometryStr = rs.getString(geometryField);
				
				if(geometryStr.startsWith("POLYGON")) {
					// The index starts just past the outer '(' so that parsePolygon finds each
					// ring's own '('; parsePolygon returns -1 once no ring is left, which ends the
					// loop.
					int index = geometryStr.indexOf('(')+1;
					
					boolean success = true;
					try {
						while(index != -1) {
							index = parsePolygon(geometryStr, index, pxs, pys);
						}
					} catch(RuntimeException ex) {
						System.out.println(
								"Error when reading polygon coordinates (skipped)" +
								" for category : "+category+
								", geometry (too big??), " +
								geometryStr.length() + ", " + 
								geometryStr.substring(0, Math.min(100, geometryStr.length())) + " ...");
						ex.printStackTrace();
						success = false;
					}
					
					if(success)
						pointOut.writeMultiLine(pxs, pys, category);
					
					pxs.clear();
					pys.clear();
				} else if(geometryStr.startsWith("LINESTRING")) {
					
					boolean success = true;
					double[][] polyline = null;
					try {
						polyline = parseLinestring(geometryStr);
					} catch(RuntimeException ex) {
						System.out.println(
							"Error when reading linestring coordinates (skipped)" +
							" for category : "+category+
							", geometry (too big??), " +
							geometryStr.length());
						ex.printStackTrace();
						success = false;
					}
						
					if(success)
						pointOut.writeLine(polyline[0], polyline[1], lineRadius, category);
						
				} else if(geometryStr.startsWith("POINT")) {
					int index = geometryStr.indexOf('(');
					if(index < 0)
						throw new RuntimeException("Invalid point");
					
					// Coordinates are split on runs of spaces, so "POINT(1.5 2)" gives x 1.5 and y
					// 2; any further components are ignored.
					String[] xy = geometryStr.substring(index+1, geometryStr.indexOf(')', index)).split(" +");
					if(xy.length < 2)
						throw new RuntimeException("Invalid point, too few components");
					
					double x = Double.parseDouble(xy[0]);
					double y = Double.parseDouble(xy[1]);
					
					pointOut.writePoint(x, y, pointRadius, category);
				} else {
					// Any other geometry type aborts the whole read, and the exception leaves
					// handle after the finally block has run.
					throw new RuntimeException("Unsupported geometry in reply: "+geometryStr);
				}
			}
			
			ps.close();
		} catch (SQLException e) {
			throw new RuntimeException("SQL Reader failed: "+e.getMessage());
		} finally {
			if(rs != null) try {
				rs.close();
			} catch (SQLException e) {
				System.out.println("Error when closing result: "+e);
			}
			if(ps != null) try {
				ps.close();
			} catch (SQLException e) {
				System.out.println("Error when closing statement: "+e);
			}
			if(c != null)
				pool.release(c);
			
			long endMillis = System.currentTimeMillis();
			System.out.println("Added "+count+" objects in "+(endMillis-startMillis)+"ms");
		}
	}


	/**
	 * Parses the ring whose '(' is the first one at or after index, appends its x and y arrays,
	 * and returns the position after its ')'. For "POLYGON((0 0,1 0,1 1,0 0),(2 2,3 2,3 3,2 2))"
	 * it reads both rings in turn, then finds no further '(' and returns -1.
	 */
	private static int parsePolygon(String geometryStr, int index, 
			ArrayList<double[]> pxs, 
			ArrayList<double[]> pys)
	{
		int lastIndex = index;
		
		if((index = geometryStr.indexOf('(', lastIndex)) < 0)
			return -1;
		
		int terminalIndex = geometryStr.indexOf(')', index);
		String[] vertices = geometryStr.substring(index+1, terminalIndex).split(",");
		
		double[] px = new double[vertices.length];
		double[] py = new double[vertices.length];
		
		for(int vi=0; vi < vertices.length; vi++) {
			String[] xy = vertices[vi].split(" +");
			px[vi] = Double.parseDouble(xy[0]);
			py[vi] = Double.parseDouble(xy[1]);
		}
		
		pxs.add(px);
		pys.add(py);
		
		return terminalIndex+1;
	}


	/**
	 * Reads only the first parenthesised list and returns {xs, ys} with one entry per vertex.
	 */
	private static double[][] parseLinestring(String geometryStr) {
		
		int index = geometryStr.indexOf('(');
		
		if(index < 0)
			throw new RuntimeException("Invalid linestring");
		
		int terminalIndex = geometryStr.indexOf(')', index);
		String[] vertices = geometryStr.substring(index+1, terminalIndex).split(",");
		
		double[] px = new double[vertices.length];
		double[] py = new double[vertices.length];
		
		for(int vi=0; vi < vertices.length; vi++) {
			String[] xy = vertices[vi].split(" +");
			px[vi] = Double.parseDouble(xy[0]);
			py[vi] = Double.parseDouble(xy[1]);
		}
		
		return new double[][]{px, py};
	}
}
