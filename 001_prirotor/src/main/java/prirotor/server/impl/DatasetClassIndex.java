/*
 * Maps a GeoDataset class to a spatial lookup: it fetches objects by a stored (index, subIndex)
 * key and finds the line objects nearest a point. Instances are shared per database, dataset,
 * class and id attribute through a static map that open fills. findNearby calls collectNearby
 * repeatedly with growing radii; collectNearby takes a cell-range iterator from getIterator,
 * completes each object through connectObject, and keeps the closest ones in a priority queue of
 * Candidate. Calls that touch the dataset's iterators or the Connector hold the instance's
 * monitor.
 */
package prirotor.server.impl;

import java.util.Collection;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.ClassObject;
import prirotor.Connector;
import prirotor.DataObject;
import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.PointFunctions;

public final class DatasetClassIndex {
    @NonNull
    final GeoDatabase database;
    @NonNull
    final GeoDataset dataset;
    /**
     * Built from the class and attribute ids resolved in the constructor; getObject reads a
     * two-int entry from it to form the object id.
     */
    @NonNull
    final IndexCache objectLookup;
    @NonNull
    final String className;
    /**
     * Resolved once in the constructor: classId selects objects in getObject, and attributeId is
     * the column read into Candidate.attributeValue.
     */
    private final short classId;
    private final short attributeId;

    /**
     * Built from the unit code chosen in the constructor; collectNearby reads its unitsPerMeter
     * and cosLat.
     */
    DistanceUnit projection;
    /**
     * Name and code of the first coordinate system entry joined with ':', or empty when the
     * dataset has none.
     */
    @NonNull
    final String coordinateKey;

    /**
     * Keyed by database path, dataset, class and id attribute joined with ':'; entries stay until
     * clearInstances.
     */
    @NonNull
    private static final Map<String, DatasetClassIndex> instances = new ConcurrentHashMap<>();

    /**
     * Synchronized so that the get followed by put is atomic: two threads asking for the same key
     * cannot both build an index and open the database twice.
     */
    @NonNull
    private synchronized static DatasetClassIndex getOrCreate(
            @NonNull final String database,
            @NonNull final String dataset,
            @NonNull final String className,
            @NonNull final String idAttribute,
            @Nullable final SharedResources resources) throws RaveException {
        final String key = database + ":" + dataset + ":" + className + ":" + idAttribute;
        DatasetClassIndex index = instances.get(key);
        if (index == null) {
            index = new DatasetClassIndex(database, dataset, className, idAttribute, resources);
            instances.put(key, index);
        }
        return index;
    }

    /**
     * Only empties the cache; indexes already handed out stay usable, and the next open for a key
     * builds a new one.
     */
    public static void clearInstances() {
        instances.clear();
    }

    @NonNull
    public static DatasetClassIndex open(
            @NonNull final ConfigNode node,
            @Nullable final SharedResources resources) throws ConfigException, RaveException {

        // The database value is resolved through the config node before it becomes part of the
        // cache key.
        return getOrCreate(node.absolutePath(node.getValue("database")),
                           node.getValue("dataset"),
                           node.getValue("class"),
                           node.getValue("idAttribute"),
                           resources);
    }

    private DatasetClassIndex(
            @NonNull final String databasePath,
            @NonNull final String datasetName,
            @NonNull final String className,
            @NonNull final String idAttribute,
            @Nullable final SharedResources resources) throws RaveException {

        database = GeoDatabase.create(databasePath, null, null, resources);
        dataset = database.getDataset(datasetName, true);

        final DataObject csObject = dataset.getCoordinateSystem().getSubobject("cs");
        if (!csObject.isNil() && csObject.getArraySize() > 0) {
            final String csName = csObject.getArrayValue(0).getSubobject("name").getString();
            final String csCode = csObject.getArrayValue(0).getSubobject("code").getString();
            coordinateKey = csName + ":" + csCode;
        } else {
            coordinateKey = "";
        }

        this.className = className;

        final ClassObject classObject = dataset.classObjectByName(className);
        classId = classObject.getId();
        attributeId = classObject.getAttributeId(idAttribute);
        objectLookup = new IndexCache(database.getName(), dataset.getName(), classId, attributeId);
        final DataObject unitsObject = dataset.getCoordinateSystem().getSubobject("units");
        // codeU stays 0 when the units entry is missing or empty, or when its code matches no
        // case.
        int codeU = 0;  //0 - Degree
        if (!unitsObject.isNil() && unitsObject.getArraySize() > 0) {
            switch (unitsObject.getArrayValue(0).getSubobject("code").getString()) {
            case "9001":
                codeU = 1;
                break; //Meter
            case "9002":
                codeU = 2;
                break; //Foot
            case "9102":
            case "9122":
                codeU = 0;
                break; //Degree
            default: // Default is degrees
            }
        }

        projection = new DistanceUnit(codeU);

    }

    /**
     * Returns null when the index has no entry for (index, subIndex); otherwise returns the
     * completed object.
     */
    @Nullable
    public final GeoObject getObject(
            final int index,
            final int subIndex) throws RaveException {
        GeoObject result = null;
        // The iterator is closed in the finally block whether an entry is found, missing, or
        // reading throws.
        final IndexedTableIterator iter = objectLookup.getIndex(index, subIndex);
        try {
            final DataObject object = new DataObject();
            if (iter.next()) {
                iter.copyEntryTo(object);
                // The id is split over two int columns, high word first. Column 1 is taken as
                // unsigned before the OR, so its sign never reaches the high word.
                final long id = (long) object.getInt((short) 0) << 32 | (object.getInt((short) 1) & 0xFFFFFFFFL);
                // getObjectAsync returns null while the object is not ready, so the loop polls
                // every 20 ms; the exception comes after 1002 null results, about 20 seconds of
                // sleeping. An interrupt is swallowed and the wait goes on.
                int retries = 0;
                while ((result = dataset.getObjectAsync(classId, id)) == null) {
                    if (retries > 1000) {
                        throw new RaveException("Timeout in reading object from GeoDataset " + dataset.getName());
                    }
                    try {
                        Thread.sleep(20);
                    } catch (final InterruptedException ignored) {
                    }
                    retries++;
                }
                result = connectObject(result);
            }
        } finally {
            iter.close();
        }
        return result;
    }

    /**
     * Returns up to maxCandidates nearest objects, plus one more for each reconnected object. The
     * result is the queue itself, so iteration follows heap order, not distance. A radius of zero
     * or less yields an empty collection.
     */
    @NonNull
    public final Collection<Candidate> findNearby(
            final double x, final double y,
            final int radius,
            final int maxCandidates) throws RaveException {
        final PriorityQueue<Candidate> candidates = new PriorityQueue<>();
        // Example: for radius 500 the passes try 20, 140, 380, then 500. searched records the
        // radius just used, so the loop ends after the pass at the full radius.
        int radiusToTry = Math.min(20, radius), searched = 0, adjustReturnNumber = 0;
        // Widen the search radius until enough candidates are found or the limit is reached
        while (candidates.size() < (maxCandidates + adjustReturnNumber) && searched < radius) {
            // Each pass starts over, so objects found in a narrower pass are not counted twice.
            candidates.clear();
            adjustReturnNumber = collectNearby(x, y, searched = radiusToTry, maxCandidates, className, candidates);
            radiusToTry = radiusToTry * 2 + 100;
            if (radiusToTry > radius) {
                radiusToTry = radius;
            }
        }
        return candidates;
    }

    /**
     * Works in dataset cell units, with x of both the query point and the line vertices multiplied
     * by cosLat(y) so both axes share one distance scale. Returns how many objects had to be
     * reconnected; that count also raises the queue limit here and in findNearby.
     */
    int collectNearby(final double x, final double y, final int radius, final int maxCandidates, @NonNull final String className, @NonNull final PriorityQueue<Candidate> candidates) throws RaveException {
        // scale is the reciprocal of unitToMeters for one unit; the radius times scale, divided by
        // a factor, gives a count of cells.
        final float scale = (float) (1 / DistanceUnit.unitToMeters(1, projection.unitsPerMeter));
        // x coordinates are scaled by the latitude factor so distances can be compared directly
        final float xScale = (float) projection.cosLat(y);
        final int cellX = (int) (x / getXFactor());
        final int cellY = (int) (y / getYFactor());
        // The +1 adds a cell on each side so that truncation cannot shrink the box; for example, a
        // radius of 3.7 cells gives stepY 4.
        final int stepX = (int) (radius * scale / xScale / getXFactor()) + 1;
        final int stepY = (int) (radius * scale / getYFactor()) + 1;
        // radiusMax starts as the radius in cells and shrinks to the farthest kept distance once
        // the queue overflows.
        int radiusMax = (int) (radius * scale / getYFactor());

        final GeoIterator iterator = getIterator(className, new int[]{cellX - stepX, cellY - stepY}, new int[]{cellX + stepX, cellY + stepY});
        final GeoObject unconnectedObject = iterator.createGeoObject();
        final PointArray points = new PointArray();
        final int[] segmentIndex = new int[1];
        final int[] returnPoint = new int[2];
        final int[] coordinates = {(int) (cellX * xScale), cellY};
        final boolean[] onSegment = {true};
        int adjustReturnNumber = 0;
        while (iterator.next(unconnectedObject)) {
            final GeoObject geoObject = connectObject(unconnectedObject);
            geoObject.lineGeometry(points);
            for (int i = 0; i < points.size(); ++i) {
                points.setX(i, (int) (points.getX(i) * xScale));
            }
            // A negative return skips the object; otherwise the value is taken as a squared
            // distance, so a return of 620 gives d = 25.
            final int closestDistance = PointFunctions.closestPointOnLine(points, coordinates, stepY, returnPoint, segmentIndex, onSegment);
            if (closestDistance >= 0) {
                final int d = (int) (Math.sqrt(closestDistance) + .5);
                if (d < radiusMax) {   // Second check to see we are actually closer
                    // connectObject returns the iterator's own object when it is already complete,
                    // so a different instance means the object was reassembled; each such object
                    // allows one extra candidate.
                    if (geoObject != unconnectedObject) {
                        adjustReturnNumber++;
                    }
                    // segmentIndex[0] is the closest point's position along the line (share of
                    // its length times 10000); the segment that holds it gives the side.
                    double total = 0;
                    for (int i = 1; i < points.size(); ++i) {
                        total += Math.hypot(points.getX(i) - points.getX(i - 1), points.getY(i) - points.getY(i - 1));
                    }
                    // Example: vertices (0,0), (10,0), (10,10) give total 20; for segmentIndex[0]
                    // 7500 the first segment reaches only 10·10000 < 7500·20, and the loop stops
                    // with s = 1, the last segment, which it never goes past.
                    int s = 0;
                    for (double walked = 0; s < points.size() - 2; ++s) {
                        walked += Math.hypot(points.getX(s + 1) - points.getX(s), points.getY(s + 1) - points.getY(s));
                        if (walked * 10000 >= segmentIndex[0] * total) break;
                    }
                    // t is clamped, so a one-point line compares the point with itself and the
                    // cross product is 0, giving above false.
                    final int t = Math.min(s + 1, points.size() - 1);
                    // The cross product uses long so large cell coordinates cannot overflow int.
                    // Example: segment (0,0) to (10,0) and point (5,3) give 10·3 − 0·5 = 30 > 0,
                    // so above is true.
                    final boolean above = (long) (points.getX(t) - points.getX(s)) * (coordinates[1] - points.getY(s))
                            - (long) (points.getY(t) - points.getY(s)) * (coordinates[0] - points.getX(s)) > 0;
                    // The closest point is returned to dataset coordinates by undoing the x
                    // scaling and multiplying by the factors; segmentIndex[0] fills both
                    // segmentIndex and offset.
                    candidates.add(new Candidate(geoObject.getInt(attributeId), DatasetCluster.keyIndex(geoObject.getId()), d,
                            returnPoint[0] * getXFactor() / xScale, returnPoint[1] * getYFactor(), segmentIndex[0], onSegment[0],
                            segmentIndex[0], above));
                    // Candidate sorts by descending distance, so remove drops the farthest
                    // candidate and the new head gives the tighter bound.
                    if (candidates.size() > (maxCandidates + adjustReturnNumber)) {
                        candidates.remove();
                        radiusMax = candidates.element().distance;
                    }
                }
            }
        }
        return adjustReturnNumber;
    }

    @NonNull
    private GeoIterator getIterator(@NonNull final String className, final int[] start, final int[] stop) throws RaveException {
        GeoIterator iterator = null;
        for (int t = 0; t < 5; ++t) {
            synchronized (this) {
                if ((iterator = dataset.getIteratorAsync(className, start, stop, 0, null)) != null && iterator.isFinal(0)) break;
                iterator = null;
            }
            try {
                Thread.sleep(50);
            } catch (final InterruptedException ignored) {
            }
        }
        if (iterator == null) {
            synchronized (this) {
                iterator = dataset.getIterator(className, start, stop, 0);
            }
        }
        return iterator;
    }

    /**
     * Cell size along x (factor 0); getYFactor gives y (factor 1). Dividing a coordinate by it
     * gives the cell index that the iterators take.
     */
    public final double getXFactor() {
        return dataset.getFactor(0);
    }

    public final double getYFactor() {
        return dataset.getFactor(1);
    }

    @NonNull
    private GeoObject connectObject(@NonNull GeoObject object) throws RaveException {
        int iterations = 0;
        while (!object.isComplete()) {
            if (++iterations > 5) {
                System.err.println("Could not completely connect object!");
                return object;
            }
            final int[] minn = new int[2], maxx = new int[2];
            object.getBounds(minn, maxx);
            --minn[0];
            --minn[1];
            ++maxx[0];
            ++maxx[1];
            final GeoIterator iterator = getIterator(object.getClassObject().getName(), minn, maxx);
            synchronized (this) {
                final Connector connector = new Connector(iterator);
                object = connector.getObject(object.getId());
            }
        }
        return object;
    }

    /**
     * distance is in cells, rounded; x and y are the dataset coordinates of the closest point on
     * the line.
     */
    public static final class Candidate implements Comparable<Candidate> {
        public final int attributeValue, objectKey, distance;
        public final double x, y;
        public final int segmentIndex;
        public final boolean onSegment;
        /** The share of the line's length before the closest point, times 10000. */
        public final int offset;
        /** Whether the searched point lies left of the line's direction. */
        public final boolean above;

        Candidate(final int attributeValue, final int objectKey, final int distance, final double x, final double y, final int segmentIndex, final boolean onSegment, final int offset, final boolean above) {
            this.attributeValue = attributeValue;
            this.objectKey = objectKey;
            this.distance = distance;
            this.x = x;
            this.y = y;
            this.segmentIndex = segmentIndex;
            this.onSegment = onSegment;
            this.offset = offset;
            this.above = above;
        }

        /**
         * Reversed order: larger distances come first, so the PriorityQueue head is the farthest
         * candidate.
         */
        @Override
        public final int compareTo(@NonNull final Candidate o) {
            return o.distance - distance;
        }
    }
}
