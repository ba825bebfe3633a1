/*
 * Reduces the vertex count of a data set's geometries at one of three resolution settings. Polygon
 * data sets go to AreaProcessor with the resolution factor. Line data sets with a non-null
 * envelope are simplified here with Douglas-Peucker. Any other geometry type, and line sets with a
 * null envelope, are returned unchanged. The factor scales a tolerance derived from the data
 * itself, so AutoLow (2.0) removes more detail than AutoHigh (0.5). Simplified line output is
 * named after the input with a '_Simplified' suffix and holds only the index and the new geometry.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.datasource.DataSet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

import prirotor.server.impl.AreaProcessor;
import prirotor.server.impl.DataSourceException;
import prirotor.server.impl.InvalidParameterException;
import prirotor.server.impl.Operation;
import prirotor.server.impl.OperationFailedException;
import prirotor.server.impl.OperationParameter;
import prirotor.server.impl.StatusException;

public final class SimplifyOperation extends Operation {
    public static final String operationName;
    private final DataSet dataSet;
    private final double resolution;
    private static Logger log;

    static {
        OperationParameter[] parameters = new OperationParameter[2];
        parameters[0] = new OperationParameter("dataset", "dataset", "Geometries to simplify");
        OperationParameter resolutionParameter = new OperationParameter("resolution", "string", "Resolution");
        // Both label entries are the enum name, so option values match what Resolution.valueOf
        // accepts in the constructor.
        resolutionParameter.options = new String[][]{Resolution.AutoLow.labels(), Resolution.Auto.labels(), Resolution.AutoHigh.labels()};
        resolutionParameter.defaultValue = "Auto";
        parameters[1] = resolutionParameter;
        operationName = OperationParameter.toJsonObject("Simplify", null, parameters);
        log = Logger.getLogger("com.mivalor.geoanalytics.operations.SimplifyOperation");
    }

    private SimplifyOperation(DataSet dataSet, String resolution) throws StatusException {
        this.dataSet = dataSet;

        try {
            // valueOf rejects unknown or differently cased names, and that exception is reported
            // as OperationFailedException before the dataset check runs.
            this.resolution = Resolution.valueOf(resolution).factor;
        } catch (Exception e) {
            throw new OperationFailedException("Invalid resolution in Simplify operation: " + resolution);
        }

        if (this.dataSet == null) {
            throw new InvalidParameterException("No dataset in simplify operation");
        }
    }

    public SimplifyOperation(OperationRequest request) throws StatusException {
        // The 'dataset' parameter names an entry of the request's data-set map; a name not in the
        // map gives null, which the private constructor rejects.
        this(request.getDataSets().get(request.getParameterOrDefault("dataset", "Simplify operation")), request.getParameterOrDefault("resolution", "Auto"));
    }

    @Override
    public final OperationResult execute() throws StatusException {
        DataSet simplifiedDataSet = this.dataSet;
        String name = this.dataSet.datasetName + "_Simplified";
        String geometryColumnName = this.dataSet.datasetName + "_Simplified_Geometry";
        // Polygon data goes to AreaProcessor, which receives the same output table and column
        // names.
        if (this.dataSet.getColumnType(this.dataSet.getGeometryColumn()) == DataSet.FieldType.POLYGON) {
            simplifiedDataSet = AreaProcessor.process(this.dataSet, this.dataSet.getIndexColumnName(), this.resolution, name, geometryColumnName);
        } else if (this.dataSet.getColumnType(this.dataSet.getGeometryColumn()) == DataSet.FieldType.LINE && !this.dataSet.getEnvelope().isNull()) {
            simplifiedDataSet = this.simplifyLines(name, geometryColumnName);
        }

        return new OperationResult(simplifiedDataSet);
    }

    private DataSet simplifyLines(String tableName, String geometryColumnName) throws DataSourceException {
        Envelope envelope = this.dataSet.getEnvelope();
        int rows = this.dataSet.getRowCount();
        // The tolerance averages three estimates: extent per row, a fixed degree share per row and mean line length
        double min = Math.min(envelope.getHeight(), envelope.getWidth() * Math.cos(envelope.centre().y * Math.PI / 180.0D));
        // With min 2 and 100 rows, w1 is 2 / 10 / 200 = 0.01.
        double w1 = min / Math.sqrt(rows) / 200.0D;
        // For 100 rows, w2 is 0.04 / 10 = 0.004.
        double w2 = 0.04D / Math.sqrt(rows);
        Geometry[] geometries = this.dataSet.getGeometries();
        envelope.getMinY();
        envelope.getMaxY();
        double sum = 0.0D;
        int geometryCount = geometries.length;
        for (int p = 0; p < geometryCount; ++p) {
            sum += geometries[p].getLength();
        }
        // w3 is one twentieth of the mean geometry length, in the data's coordinate units.
        double w3 = sum / geometries.length / 20.0D;
        // E.g. with w1 0.01, w2 0.004, w3 0.016 and Auto (1.0), the tolerance is 0.03 / 3 = 0.01.
        double tolerance = this.resolution * (w1 + w2 + w3) / 3.0D;
        int geometryColumn = this.dataSet.getGeometryColumn();
        DataSet lineDataSet = this.dataSet;
        // Checks the type before casting the raw column array, so a mismatch becomes a
        // DataSourceException rather than a ClassCastException.
        if (lineDataSet.columnTypes[geometryColumn] != DataSet.FieldType.LINE) {
            throw new DataSourceException("Column is " + lineDataSet.columnTypes[geometryColumn] + ", not Line!");
        }
        MultiLineString[] lines = (MultiLineString[]) lineDataSet.data[geometryColumn];
        MultiLineString[] newGeometries = new MultiLineString[lines.length];

        for (int i = 0; i < lines.length; ++i) {
            // Starts from the original line, so a row that cannot be simplified keeps its input
            // geometry.
            newGeometries[i] = lines[i];

            try {
                Geometry simplifiedGeometry = DouglasPeuckerSimplifier.simplify(lines[i], tolerance);
                if (simplifiedGeometry instanceof MultiLineString) {
                    newGeometries[i] = (MultiLineString)simplifiedGeometry;
                } else if (simplifiedGeometry instanceof LineString) {
                    newGeometries[i] = lines[i].getFactory().createMultiLineString(new LineString[]{(LineString)simplifiedGeometry});
                } else if (log.isDebugEnabled()) {
                    log.debug("Failed simplifying line " + lines[i].toString());
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Failed simplifying line, " + e + ", " + lines[i].toString());
                }
            }
        }

        // Index values are reused in input order, so each simplified line stays aligned with its
        // row.
        return new DataSet(tableName, new String[]{this.dataSet.getIndexColumnName(), geometryColumnName}, new DataSet.FieldType[]{DataSet.FieldType.STRING, DataSet.FieldType.LINE}, this.dataSet.getIndexColumnName(), new Object[]{this.dataSet.getIndexValues(), newGeometries});
    }

    @Override
    public final OperationResult executeEmpty() throws StatusException {
        // Declares a polygon geometry column whatever the input type, with zero-length id and
        // geometry arrays.
        DataSet simplifiedDataSet = new DataSet(this.dataSet.datasetName + "_Simplified", new String[]{this.dataSet.getIndexColumnName(), this.dataSet.datasetName + "_Simplified_Geometry"}, new DataSet.FieldType[]{DataSet.FieldType.STRING, DataSet.FieldType.POLYGON}, this.dataSet.getIndexColumnName(), new Object[]{ArrayUtils.EMPTY_STRING_ARRAY, new MultiPolygon[0]});
        return new OperationResult(simplifiedDataSet);
    }

    enum Resolution {
        /**
         * A larger factor gives a larger tolerance and coarser output.
         */
        AutoLow(2.0D), Auto(1.0D), AutoHigh(0.5D);
        final double factor;

        Resolution(double factor) {
            this.factor = factor;
        }

        final String[] labels() {
            return new String[]{this.toString(), this.toString()};
        }
    }
}
