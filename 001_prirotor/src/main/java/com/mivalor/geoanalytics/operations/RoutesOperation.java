/*
 * Builds a batch routing request from a data set's origin points and a destination column, sends
 * it through the inherited route client, and maps the reply back onto the input rows. The
 * constructor reads the parameters. createRequest turns each row's destination into 'lat,lon' text
 * in one of three ways, chosen by destType, and leaves rows without a destination out of the
 * request. parseReply matches routes to rows by routeId, which is the row's index value, and fills
 * in defaults for rows with no route. Both parseReply and executeEmpty produce the same
 * five-column layout declared in the static block.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.Arrays;
import java.util.HashMap;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.Point;

import prirotor.misc.ConfigNode;
import prirotor.server.impl.AccessChecker;
import prirotor.server.impl.ConfigBuilder;
import prirotor.server.impl.ConfigException;
import prirotor.server.impl.DataSourceConfig;
import prirotor.server.impl.DataSourceException;
import prirotor.server.impl.InvalidParameterException;
import prirotor.server.impl.LocationDataSet;
import prirotor.server.impl.OperationFailedException;
import prirotor.server.impl.OperationParameter;
import prirotor.server.impl.RequestContext;
import prirotor.server.impl.RouteOperation;
import prirotor.server.impl.StatusException;

public final class RoutesOperation extends RouteOperation {
    public static final String operationName;
    /**
     * Result column types in the order buildResult names them: id, distance, duration, status and
     * low-resolution path.
     */
    private static DataSet.FieldType[] fieldTypes;
    /**
     * Zero-length arrays of the matching element types, so an empty result has the same schema as
     * a filled one.
     */
    private static final Object[] emptyColumns;
    private final String criteria;
    private final String suffix;
    private final String destination;
    private final DestType destType;
    private final RequestContext context;
    private final DataSourceConfig settings;
    private final AccessChecker cache;
    private final GeometryFactory geometryFactory;

    static {
        // Six parameters, serialized by toJsonObject into operationName under the 'Routes' title.
        OperationParameter[] parameters = new OperationParameter[6];
        parameters[0] = new OperationParameter("dataset", "dataset", "End points");
        OperationParameter criteriaParameter = new OperationParameter("criteria", "string", "Criteria");
        criteriaParameter.options = new String[][]{{"fastest", "Fastest"}, {"shortest", "Shortest"}};
        criteriaParameter.defaultValue = "fastest";
        parameters[1] = criteriaParameter;
        parameters[2] = RouteOperation.transportationParameter;
        parameters[3] = new OperationParameter("dest", "string", "Destination Field");
        OperationParameter destTypeParameter = new OperationParameter("destType", "string", "Destination Geometry Type");
        // Option values are the enum names, so they match what DestType.valueOf accepts in the
        // constructor.
        destTypeParameter.options = new String[][]{{String.valueOf(DestType.Point), "Point"}, {String.valueOf(DestType.NamedPoint), "Location Named Point"}, {String.valueOf(DestType.LatLon), "Latitude and Longitude Point"}};
        destTypeParameter.defaultValue = "Point";
        parameters[4] = destTypeParameter;
        OperationParameter suffixParameter = new OperationParameter("suffix", "string", "Destination Location ID Suffix");
        suffixParameter.optional = true;
        parameters[5] = suffixParameter;
        operationName = OperationParameter.toJsonObject("Routes", null, parameters);
        fieldTypes = new DataSet.FieldType[]{DataSet.FieldType.STRING, DataSet.FieldType.NUMBER, DataSet.FieldType.NUMBER, DataSet.FieldType.STRING, DataSet.FieldType.LINE};
        emptyColumns = new Object[]{new String[0], new double[0], new double[0], new String[0], new MultiLineString[0]};
    }

    public RoutesOperation(OperationRequest request, RequestContext context, DataSourceConfig settings, AccessChecker cache, int timeout) throws StatusException {
        super("routes", "routes", request, context, "default", settings, cache, timeout);
        this.geometryFactory = new GeometryFactory();
        this.context = context;
        this.settings = settings;
        this.cache = cache;
        // criteria and suffix fall back to defaults, while a missing dest or destType ends
        // construction with a StatusException.
        this.criteria = request.getParameterOrDefault("criteria", "fastest");
        this.suffix = request.getParameterOrDefault("suffix", "");
        this.destination = request.getRequiredParameter("dest", "routes");
        String geometryType = request.getRequiredParameter("destType", "routes");

        // valueOf is case-sensitive: 'LatLon' works, while 'latlon' becomes an
        // InvalidParameterException.
        try {
            this.destType = DestType.valueOf(geometryType);
        } catch (Exception e) {
            throw new InvalidParameterException("Invalid destination geometry type: " + geometryType);
        }
    }

    @Override
    protected final ConfigNode createRequest() throws StatusException {
        ConfigBuilder request = super.routeClient.buildRequest("RoutesRequest", "M", this.criteria, super.transportation);
        // One point per row from the geometry column; rows are matched by position to destinations
        // and index values.
        Point[] originGeometries = super.dataSet.getPointColumn(super.dataSet.getGeometryColumn());

        int i;
        String[] destinations = this.resolveDestinations();
        String[] ids = super.dataSet.getIndexValues();

        for (i = 0; i < originGeometries.length; ++i) {
            // A null destination, such as a name the NamedPoint lookup did not resolve, leaves the
            // row out of the request, and parseReply then reports it as not found.
            if (destinations[i] != null) {
                ConfigBuilder routeRequest = request.child("RouteRequest");
                routeRequest.set("routeId", ids[i]);
                // A point holds x then y, so the origin is sent as 'y,x' to match the destination
                // text built in resolveDestinations.
                routeRequest.set("origin", originGeometries[i].getY() + "," + originGeometries[i].getX());
                routeRequest.set("destination", destinations[i]);
            }
        }

        return request.node;
    }

    private String[] resolveDestinations()
            throws StatusException {
        // One slot per input row, each filled with coordinate text or left null.
        String[] destinations = new String[super.dataSet.getRowCount()];
        String destCol = this.destination;
        String[] col;
        switch(this.destType) {
            case Point:
                destinations = new String[super.dataSet.getRowCount()];

                try {
                    // First tries the column as point geometry; if the data set throws
                    // DataSourceException, the column is read as text instead.
                    Point[] destGeometries = dataSet.getPointColumn(destCol);

                    for(int i = 0; i < super.dataSet.getRowCount(); ++i) {
                        destinations[i] = destGeometries[i].getY() + "," + destGeometries[i].getX();
                    }

                    return destinations;
                } catch (DataSourceException e) {
                    // Not a point column; parse "[lon,lat]" strings instead
                    col = super.dataSet.getStringColumn(destCol);

                    int i = 0;

                    while(i < col.length) {
                        try {
                            // Drops the first and last character and swaps the two trimmed parts:
                            // '[10.5, 59.9]' becomes '59.9,10.5'. Any failure, such as a cell with
                            // no comma, raises OperationFailedException naming the row.
                            String[] coords = col[i].substring(1, col[i].length() - 1).split(",");
                            destinations[i] = coords[1].trim() + "," + coords[0].trim();
                            ++i;
                        } catch (Exception parseException) {
                            throw new OperationFailedException("Bad input data at row " + i + ": " + col[i]);
                        }
                    }

                    return destinations;
                }
            case NamedPoint:
                this.cache.checkDelete("default", this.context, true);
                col = super.dataSet.getStringColumn(destCol);
                // Looks up all destination names in one lookup call, then maps the result's index
                // values to 'y,x' point text.
                LocationDataSet locationDataSet = new LocationDataSet("", "", this.suffix, "pointDataSet", "point", "names", "destinations", this.settings.getLocationService("default"));
                locationDataSet.lookup(Arrays.asList(col));
                HashMap<String, String> locations = new HashMap<>();
                String columnName = locationDataSet.getColumnName(locationDataSet.getGeometryColumn());
                String[] locationColumn = locationDataSet.getIndexValues();
                Point[] geometries = locationDataSet.getPointColumn(columnName);

                for(int i = 0; i < locationDataSet.getRowCount(); ++i) {
                    locations.put(locationColumn[i], geometries[i].getY() + "," + geometries[i].getX());
                }

                // Names the lookup did not return give null here, and createRequest skips those
                // rows; repeated names share one map entry.
                for(int i = 0; i < super.dataSet.getRowCount(); ++i) {
                    destinations[i] = locations.get(col[i]);
                }
                break;
            case LatLon:
                // A comma in the dest parameter means two column names, latitude first, e.g.
                // 'lat,lon'; otherwise dest names one text column of bracketed pairs.
                boolean singleColumn = destCol.contains(",")?false:true;
                if(singleColumn) {
                    col = super.dataSet.getStringColumn(destCol);

                    for(int i = 0; i < super.dataSet.getRowCount(); ++i) {
                        // The regex removes only a leading '[' and a trailing ']', so
                        // '[10.5,59.9]' and '10.5,59.9' both become '59.9,10.5'; spaces are not
                        // trimmed.
                        String[] parts = col[i].replaceAll("^\\[|\\]$", "").split(",");
                        destinations[i] = parts[1] + "," + parts[0];
                    }
                } else {
                    String[] parts = this.destination.split(",");
                    String[] latColumn = super.dataSet.getColumnAsStrings(parts[0]);
                    String[] lonColumn = super.dataSet.getColumnAsStrings(parts[1]);

                    for(int i = 0; i < super.dataSet.getRowCount(); ++i) {
                        // Values are joined as given, without parsing; a null in either column
                        // stops the whole operation.
                        if (latColumn[i] != null && lonColumn[i] != null) {
                            destinations[i] = latColumn[i] + "," + lonColumn[i];
                        } else {
                            throw new OperationFailedException("Bad latitude or longitude at row " + i + ": " + latColumn[i] + "," + lonColumn[i]);
                        }
                    }
                }
                break;
            default:
                break;
        }

        return destinations;
    }

    private OperationResult buildResult(Object[] columns) throws DataSourceException {
        String idColumnName = this.dataSet.getIndexColumnName();
        // Every result column except the id is prefixed with the input data set's name; the id
        // keeps the input's index column name.
        DataSet resultDataSet = new DataSet("Routes", new String[]{idColumnName, this.dataSet.datasetName + "_Distance", this.dataSet.datasetName + "_Duration", this.dataSet.datasetName + "_Status", this.dataSet.datasetName + "_PathLowRes"}, fieldTypes, idColumnName, columns);
        return new OperationResult(resultDataSet);
    }

    @Override
    protected final OperationResult parseReply(ConfigNode reply) throws DataSourceException, ConfigException {
        // Indexes the reply's Route nodes by routeId; when a routeId repeats, the last node wins.
        HashMap lookup = new HashMap();
        ConfigNode info = reply.getSubNode("Routes");
        ConfigNode[] nodes = info.getSubNodes("Route");
        int i = 0;

        ConfigNode routeNode;
        for (int nodeCount = nodes.length; i < nodeCount; ++i) {
            routeNode = nodes[i];
            lookup.put(routeNode.getValue("routeId"), routeNode);
        }

        int rowCount = this.dataSet.getRowCount();
        String[] ids = new String[rowCount];
        double[] distances = new double[rowCount];
        double[] durations = new double[rowCount];
        String[] statuses = new String[rowCount];
        MultiLineString[] pathLowRes = new MultiLineString[rowCount];
        String[] originalIds = this.dataSet.getIndexValues();

        for (i = 0; i < rowCount; ++i) {
            routeNode = (ConfigNode) lookup.get(originalIds[i]);
            if (routeNode != null) {
                ids[i] = routeNode.getValue("routeId");
                // A missing length or duration reads as 0.0.
                distances[i] = routeNode.getValue("length", 0.0);
                durations[i] = routeNode.getValue("duration", 0.0);
                statuses[i] = getStatus(routeNode);
                // A route without a LowResRoute node gets an empty path, because parseCoordinates
                // returns no coordinates for null.
                pathLowRes[i] = RouteUtils.toMultiLineString(routeNode.getSubNode("LowResRoute"));
            } else {
                // A row with no matching route keeps its own id and gets zero costs, a failure
                // status and an empty path, so the output always has as many rows as the input.
                ids[i] = originalIds[i];
                distances[i] = 0.0;
                durations[i] = 0.0;
                statuses[i] = "failed: Could not find destination.";
                pathLowRes[i] = this.geometryFactory.createMultiLineString(null);
            }
        }

        return this.buildResult(new Object[]{ids, distances, durations, statuses, pathLowRes});
    }

    @Override
    public final OperationResult executeEmpty() throws StatusException {
        // Reuses the shared zero-length column arrays.
        return this.buildResult(emptyColumns);
    }

    enum DestType {
        Point, NamedPoint, LatLon
    }
}
