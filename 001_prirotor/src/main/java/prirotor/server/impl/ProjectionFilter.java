package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.Crs;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateFilter;
import org.osgeo.proj4j.ProjCoordinate;

/**
 * coordinate filter that projects JTS geometry coordinates with the transform of a CRS
 */
public final class ProjectionFilter implements CoordinateFilter
{
	private final Crs crs;
	
	public ProjectionFilter(Crs crs)
	{
		this.crs = crs;
	}
	
	@Override
	public void filter(Coordinate coord)
	{
		// A fresh target coordinate is created for each call; only x and y are copied back,
		// leaving z untouched.
		final ProjCoordinate pc = new ProjCoordinate();
		
		crs.transform.transform(new ProjCoordinate(coord.x, coord.y), pc);
		
		coord.x = pc.x;
		coord.y = pc.y;
	}
}
