/*
 * Collects labelled sets of rings per tile key through sessions from openSession; finish then
 * turns each stored shape into one row holding its label and a MultiPolygon built from its rings.
 * GeometryCollector.store files shapes under their tile key in the shared geometriesByKey map and
 * skips the excluded label, while cleanTile drops a tile's shapes. finish reads the map as it
 * stands, so it must run after all storing.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;

public final class AreaDataSetWriter extends PolygonWriter
{
	static
	{
		Logger.getLogger("com.mivalor.geoanalytics.areaprocessing.DataSetWriter");
	}
	
	private final String outputPath;
	private final String layerName;
	private final String excludedKey;
	/**
	 * The precision model with scale 1e6 rounds coordinates to a millionth of a unit, and every
	 * geometry it creates carries SRID 4326.
	 */
	private final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(1e6), 4326);
	/**
	 * Maps each tile key to its shapes in storing order; HashMap iteration leaves the order of
	 * tiles, and so of rows in finish, unspecified.
	 */
	private HashMap<String, ArrayList<Shape>> geometriesByKey = new HashMap<>();

	public AreaDataSetWriter(String layerName, String outputPath, String excludedKey)
	{
		this.outputPath = outputPath;
		this.layerName = layerName;
		this.excludedKey = excludedKey;
	}

	public DataSet finish() throws DataSourceException
	{
		DataSetBuilder builder = new DataSetBuilder(outputPath);
		for(ArrayList<Shape> shapes : geometriesByKey.values())
		{
			for(Shape shape : shapes)
			{
				try
				{
					builder.addString(outputPath, shape.label);
					builder.addPolygon(layerName+"_Geometry", buildMultiPolygon(shape.xCoords, shape.yCoords));
					builder.finishRow();
				}
				catch(DataSourceException ex)
				{
					throw new RuntimeException(ex);
				}
			}
		}
		return builder.buildDataSet(layerName);
	}

	@Override
	public CacheSession openSession(String magic)
	{
		return new GeometryCollector();
	}
	
	/**
	 * counter-clockwise rings become polygon shells, the others become holes of the shell that contains them
	 */
	private MultiPolygon buildMultiPolygon(ArrayList<double[]> xCoords, ArrayList<double[]> yCoords)
	{
		ArrayList<LinearRing> outerRings = new ArrayList<>();
		ArrayList<LinearRing> holeRings = new ArrayList<>();
		// xCoords and yCoords are parallel lists, so index i pairs one ring's x and y arrays; JTS
		// rejects a ring whose first and last points differ or that has fewer than four points.
		for(int i = 0; i < xCoords.size(); ++i)
		{
			double[] xs = xCoords.get(i), ys = yCoords.get(i);
			Coordinate[] coords = new Coordinate[xs.length];
			for(int j = 0; j < xs.length; ++j)
				coords[j] = new Coordinate(xs[j], ys[j]);
			LinearRing ring = geometryFactory.createLinearRing(coords);
			if(Orientation.isCCW(coords))
				outerRings.add(ring);
			else
				holeRings.add(ring);
		}
		// With no counter-clockwise ring the result is an empty MultiPolygon, and any clockwise
		// ring not inside some shell is left out.
		Polygon[] polygons = new Polygon[outerRings.size()];
		ArrayList<LinearRing> holes = new ArrayList<>();
		for(int i = 0; i < outerRings.size(); ++i)
		{
			holes.clear();
			LinearRing outer = outerRings.get(i);
			// Walking the holes backwards lets remove(j) take a matched hole out without skipping
			// the next one; removal gives each hole only to the first shell, in list order, that
			// contains its first point.
			for(int j = holeRings.size()-1; j>=0; --j)
			{
				LinearRing hole = holeRings.get(j);
				if(PointLocation.isInRing(hole.getCoordinate(), outer.getCoordinates()))
				{
					holes.add(holeRings.remove(j));
				}
			}
			polygons[i] = geometryFactory.createPolygon(outer, holes.toArray(new LinearRing[holes.size()]));
		}
		
		return geometryFactory.createMultiPolygon(polygons);
	}

	@Override
	public void cleanTile(String key)
	{
		geometriesByKey.remove(key);
	}

	static final class Shape
	{
		ArrayList<double[]> xCoords, yCoords;
		String label;
		
		Shape(ArrayList<double[]> xCoords, ArrayList<double[]> yCoords, String label)
		{
			// The lists are kept by reference, so later changes by the caller show up in finish.
			this.xCoords = xCoords;
			this.yCoords = yCoords;
			this.label = label;
		}
	}
	
	final class GeometryCollector extends CacheSession
	{
		@Override
		public void store(ArrayList<double[]> xCoords, ArrayList<double[]> yCoords, String label, String tileKey)
		{
			if(label.equals(excludedKey))
				return;
			ArrayList<Shape> forTile = geometriesByKey.get(tileKey);
			if(forTile == null)
			{
				forTile = new ArrayList<>();
				geometriesByKey.put(tileKey, forTile);
			}
			forTile.add(new Shape(xCoords, yCoords, label));
		}

		@Override
		public void finish()
		{
		}
	}
}
