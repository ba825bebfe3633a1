/*
 * Finds, for each geometry of a source dataset, up to closestCount nearest geometries of a target
 * dataset, or of the same dataset when only one is given, within a maximum cost. The constructor
 * validates parameters, chooses between straight-line ("bird") measuring on transformed geometries
 * and a route service, and converts the limit to base units. execute resets four parallel result
 * lists and fills them either through computeBirdPairs or by sending a request from
 * buildDistanceMatrixRequest and parsing the reply in readDistanceMatrix. buildResult then turns
 * the lists into columns. In the one-dataset case self matches are dropped.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;
import com.mivalor.geoanalytics.operations.RouteUtils;
import com.mivalor.geoanalytics.operations.RouteUtils.CostUnit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.TopologyException;
import org.locationtech.jts.operation.distance.DistanceOp;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Associates two datasets, or a dataset with itself, based on how close the geometries in one dataset is closer
 * to the ones in another dataset.
 */
public final class ClosestOperation extends Operation
{
    /**
     * One candidate match: its cost is in base units, and route is set only on the route-service
     * path when routes are requested.
     */
    final static class ClosestPair
    {
        public String originId;
        public String destinationId;
        public double distance;
        public MultiLineString route;

        ClosestPair(String originId, String destinationId, double distance)
        {
            this.originId = originId;
            this.destinationId = destinationId;
            this.distance = distance;
        }

        ClosestPair(String originId, String destinationId, double distance, MultiLineString route)
        {
            this(originId, destinationId, distance);
            this.route = route;
        }
    }

    private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.operations.ClosestOperation");

    /**
     * Sorts by ascending distance but never returns 0, so a TreeSet using it keeps every added
     * pair, even pairs with equal distances, and pollFirst always yields a smallest remaining one;
     * ties come out in no defined order.
     */
    private Comparator<ClosestPair> pairOrder = new Comparator()
    {
        @Override
        public final int compare(Object o1, Object o2)
        {
            ClosestPair p1 = (ClosestPair)o1;
            ClosestPair p2 = (ClosestPair)o2;
            return p1.distance > p2.distance ? 1 : -1;
        }
    };
    /**
     * When false, targetSet is the same dataset as sourceSet.
     */
    private boolean twoDatasets;
    private DataSet sourceSet, targetSet;
    private boolean includeRoutes;
    /**
     * Held in base units after RouteUtils.toBaseUnits.
     */
    private double maxDistance;
    private int closestCount;
    /**
     * Parallel result lists where entry i of each describes one pair; routes is filled only when
     * includeRoutes holds on the route-service path.
     */
    private List<String> sourceIds, targetIds;
    private List<Double> distances;
    private List<MultiLineString> routes;
    private CostUnit costUnit;
    private String distanceType;

    public final static String birdDescriptor;

    static
    {
        // Describes the parameters for the bird-only case: only length units are offered, and
        // "bird" is the only distance type.
        birdDescriptor = OperationParameter.toJsonObject("Closest", null,
            new OperationParameter("dataset1", "dataset", "Dataset containing geometries to measure from"),
            new OperationParameter("dataset2", "dataset", "Dataset containing geometries to measure to")
                .makeOptional(),
            new OperationParameter("costUnit", "string", "Distance unit")
                .setOptions(new String[][] {
                    CostUnit.Meters.labels(), CostUnit.Kilometers.labels(),
                    CostUnit.Yards.labels(), CostUnit.Miles.labels() } )
                .setDefault("Meters"),
            new OperationParameter("distance", "real", "Maximum distance (cost) between geometries"),
            new OperationParameter("distanceType", "string", "Distance type")
                .setOptions(new String[][]{{"bird", "Bird"}})
                .setDefault("bird"),
            new OperationParameter("closestCount", "int", "Closest count")
                .setDefault("1")
        );
    }

    public final static String routeDescriptor;

    static
    {
        // Describes the parameters when a route service is available: time units and travel modes
        // are offered as well.
        routeDescriptor = OperationParameter.toJsonObject("Closest", null,
            new OperationParameter("dataset1", "dataset", "Dataset containing geometries to measure from"),
            new OperationParameter("dataset2", "dataset", "Dataset containing geometries to measure to")
                .makeOptional(),
            new OperationParameter("costUnit", "string", "Distance unit")
                .setOptions(new String[][]{
                    CostUnit.Seconds.labels(), CostUnit.Minutes.labels(), CostUnit.Hours.labels(),
                    CostUnit.Meters.labels(), CostUnit.Kilometers.labels(),
                    CostUnit.Yards.labels(), CostUnit.Miles.labels()})
                .setDefault("Meters"),
            new OperationParameter("distance", "real", "Maximum distance (cost) between geometries"),
            new OperationParameter("distanceType", "string", "Distance type")
                .setOptions(new String[][]{
                    {"car", "Car"}, {"bike", "Bike"}, {"pedestrian", "Pedestrian"}, {"truck", "Truck"}, {"bird", "Bird"}})
                .setDefault("bird"),
            new OperationParameter("closestCount", "int", "Closest count")
                .setDefault("1")
        );
    }

    private RouteEngineClient routeClient;
    private String routeMode;
    private AccessChecker licenseChecker;
    private RequestContext serviceContext;

    /**
     * Instantiate and read parameters for the operation.
     * @param request The parameters.
     * @throws OperationFailedException On invalid parameters.
     */
    public ClosestOperation(OperationRequest request, DataSourceConfig dsConfig, RequestContext context, AccessChecker licenseChecker,
                            int maxAllowedDatasetSize) throws StatusException
    {
        //An instance of this class se up to find all pairs of geometries, one from first dataset, and the other from
        //second dataset, whose distance to each other is closer than the given distance.

        switch(request.getDataSets().size())
        {
        // With one dataset the operation associates the dataset with itself.
        case 1:
            twoDatasets = false;
            break;
        case 2:
            twoDatasets = true;
            break;
        default:
            throw new InvalidParameterException("Operation requires either one or two datasets, got " + request.getDataSets().size() + ".");
        }

        this.licenseChecker = licenseChecker;
        this.serviceContext = context;

        String name1 = request.getRequiredParameter("dataset1", "closest");
        sourceSet = request.getDataSets().get(name1);
        if(sourceSet == null)
            throw new InvalidParameterException("Missing datasource named " + name1);
        if(twoDatasets)
        {
            String name2 = request.getRequiredParameter("dataset2", "closest");
            targetSet = request.getDataSets().get(name2);
            if(targetSet == null)
                throw new InvalidParameterException("Missing datasource named " + name2);
        }
        else
            targetSet = sourceSet;

        // Lowercased here so that the case "bird" in execute matches any capitalisation.
        distanceType = request.getParameterOrDefault("distanceType", "bird").toLowerCase();

        if(distanceType.equalsIgnoreCase("bird"))
        {
            // The same filter, built from the source, transforms both sets so that straight-line
            // distances share one coordinate space.
            CentreScaleFilter filter = new CentreScaleFilter(sourceSet);
            sourceSet = new GeometryTransformOperation(sourceSet, filter).execute().dataSets.get(0);
            targetSet = new GeometryTransformOperation(targetSet, filter).execute().dataSets.get(0);
        }
        else
        {
            // Every non-bird type needs the route service named "default".
            ModuleService module = dsConfig.getRouteService("default");
            if(module == null)
                throw new InvalidParameterException("Could not find route service 'default'");
            this.routeClient = new RouteEngineClient(module, context);

            // -1 means no size limit; the limit applies only when the license check fails. For
            // example, with a limit of 1000 a 1200-row dataset is rejected.
            int maxSize = -1;
            if (!licenseChecker.isValid(serviceContext))
            {
                maxSize = maxAllowedDatasetSize;
            }
            if (maxSize >= 0 && sourceSet.getRowCount() > maxSize)
                throw new InvalidParameterException("Size of dataset "+sourceSet.datasetName+" is higher than maximum size allowed by license. Please contact your Examplesoft sales representative for upgrade options.");

            if (maxSize >= 0 && targetSet.getRowCount() > maxSize)
                throw new InvalidParameterException("Size of dataset "+targetSet.datasetName+" is higher than maximum size allowed by license. Please contact your Examplesoft sales representative for upgrade options.");
        }

        boolean sourceIsPoints, targetIsPoints;
        sourceIsPoints = sourceSet.getColumnType(sourceSet.getGeometryColumn()) == DataSet.FieldType.POINT;
        targetIsPoints = targetSet.getColumnType(targetSet.getGeometryColumn()) == DataSet.FieldType.POINT;
        // Only bird distance accepts non-point geometries; any other type needs points in both
        // datasets.
        if(!((sourceIsPoints && targetIsPoints) || distanceType.equalsIgnoreCase("bird")))
            throw new OperationFailedException("Geometries must be point when 'Distance Type' is not 'bird'.");

        String costUnitStr = request.getParameterOrDefault("costUnit", "Meters");
        try {
            // valueOf needs the exact enum constant name, such as "Meters"; any other spelling,
            // including a different case, ends in OperationFailedException.
            costUnit = CostUnit.valueOf(costUnitStr);
        }
        catch(Exception x) {
            throw new OperationFailedException("Invalid cost unit: " + costUnitStr);
        }
        // Time units ask the route service for the fastest route, length units for the shortest.
        routeMode = costUnit.timeBased ? "fastest" : "shortest";

        if(distanceType.equalsIgnoreCase("bird"))
        {
            if(costUnit.timeBased)
                throw new OperationFailedException("Temporal cost unit is not allowed when distance type is 'bird'");
        }

        try {
            // A negative value is not rejected: after conversion it is replaced with the fixed
            // base-unit value below.
            maxDistance = Double.parseDouble(request.getRequiredParameter("distance", "closest operation"));
            maxDistance = RouteUtils.toBaseUnits(maxDistance, costUnit);
            if (maxDistance < 0)
            {
                maxDistance = 20.04E6;
            }
        }
        catch(NumberFormatException x) {
            throw new OperationFailedException("The distance must be a number was '" +
                request.getRequiredParameter("distance", "closest operation") + "'.");
        }

        try
        {
            // Zero or a negative count becomes 1; non-numeric text is rejected.
            closestCount = Integer.parseInt(request.getParameterOrDefault("closestCount", "1"));
            if(closestCount <= 0)
            {
                closestCount = 1;
            }
        }
        catch(NumberFormatException x)
        {
            throw new OperationFailedException("The number of closest entities must be a number, was '" +
                request.getParameterOrDefault("closestCount", "1") + "'.");
        }

        ColumnFilter columnFilter = request.resource;

        // With ignoreUnlisted routes are always included. Otherwise they are included only when
        // the requested columns contain the route column, whose name here matches the one
        // buildResult gives it; for dataset roads alone that is roads_Other_roads_Route.
        if (columnFilter.ignoreUnlisted)
        {
            includeRoutes = true;
        }
        else
        {
            //Check to see if server response should contain routes for each match
            String routeName = sourceSet.datasetName + (twoDatasets ? "_" : "_Other_") + targetSet.datasetName + "_Route";
            includeRoutes = request.resource.getColumnNames().contains(routeName);
        }
    }

    /**
     * Compute all possible pairs of geometries from the two datasets.
     */
    @Override
    public final OperationResult execute() throws StatusException
    {
        OperationResult res;

        // Lists are recreated on every call, so repeated execution does not accumulate rows.
        this.sourceIds = new ArrayList<>();
        this.targetIds = new ArrayList<>();
        this.distances = new ArrayList<>();
        this.routes = new ArrayList<>();

        // Any distanceType other than "bird" takes the route-service path.
        switch(distanceType)
        {
        case "bird":
            computeBirdPairs();
            break;
        default:
            {
                String module = "default";
                // Before the service is called, the caller must pass the admin check for module
                // "default"; otherwise the request is refused.
                if (licenseChecker.checkAdmin(module, this.serviceContext,false))
                {
                    ConfigNode request = buildDistanceMatrixRequest();
                    XmlConfig distMatrix = routeClient.sendRequest(request, "distancematrix");
                    try
                    {
                        // Parse errors in the reply are logged and rethrown as StatusException.
                        readDistanceMatrix(distMatrix);
                    }
                    catch(ConfigException x)
                    {
                        logger.error("Failed to parse distancematrix reply", x);
                        throw new StatusException("Failed to parse distancematrix reply: " + x.getMessage());
                    }
                }
                else
                {
                    throw new OperationFailedException("Distance type '" + distanceType+"' is not allowed by license. Please contact your Examplesoft sales representative for upgrade options.");
                }
            }
            break;
        }
        res = buildResult();
        return res;
    }

    /**
     * Return an empty data set with the structure of a valid result
     */
    @Override
    public final OperationResult executeEmpty() throws StatusException
    {
        this.sourceIds = new ArrayList<>();
        this.targetIds = new ArrayList<>();
        this.distances = new ArrayList<>();
        this.routes = new ArrayList<>();
        return buildResult();
    }

    /**
     * Compute all possible pairs of geometries from the two datasets. Using
     * straight-line distance as distance metric.
     */
    private void computeBirdPairs() throws StatusException
    {
        DistanceOp distOp;
        int i, j, N1;
        String sourceId, targetId;
        Geometry source, target;

        N1 = sourceSet.getRowCount();
        for(i = 0; i < N1; i++)
        {
            sourceId = sourceSet.getIndexValues()[i];
            source = sourceSet.getGeometries()[i];
            // The search starts small, with a box grown by a sixteenth of maxDistance, to keep the
            // candidate list short.
            List<Integer> nearby = findNearby(source, maxDistance/16);
            // In self-association the geometry finds itself, which is no neighbour.
            int wanted = twoDatasets ? closestCount : closestCount + 1;
            // Too few candidates widens the search through maxDistance/8, /4, /2 and /1, stopping
            // at the first that is enough. With maxDistance 1600 the radii are 100, then 200, 400,
            // 800 and 1600; if even 1600 is not enough, that last list is used.
            if(nearby.size() < wanted)
            {
                for(j = 8; j > 0; j /= 2)
                {
                    nearby = findNearby(source, maxDistance/j);
                    if(nearby.size() >= wanted)
                        break;
                }
            }
            // Keeps this source row's candidates sorted by distance.
            TreeSet<ClosestPair> targets = new TreeSet<ClosestPair>(pairOrder);
            double dist;
            for(int neigh : nearby)
            {
                // Self matches are recognised by row index, so other rows that carry the same id
                // still count.
                if(!twoDatasets && neigh == i)
                    continue;

                targetId = targetSet.getIndexValues()[neigh];
                target = targetSet.getGeometries()[neigh];
                // On a TopologyException both geometries are passed through ServerUtil.makeValid
                // and the distance is computed again.
                try {
                    distOp = new DistanceOp(source, target);
                    dist = distOp.distance();
                }
                catch(TopologyException x) {
                    logger.trace("Error when trying to find distance between " + sourceId + " and " + targetId + ", retrying.");
                    dist = new DistanceOp(ServerUtil.makeValid(source), ServerUtil.makeValid(target)).distance();
                }
                // Candidates found by box overlap are kept only if their exact distance is within
                // the inclusive limit.
                if(dist <= maxDistance)
                    targets.add(new ClosestPair(sourceId, targetId, dist));
            }
            // Takes at most closestCount of the nearest pairs: with closestCount 2 and five
            // candidates, two are polled.
            int cnt = 0;
            while(!targets.isEmpty() && ( cnt++ < closestCount))
            {
                ClosestPair nextClosestPair = targets.pollFirst();

                sourceIds.add(nextClosestPair.originId);
                targetIds.add(nextClosestPair.destinationId);
                // Distances are converted back to the requested unit and rounded to that unit's
                // decimal places.
                distances.add(roundTo(RouteUtils.fromBaseUnits(nextClosestPair.distance, costUnit), costUnit.decimals));
            }
        }
    }


    private ConfigNode buildDistanceMatrixRequest() throws DataSourceException
    {
        ConfigBuilder request, reqOrigins, reqDestinations;
        String indexValue;
        Geometry geometry;
        Point centroid;
        double max;

        // includeRoutes selects "M" over "S" in the request, and routeMode follows the cost unit.
        request = routeClient.buildRequest("DistanceMatrixRequest", includeRoutes ? "M" : "S", routeMode, distanceType);
        // In self-association the nearest destination of each origin is the origin itself.
        request.set("maxDestinations", "" + (twoDatasets ? closestCount : closestCount + 1));

        // max is used only to prefilter destinations below; maxDistance itself is still the limit
        // applied to the reply.
        max = maxDistance;
        if(costUnit.timeBased)
            max *= 35; // rough conversion of a time cost into a search distance

        //Add origins to request.
        reqOrigins = request.child("Origins");
        for(int i = 0; i < sourceSet.getRowCount(); i++) {
            indexValue = sourceSet.getIndexValues()[i];
            geometry = sourceSet.getGeometries()[i];
            // Each origin is sent as its centroid, written latitude first as "Y,X".
            centroid = geometry.getCentroid();
            reqOrigins.child("Origin")
                .set("origin", centroid.getY() + "," + centroid.getX())
                .set("originId", indexValue);
        }

        //Add only the destinations with 'hits' to the request.
        int sentDestinations = 0;
        reqDestinations = request.child("Destinations");
        for(int i = 0; i < targetSet.getRowCount(); i++) {
            indexValue = targetSet.getIndexValues()[i];
            geometry = targetSet.getGeometries()[i];
            centroid = geometry.getCentroid();
            // Only destinations with an origin nearby are sent. On this path no transform was
            // applied, so in the one-dataset case sourceSet == targetSet holds.
            if(hasNearbyDestination(centroid, sourceSet, max, sourceSet == targetSet)) {
                sentDestinations++;
                reqDestinations.child("Destination")
                    .set("destination", centroid.getY() + "," + centroid.getX())
                    .set("destinationId", indexValue);
            }
        }
        // Counts the destinations left out, for trace logging.
        if(sentDestinations < targetSet.getRowCount())
            logger.trace("Filtered away " + (targetSet.getRowCount() - sentDestinations) + "(" + targetSet.getRowCount() + ") destinations too far away");

        return request.node;
    }

    /**
     * Builds a box around the destination: searchLat is maxDistance divided by the constant, and
     * searchLong widens it by 1/cos(latitude). At latitude 60 the cosine is 0.5, so searchLong is
     * twice searchLat. Origins in the box count as hits when their distance to the centre is below
     * searchLong. When the sets are the same, the destination is itself an origin, so the first
     * hit may be itself and a second hit is required.
     */
    private static boolean hasNearbyDestination(Point destinationCenter, DataSet originSet, double maxDistance, boolean sameSet) throws DataSourceException {
        double searchLat, searchLong;
        Geometry[] originGeoms = originSet.getGeometries();
        int count = 0;
        searchLat = maxDistance / 111319.4907932;
        searchLong = searchLat / Math.cos(Math.PI*destinationCenter.getY()/180.0);
        Envelope env = new Envelope(destinationCenter.getX() - searchLong, destinationCenter.getX() + searchLong,
            destinationCenter.getY() - searchLat, destinationCenter.getY() + searchLat);
        List<Integer> geometryIndices = originSet.findIntersecting(env);
        for(Integer geomIndex : geometryIndices) {
            if(originGeoms[geomIndex].distance(destinationCenter) < searchLong) {
                if(count > 0)
                    return true;
                if(!sameSet)
                    return true;
                count++;
            }
        }
        return false;
    }

    /**
     * Rounds half up at decs decimals: 12.3456 with decs 2 becomes 1234.56, then 1235, then 12.35.
     */
    private static double roundTo(double val, int decs) {
        double magnifier = Math.pow(10.0, decs);
        return Math.round(val * magnifier) / magnifier;
    }

    private void readDistanceMatrix(ConfigNode distMatrix) throws ConfigException, StatusException
    {
        double cost;
        String sourceId, targetId;
        // Reads the Route entries under Routes in the reply.
        ConfigNode routes = distMatrix.getSubNode("Routes");
        ConfigNode[] routeNodes = routes.getSubNodes("Route");

        //Prepare list of routes for each origin
        HashMap<String, ArrayList<ConfigNode>> allRoutesByOrigin = new HashMap<String,  ArrayList<ConfigNode>>();
        // Groups the route entries by their originId so each origin's entries can be read
        // together.
        for (ConfigNode route : routeNodes) {
            if (allRoutesByOrigin.containsKey(route.getValue("originId"))) {
                allRoutesByOrigin.get(route.getValue("originId")).add(route);
            } else {
                allRoutesByOrigin.put(route.getValue("originId"), new ArrayList<ConfigNode>());
                allRoutesByOrigin.get(route.getValue("originId")).add(route);
            }
        }

        HashMap<String, TreeSet<ClosestPair>> closest = new HashMap<String, TreeSet<ClosestPair>>();
        // Every source id gets a sorted set, even one with no routes; such an origin adds no rows.
        for(String key : sourceSet.getIndexValues())
        {
            closest.put(key, new TreeSet<ClosestPair>(pairOrder));

            ArrayList<ConfigNode> originRoutes = allRoutesByOrigin.get(key);
            if (originRoutes != null)
            {
                for (ConfigNode e : originRoutes)
                {
                    if(e == null)
                    {
                        throw new StatusException("Closest operation failed. No distances found.");
                    }
                    try
                    {
                        // Entries with status NO_ROUTE_FOUND add no pair.
                        if (e.getValue("status").equalsIgnoreCase("NO_ROUTE_FOUND"))
                        {
                            continue;
                        }

                        sourceId = e.getValue("originId");
                        targetId = e.getValue("destinationId");
                        // In self-association a match of the origin with itself is skipped.
                        if (!twoDatasets && sourceId.equalsIgnoreCase(targetId))
                        {
                            continue;
                        }
                        // Time units use duration. Length units add the route length to the
                        // distances from the origin and to the destination: 1200 + 15 + 30 gives
                        // 1245.
                        if (costUnit.timeBased)
                        {
                            cost = Double.parseDouble(e.getValue("duration"));
                        } else
                        {
                            cost = Double.parseDouble(e.getValue("length")) +
                                Double.parseDouble(e.getValue("distanceToDestination")) +
                                Double.parseDouble(e.getValue("distanceFromOrigin"));
                        }
                        // The limit is inclusive, as on the bird path.
                        if (cost <= maxDistance)
                        {
                            if (this.includeRoutes)
                            {
                                closest.get(sourceId).add(new ClosestPair(sourceId, targetId, cost,
                                    RouteUtils.toMultiLineString(e.getSubNode("LowResRoute"))));
                            } else
                            {
                                closest.get(sourceId).add(new ClosestPair(sourceId, targetId, cost));
                            }
                        }
                    }
                    catch(ConfigException x)
                    {
                        throw new StatusException("Closest operation failed. Something went wrong when reading distance " +
                            "matrix reply. " + x.getMessage());
                    }
                }
            }
        }

        /**
         * When constructing the response, proceed and select 'closestCount' number, or all, whichever is less, closests per origin.
         */
        for(String key : closest.keySet()) {
            // Output follows HashMap key order, so rows are not grouped in source-row order.
            int cnt = 0;
            while (!closest.get(key).isEmpty() && (cnt++ < closestCount))
            {
                ClosestPair next = closest.get(key).pollFirst();

                this.sourceIds.add(next.originId);
                this.targetIds.add(next.destinationId);
                this.distances.add(roundTo(RouteUtils.fromBaseUnits(next.distance, costUnit), costUnit.decimals));

                if (this.includeRoutes)
                {
                    this.routes.add(next.route);
                }
            }
        }
    }

    /**
     * Find all entities in target dataset that with a bounding box that intersect this entity's bounding box expanded
     * with max distance. Note that a selected target entity might not have distance less than max distance to the
     * given entity, even if its bounding box are intersecting when expanded with max distance.
     * @param geometry The source geometry for which nearby points are found
     * @param maxDistance The distance within which the target points must be
     * @return A list of indices in the target dataset. Each selected dataset has at least its bounding box within max
     * distance from the given entities bounding box.
     * @throws DataSourceException For internal errors within the in-memory data source
     */
    private List<Integer> findNearby(Geometry geometry, double maxDistance) throws DataSourceException {
        // The radius is rounded up to a whole number, so 0.2 becomes 1.
        long i = (long)Math.ceil(maxDistance);
        Envelope mbr = geometry.getEnvelopeInternal();
        mbr.expandBy(i);
        return targetSet.findIntersecting(mbr);
    }

    /**
     * Constructs an operation result that carries all required ids and all relating distances. Only operation result
     * values exist in the result.
     * @return the result
     */
    private OperationResult buildResult() throws DataSourceException
    {
        String sourceName, targetName;
        boolean twoDs;

        twoDs = twoDatasets;
        sourceName = sourceSet.getIndexColumnName();
        // In the one-dataset case the target column is prefixed "Other_", so for column "id" the
        // names are "id" and "Other_id" and the prefix step below is skipped. With two datasets
        // whose columns are both "id", they become "A.id" and "B.id".
        targetName = twoDs ? targetSet.getIndexColumnName() : "Other_" + targetSet.getIndexColumnName();

        String originDsName = sourceSet.datasetName;
        String destinationDsName = twoDs ? targetSet.datasetName : "Other_" + targetSet.datasetName;
        if(sourceName.equals(targetName)) {
            sourceName = originDsName + "." + sourceName;
            targetName = destinationDsName + "." + targetName;
        }
        // Relation ids are the row positions written as strings: "0", "1", and so on.
        List<String> indices = new ArrayList<String>();
        for(int i = 0; i < sourceIds.size(); i++) {
            indices.add(i + "");
        }

        Object[] columnValues;
        String[] columnNames;
        FieldType[] columnTypes;

        // The route column is added only when routes were requested and the route-service path was
        // taken; bird results never carry routes.
        if(!this.includeRoutes || distanceType.equalsIgnoreCase("bird"))
        {
            Object[] distanceValues = {indices, sourceIds, targetIds, distances};
            columnValues = distanceValues;
            String[] distanceNames = {originDsName+"_"+destinationDsName+"_RelationId", sourceName, targetName, originDsName+"_"+destinationDsName+"_Distance"};
            columnNames = distanceNames;
            FieldType [] distanceTypes = {FieldType.STRING, FieldType.STRING, FieldType.STRING, FieldType.NUMBER};
            columnTypes = distanceTypes;
        }
        else
        {
            Object[] routeValues = {indices, sourceIds, targetIds, distances, routes};
            columnValues = routeValues;
            String[] routeNames = {originDsName+"_"+destinationDsName+"_RelationId", sourceName, targetName, originDsName+"_"+destinationDsName+"_Distance", originDsName+"_"+destinationDsName+"_Route"};
            columnNames = routeNames;
            FieldType [] routeTypes = {FieldType.STRING, FieldType.STRING, FieldType.STRING, FieldType.NUMBER, FieldType.LINE};
            columnTypes = routeTypes;
        }

        // The relation id column is the key of the result dataset.
        DataSet dataset = new DataSet("ClosestAssociations", columnNames, columnTypes, originDsName+"_"+destinationDsName+"_RelationId", columnValues);

        return new OperationResult(dataset);
    }
}
