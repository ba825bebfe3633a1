/*
 * Builds one envelope over every geometry in the data set and fixes the x and y scale factors from
 * the CRS unit scale, with x also depending on the latitude of the envelope centre; filter then
 * multiplies each coordinate in place by these factors.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.Crs;
import com.mivalor.geoanalytics.datasource.DataSet;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

/**
 * Scales geometry coordinates by scale factors for each coordinate dimension, computed at the
 * centre of the data set's extent.
 */
public final class CentreScaleFilter implements CoordinateFilter
{
	private double scaleX, scaleY;
	
	public CentreScaleFilter(DataSet dataSet) throws DataSourceException
	{
		final Envelope env = new Envelope();
		
		for(Geometry g : dataSet.getGeometries())
		{
			env.expandToInclude(g.getEnvelopeInternal());
		}
		
		final Coordinate c = env.centre();
		
		// An empty data set leaves a null envelope whose centre is null, so scaleX and scaleY keep
		// their default of 0.
		if(c == null)
			return;
		
		scaleX = dataSet.crs.unitScale * Crs.cosLatitude(c.y);
		scaleY = dataSet.crs.unitScale * Crs.defaultScale();
	}
	
	@Override
	public void filter(Coordinate coord)
	{
		coord.x *= scaleX;
		coord.y *= scaleY;
	}	
}
