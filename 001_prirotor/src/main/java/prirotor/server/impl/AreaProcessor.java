/*
 * Turns a WGS84 polygon data set into one merged area per distinct value of a chosen column by
 * rasterising the polygons and tracing them back into vectors. process checks the bounds and
 * derives a raster resolution from the extent, the number of distinct keys and a small-feature
 * size estimate. It then chains a reader source, a smoothing kernel filter and a vectorizer under
 * a tile processor and runs them. The writer collects the traced polygons, groupByKey dissolves
 * them per key, and restoreMinimalAreas adds a small triangle marker for each key that the raster
 * pass lost.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

import prirotor.misc.ConfigNode;

/**
 * Has no instance state; the logger is its only static field, so everything one process call
 * builds lives in its locals.
 */
public final class AreaProcessor 
{

    private static final Logger log = Logger.getLogger("com.mivalor.geoanalytics.areaprocessing.AreaProcessor");

    /**
     * Groups all polygons in the input dataset by the values in the given column and merges them into one area per
     * distinct value.
     *
     * @param data
     *            the data set to be analyzed, in WGS84 coordinates
     * @param column
     *            name of the column to be used for grouping polygons
     * @param tolerance
     *            factor applied to the calculated raster resolution
     * @param columnName the name of the resulting data set
     * @param geometryColumnName the name of the column to write the merged area to
     * @return a data set with one polygon for each distinct value in the key column
     * @throws StatusException if something goes wrong
     */
    public static DataSet process(DataSet data, String column, double tolerance, String columnName, String geometryColumnName)
            throws StatusException 
    {
        try {
            // Get the bounds of the data set
            Envelope envelope = data.getEnvelope();
            // These limits are looser than the ±180/±90 range of degrees and only reject envelopes
            // clearly in other units such as metres; because the catch below wraps every
            // exception, this message ends up inside the 570 status.
            if (envelope.getMinX() < -400 || envelope.getMaxX() > 400 || envelope.getMinY() < -100 || envelope.getMaxY() > 100) {
                throw new StatusException("Invalid coordinates in dataset. Probably not WGS84! Bounds=" + envelope);
            }

            int uniqueCount;
            // The index column is treated as one distinct value per row, so the row count is used
            // without scanning the values.
            if (column.equals(data.getIndexColumnName())) {
                // Grouping by the index column: every row counts
                uniqueCount = data.getRowCount();
            } else {
                // Duplicates collapse in the set, so keys A, B, A give a uniqueCount of 2.
                Set uniqueKeys = new HashSet();
                Collections.addAll(uniqueKeys, data.getColumnAsStrings(column));
                uniqueCount = uniqueKeys.size();
            }

            // With no keys there is nothing to rasterise, and returning here keeps the square root
            // and row-count divisions below from working on zero keys.
            if (uniqueCount == 0) 
            {
                MultiPolygon[] geometries = new MultiPolygon[0];
                return new DataSet(columnName, new String[] { data.getIndexColumnName(), columnName + "_Geometry" },
                        new FieldType[] { FieldType.STRING, FieldType.POLYGON }, data.getIndexColumnName(), new Object[] {
                                ArrayUtils.EMPTY_STRING_ARRAY, geometries });
            }

            double xRegionSize = envelope.getHeight();
            double yRegionSize = envelope.getWidth() * Math.cos((envelope.centre().y * Math.PI) / 180);
            // Splits the shorter scaled side among the keys as if each were a square: width 10°,
            // height 5° at centre latitude 60° gives 10·cos60° = 5 and 5, so the minimum is 5, and
            // 25 keys give 5/√25 = 1.
            double areaSize = Math.min(xRegionSize, yRegionSize) / Math.sqrt(uniqueCount);
            // Grows with the keys-to-rows ratio and with the 5th-percentile feature size: 25 keys
            // over 100 rows and a size of 0.08 give 0.25·0.08/20 = 0.001.
            double extraVectorNodes = ((1.0*uniqueCount) / data.getRowCount()) * estimateSmallestSize(data.getGeometries(), (envelope.getMinY() + envelope.getMaxY())/2) / 20.0;
            double baseResolution = (areaSize / 100.0) + extraVectorNodes;
            // Continuing the example, the base is 1/100 + 0.001 = 0.011; a tolerance of 2 keeps it
            // at 0.011 and a tolerance of 1 halves it to 0.0055.
            double resolution = baseResolution * tolerance / 2.0;
            log.trace("Resolution calculated to " + resolution);

            Scope root = new Scope();
            // Read the polygons of the input data set
            GeometryReader[] source = { new DataSetReader(data, column) };
            root.setPrevious(new RasterSource("GAInput", "__empty", true, source));

            // Create filters
            ConfigElement element = new ConfigElement("KernelFilter");
            element.putValue("name", "smooth");
            element.putValue("type", "circular/0.8/1/6");
            ConfigElement weight;
            (weight = new ConfigElement("weight")).putValue("category", "__empty");
            weight.putValue("value", "0.4");
            element.addSubNode(weight);
            ConfigNode node = element;
            Scope scope = root;

            String node_name = node.getName();
            Stage current_stage = null;

            // Because node is the element built just above, only the KernelFilter branch is taken
            // here; the TileProcessor branch would not set current_stage.
            if (node_name.equals("KernelFilter")) {
                current_stage = new KernelFilter(node, scope.values);
            } else if (node_name.equals("ResampleFilter")) {
                current_stage = new MajorityResampler(node, scope.values);
            } else if (node_name.equals("ReclassifyFilter")) {
                current_stage = new ReclassifyFilter(node, scope.values);
            } else if (node_name.equals("Source")) {
                current_stage = new RasterSource(node, scope.values);
            } else if (node_name.equals("Vectorizer")) {
                current_stage = new Vectorizer(node, scope.values);
            } else if (node_name.equals("ViewFilter")) {
                current_stage = new ImageViewerFilter(node, scope.values);
            } else if (node_name.equals("StaticSource")) {
                current_stage = new StaticSource(node, scope.values);
            } else if (node_name.equals("OverlayFilter")) {
                current_stage = new OverlayFilter(node, scope.values);
            } else if (node_name.equals("TravelerFilter")) {
                current_stage = new TravelerFilter(node, scope.values);
            } else if (node_name.equals("TileProcessor")) {

                TileProcessor deferred_tile_process = new TileProcessor(node);
                scope.items.add(deferred_tile_process);
                deferred_tile_process.writer = scope.previous;
            }

            // scope is root, so the non-null kernel stage becomes root.previous, which the
            // vectorizer below takes as its input.
            scope.values.put("_prev_", current_stage);
            if (current_stage != null) {
                scope.previous = current_stage;
            }
            AreaDataSetWriter writer = new AreaDataSetWriter(columnName, column, "__empty");
            // The vectorizer traces at 95% of the raster resolution and hands its polygons to
            // writer, whose collected output is read after processing.
            root.setPrevious(new Vectorizer("GAVectorizer", root.previous, resolution*0.95, new PolygonWriter[] { writer }));

            // The tile grid covers exactly the data envelope at the computed resolution.
            ConfigElement tileConfig = new ConfigElement("TileProcessor");
            tileConfig.putValue("name", "GATileProcesor");
            tileConfig.putValue("xmin", String.valueOf(envelope.getMinX()));
            tileConfig.putValue("ymin", String.valueOf(envelope.getMinY()));
            tileConfig.putValue("xmax", String.valueOf(envelope.getMaxX()));
            tileConfig.putValue("ymax", String.valueOf(envelope.getMaxY()));
            tileConfig.putValue("resolution", String.valueOf(resolution));
            tileConfig.putValue("tileSize", "2000");
            tileConfig.putValue("latitudeResolutionCompensation", "true");
            TileProcessor tileProcessor = new TileProcessor(tileConfig);
            root.items.add(tileProcessor);
            // The tile processor's writer is the vectorizer, the end of the chain, and it is set
            // before processAll runs.
            tileProcessor.writer = root.previous;
            // Starts the process
            root.items.get(0).processAll();

            // Read only after processAll has returned, so the result covers every processed tile.
            DataSet resultSet = writer.finish();

            // Merges any rows that share a key into one row per key.
            resultSet = groupByKey(resultSet, columnName, geometryColumnName);
            //Restore minimal areas that were removed by the simplification
            if (resultSet.getRowCount() < uniqueCount) {
                resultSet = restoreMinimalAreas(resultSet, data, column, resolution);
            }
           

            return resultSet;
        } catch (Exception e) {
            // Every failure, including the bounds check above, is rethrown as a StatusException
            // with code 570 and the cause's message appended.
            throw new StatusException("Area processing failed. " + e.getMessage(), 570);
        }
    }

    private static DataSet restoreMinimalAreas(DataSet resultSet, DataSet data, String column, double baseResolution)
            throws DataSourceException {
        // When a key occurs on several input rows, the last row's geometry wins because put
        // overwrites the earlier one.
        HashMap keyMap = new HashMap();
        String[] keys = data.getColumnAsStrings(column);
        MultiPolygon[] geometries = data.getPolygonColumn(data.getGeometryColumn());
        for (int i = 0; i < keys.length; i++) {
            keyMap.put(keys[i], geometries[i]);
        }

        String[] resultKeys = resultSet.getColumnAsStrings(column);
        for (int i = 0; i < resultKeys.length; i++) {
            // After this loop, keyMap holds only the keys that the raster pass dropped.
            keyMap.remove(resultKeys[i]);
        }

        MultiPolygon[] resultGeometry = resultSet.getPolygonColumn(resultSet.getGeometryColumn());

        // Result rows keep their order at the front; the dropped keys follow in HashMap iteration
        // order, which is unspecified.
        String[] newKeys = new String[keyMap.size() + resultKeys.length];
        MultiPolygon[] newGeometries = new MultiPolygon[keyMap.size() + resultKeys.length];
        System.arraycopy(resultKeys, 0, newKeys, 0, resultKeys.length);
        System.arraycopy(resultGeometry, 0, newGeometries, 0, resultGeometry.length);
        int pos = resultKeys.length;
        for (Iterator iter = keyMap.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            newKeys[pos] = key;
            newGeometries[pos++] = createMarker((Geometry) keyMap.get(key), baseResolution);
        }
        log.debug("Adding " + keyMap.size() + " minimal areas that was removed by simplification.");
        return new DataSet(resultSet.datasetName, resultSet.columnNames, resultSet.columnTypes, resultSet.getIndexColumnName(),
                new Object[] { newKeys, newGeometries });
    }

    /**
     * Picks the part with the largest absolute area and draws a triangle around its centroid that
     * is 2·res wide and res high: centroid (10, 50) with res 0.01 gives (9.99, 49.995), (10.01,
     * 49.995) and (10, 50.005).
     */
    private static MultiPolygon createMarker(Geometry area, double baseResolution) {
        double maxArea = 0;
        Geometry largestPolygon = null;
        for (int i = 0; i < area.getNumGeometries(); i++) {
            Geometry current = area.getGeometryN(i);
            double currentArea = Math.abs(current.getArea());
            if (currentArea > maxArea) {
                maxArea = currentArea;
                largestPolygon = current;
            }
        }
        Point point = largestPolygon.getCentroid();
        Coordinate coord = point.getCoordinate();
        Coordinate corner1 = new Coordinate(coord.x - baseResolution, coord.y - baseResolution / 2);
        Coordinate corner2 = new Coordinate(coord.x + baseResolution, coord.y - baseResolution / 2);
        Coordinate corner3 = new Coordinate(coord.x, coord.y + baseResolution / 2);

        // Repeating corner1 closes the ring, as a JTS polygon shell must be closed.
        Polygon polygon = point.getFactory().createPolygon(new Coordinate[] { corner1, corner2, corner3, corner1 });
        return point.getFactory().createMultiPolygon(new Polygon[] { polygon });
    }

    /**
     * Collects all polygon parts per index value, keeping first-seen order, then dissolves each
     * group into one multipolygon. An empty input gives an empty result with the same layout.
     */
    private static DataSet groupByKey(DataSet data, String column, String geometryColumn) throws StatusException {
        // An empty vectorizer output yields an empty two-column set, and this check also
        // guarantees that geometries[0] exists for the factory passed to the dissolve call.
        if (data.getRowCount() == 0) {
            return new DataSet(column, new String[] { data.getIndexColumnName(), geometryColumn }, new FieldType[] { FieldType.STRING,
                    FieldType.POLYGON }, data.getIndexColumnName(), new Object[] { ArrayUtils.EMPTY_STRING_ARRAY, new MultiPolygon[0] });
        }
        MultiPolygon[] geometries = data.getPolygonColumn(data.getGeometryColumn());
        String[] keywords = data.getIndexValues();
        // The LinkedHashMap keeps keys in first-seen order, and each row's polygon parts are
        // appended to its key's list.
        LinkedHashMap outer = new LinkedHashMap();
        for (int i = 0; i < geometries.length; i++) {
            String keyword = keywords[i];
            ArrayList list = (ArrayList) outer.get(keyword);
            if (list == null) {
                list = new ArrayList();
                outer.put(keyword, list);
            }
            for (int j = 0; j < geometries[i].getNumGeometries(); j++) {
                list.add((Polygon) geometries[i].getGeometryN(j));
            }
        }
        // Both arrays are sized to the number of distinct keys and are filled by dissolvePolygons.
        MultiPolygon[] geomres = new MultiPolygon[outer.size()];
        String[] keyres = new String[geomres.length];
        DissolveOperation.dissolvePolygons(outer, geomres, keyres, geometries[0].getFactory());
        return new DataSet(column, new String[] { data.getIndexColumnName(), geometryColumn }, new FieldType[] { FieldType.STRING,
                FieldType.POLYGON }, data.getIndexColumnName(), new Object[] { keyres, geomres });
    }

    private static double estimateSmallestSize(Geometry[] geometries, double latitude) {
        if (geometries.length == 0) {
            return 0;
        }
        // Scales longitude widths by cos(latitude) so that they compare with latitude heights; at
        // 60° a width of 1° counts as 0.5.
        double xFactor = Math.cos((Math.PI * latitude) / 180.0);
        double[] estimateSizes = new double[geometries.length];
        int i = 0;
        for (Geometry geom : geometries) {
            double smallestPolygon = 0;
            if (geom instanceof MultiPolygon) {
                MultiPolygon mpol = (MultiPolygon) geom;
                for (int j = 0; j < mpol.getNumGeometries(); j++) {
                    Polygon pol = (Polygon) mpol.getGeometryN(j);
                    Envelope env = pol.getEnvelopeInternal();
                    // For a multipolygon, the geometry's size is the largest value among its
                    // parts, each part measured as the mean of its scaled width and height.
                    smallestPolygon = Math.max(smallestPolygon, (xFactor * env.getWidth() + env.getHeight()) / 2.0);
                }
            } else {
                Envelope env = geom.getEnvelopeInternal();
                smallestPolygon = (xFactor * env.getWidth() + env.getHeight()) / 2.0;
            }
            estimateSizes[i++] = smallestPolygon;
        }
        Arrays.sort(estimateSizes);
        // After sorting, index length/20 picks about the 5th percentile: 40 geometries give index
        // 2, the third smallest, and fewer than 20 give index 0, the smallest.
        double result = estimateSizes[estimateSizes.length / 20];
        return result;
    }
}
