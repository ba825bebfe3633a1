/*
 * Serves a DataSet's polygons to the raster pipeline as a GeometryReader. For each requested world
 * rectangle it finds the intersecting rows and writes every polygon part as one set of rings,
 * tagged with that row's value from the named column. addCoordinates turns each ring into parallel
 * x and y arrays.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public final class DataSetReader extends GeometryReader 
{
    private static final Logger log = Logger.getLogger("com.mivalor.geoanalytics.areaprocessing.DataSetReader");

    private final DataSet dataSet;
    /**
     * Names the column whose values tag each written polygon.
     */
    private final String sourceName;

    public DataSetReader(DataSet dataSet, String sourceName) 
    {
        this.dataSet = dataSet;
        this.sourceName = sourceName;
    }

    @Override
    public final void handle(WorldRect request, PointSink response) 
    {
        try 
        {
            // The request rectangle becomes an Envelope so that the data set's spatial lookup can
            // pick the intersecting row indexes.
            Envelope envelope = new Envelope(new Coordinate(request.minX, request.minY), new Coordinate(request.getMaxX(), request.getMaxY()));
            List ids = dataSet.findIntersecting(envelope);
            // The whole tag column and the whole geometry array are fetched for every request, and
            // the returned row ids index into both.
            String[] tag = dataSet.getColumnAsStrings(sourceName);
            MultiPolygon[] geometry = dataSet.getPolygonColumn(dataSet.getGeometryColumn());
            for (Iterator iter = ids.iterator(); iter.hasNext();) 
            {
                int row = (Integer) iter.next();
                MultiPolygon multiPolygon = geometry[row];
                for (int p = 0; p < multiPolygon.getNumGeometries(); p++) 
                {
                    Polygon polygon = (Polygon) multiPolygon.getGeometryN(p);
                    // The exterior ring goes first and the holes follow, all in one writeMultiLine
                    // call per part.
                    LineString mainLine = polygon.getExteriorRing();
                    ArrayList xs = new ArrayList();
                    ArrayList ys = new ArrayList();
                    addCoordinates(mainLine, xs, ys);
                    for (int i = 0; i < polygon.getNumInteriorRing(); i++) 
                    {
                        LineString subLine = polygon.getInteriorRingN(i);
                        addCoordinates(subLine, xs, ys);
                    }
                    response.writeMultiLine(xs, ys, tag[row]);
                }
            }
        } 
        catch (DataSourceException e) 
        {
            // The failure is only logged and not rethrown, so the caller cannot tell it apart from
            // an empty area.
            log.error(e);
        }
    }

    private static void addCoordinates(LineString mainLine, ArrayList<double[]> xs, ArrayList<double[]> ys) 
    {
        // JTS rings are closed, so the first point is repeated at the end and each array has that
        // length.
        Coordinate[] coordinates = mainLine.getCoordinates();
        double[] x = new double[coordinates.length];
        double[] y = new double[coordinates.length];
        for (int i = 0; i < x.length; i++) 
        {
            x[i] = coordinates[i].x;
            y[i] = coordinates[i].y;
        }
        xs.add(x);
        ys.add(y);
    }
}
