/*
 * Pairs each geometry of one dataset with every geometry of a second dataset that lies within a
 * positive distance, and returns the pairs as a new dataset. The constructor validates the request
 * and passes both datasets through one transform filter built from the first dataset. execute then
 * walks the source rows and collects target candidates whose bounding boxes meet the grown source
 * box. collectMatches keeps only candidates whose exact distance passes the limit. The three
 * parallel lists are filled in step and read by buildResult, so execute or executeEmpty must run
 * before it.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.operation.distance.DistanceOp;

/**
 * Associate two datasets if geometries in one dataset is closer than some distance to geometries in another dataset.
 */
public final class CloserOperation extends Operation {

    /**
     * Replaced in the constructor by the transformed copy; every later distance is measured on
     * that copy.
     */
    private DataSet source;
    private DataSet target;
    private double maxDistance;
    /**
     * sourceIds, targetIds and distances are parallel: entry i of each belongs to the same matched
     * pair, because collectMatches appends to all three together.
     */
    private List<String> sourceIds;
    private List<String> targetIds;
    private List<Double> distances;

    public CloserOperation(OperationRequest request) throws StatusException {
        //An instance of this class se up to find all pairs of geometries, one from first dataset, and the other from
        //second dataset, whose distance to each other is closer than the given distance.
        if(request.getDataSets().size() != 2)
            throw new OperationFailedException("The Closer operation expect two dataset, got " + request.getDataSets().size() + ".");

        String name1 = request.getRequiredParameter("dataset1", "closer");
        String name2 = request.getRequiredParameter("dataset2", "closer");

        source = request.getDataSets().get(name1);
        if(source == null)
            throw new StatusException("Missing datasource named " + name1);
        target = request.getDataSets().get(name2);
        if(target == null)
            throw new StatusException("Missing datasource named " + name2);

        try {
            // A non-numeric value raises NumberFormatException, caught below; zero or a negative
            // value is rejected, so "0" and "-3" both fail.
            maxDistance = ServerUtil.parseDecimal(request.getRequiredParameter("distance", "closest operation"));
            if(maxDistance <= 0.0)
                throw new InvalidParameterException("The distance must be a positive number, was '" +
                    request.getRequiredParameter("distance", "closesr operation") + "'.");
        }
        catch(NumberFormatException x) {
            throw new InvalidParameterException("The distance must be a number, was '" +
                request.getRequiredParameter("distance", "closesr operation") + "'.");
        }

        // One filter, built from the source, is applied to both datasets so that their distances
        // are measured in the same coordinate space.
        CentreScaleFilter filter = new CentreScaleFilter(source);
        source = new GeometryTransformOperation(source, filter).execute().dataSets.get(0);
        target = new GeometryTransformOperation(target, filter).execute().dataSets.get(0);
    }

    /**
     * Compute all possible pairs of geometries from the two datasets.
     */
    @Override
    public OperationResult execute() throws StatusException {
        OperationResult res;
        int i, N;

        N = source.getRowCount();
        sourceIds = new ArrayList<>();
        targetIds = new ArrayList<>();
        distances = new ArrayList<>();
        String indexValue;
        Geometry row;
        Envelope region;
        for(i = 0; i < N; i++) {
            indexValue = source.getIndexValues()[i];
            row = source.getGeometries()[i];
			// The envelope is grown by maxDistance on every side: a box spanning 0..10 with
			// distance 5 becomes -5..15. Any target within the distance then has an intersecting
			// box, but some candidates may still be farther away, which is why collectMatches
			// checks each one exactly.
			region = row.getEnvelopeInternal();
			region.expandBy(maxDistance);
			List<Integer> intersecting = target.findIntersecting(region);
            collectMatches(row, indexValue, intersecting);
        }
        res = buildResult();

        return res;
    }

    /**
     * Add pairs of ids and distances whose distance to each other are less than specified distance.
     * @param row Geometry from source dataset
     * @param indexValue The id for source
     * @param intersecting Indices in target dataset of the potential pairs
     */
    private void collectMatches(Geometry row, String indexValue, List<Integer> intersecting) throws DataSourceException {
        double dist;
        String indexValue2;
        Geometry row2;
        for(int index : intersecting) {
            indexValue2 = target.getIndexValues()[index];
            row2 = target.getGeometries()[index];
            DistanceOp distOp = new DistanceOp(row, row2);
            dist = distOp.distance();
            // The limit is inclusive, so a pair exactly maxDistance apart is kept.
            if(dist <= maxDistance && dist >= 0.0) {
                sourceIds.add(indexValue);
                distances.add(dist);
                targetIds.add(indexValue2);
            }
        }
    }

    @Override
    public OperationResult executeEmpty() throws StatusException {
        // Fresh empty lists make buildResult return zero rows with the same columns as a real
        // result.
        sourceIds = new ArrayList<>();
        targetIds = new ArrayList<>();
        distances = new ArrayList<>();
        return buildResult();
    }

    private OperationResult buildResult() throws DataSourceException {

        String relationName = source.datasetName + "To" + target.datasetName + "RelationKey";
        String sourceName, targetName;
        sourceName = source.getIndexColumnName();
        targetName = target.getIndexColumnName();
        // Equal index column names are prefixed with their dataset names: two columns both called
        // "id" in datasets A and B become "A.id" and "B.id".
        if(sourceName.equals(targetName)) {
            sourceName = source.datasetName + "." + sourceName;
            targetName = target.datasetName + "." + targetName;
        }
        String[] columnNames = { relationName, sourceName, targetName, source.datasetName + "_" + target.datasetName + "_Distance"};
        DataSet.FieldType[] columnTypes = { DataSet.FieldType.INT, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.NUMBER };
        // The relation key of each row is its position, 0..n-1.
        int[] keys = new int[sourceIds.size()];
        String[] ids = new String[sourceIds.size()];
        String[] ids2 = new String[targetIds.size()];
        double[] distancesAr = new double[distances.size()];
        // Bounding the loop by distances is enough because all three lists always have the same
        // length.
        for(int i=0; i < distancesAr.length; i++) {
            keys[i] = i;
            ids[i] = sourceIds.get(i);
            ids2[i] = targetIds.get(i);
            distancesAr[i] = distances.get(i);
        }
        Object[] columnValues = { keys, ids, ids2, distancesAr};

        DataSet dataset = new DataSet("CloserAssociations", columnNames, columnTypes, sourceName, columnValues);
        ArrayList<DataSet> datasets = new ArrayList<>();
        datasets.add((dataset));
        return new OperationResult(datasets);
    }
}
