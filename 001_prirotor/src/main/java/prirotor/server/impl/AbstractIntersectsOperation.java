/*
 * Computes a table of intersecting feature pairs, either between a primary and a secondary dataset
 * or within one dataset against itself. The constructor picks the datasets and decides which
 * relative-overlap columns to produce. execute walks every primary row, queries the secondary
 * dataset with that row's envelope, and passes the found rows to the subclass's processFeature,
 * which fills the shared keys, texts and overlap lists. buildResult then turns those lists into an
 * IntersectsTable dataset, so the subclass must append to every active list in step for each pair.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.TopologyException;

public abstract class AbstractIntersectsOperation extends Operation {

	private DataSet primaryDataSet;

	/**
	 * Same object as primaryDataSet when the request has one dataset, so features are then matched
	 * against their own dataset.
	 */
	protected DataSet secondaryDataSet;
	
	/**
	 * Column lists filled by processFeature: keys become the left index column and texts the right
	 * one, and every active list must stay the same length.
	 */
	protected List<String> keys;
	protected List<String> texts;
	protected List<Double> overlapsPrimary;
	protected List<Double> overlapsSecondary;
	
	/**
	 * True only when both geometry columns are polygons and the column is requested, or no columns
	 * are requested at all; execute creates the matching overlap list only then.
	 */
	protected boolean hasPrimaryOverlap;
	protected boolean hasSecondaryOverlap;

	private List<String> requestedFields;

	private boolean bothPolygons;

	protected boolean isTwoDataSets;
	
	/**
	 * Called once per primary row, in row order; intersectingResultIndices are the secondary rows
	 * found by querying with the primary row's envelope.
	 */
	public abstract void processFeature(int index, Geometry primaryGeometry, String indexValue,
			List<Integer> intersectingResultIndices) throws StatusException;
	
	public abstract String defaultDataSetName();
	
	public AbstractIntersectsOperation(OperationRequest request) throws StatusException {

		// Exactly one or two datasets are accepted; any other count fails before any field is set.
		switch (request.getDataSets().size()) {
			case 1: isTwoDataSets = false; break;
			case 2: isTwoDataSets = true; break;
			default: throw new OperationFailedException("Operation requires either one or two datasets, got " + request.getDataSets().size() + ".");
		}
		
		String dataSet1Name = request.getRequiredParameter("dataset1", defaultDataSetName());
		primaryDataSet = request.getDataSets().get(dataSet1Name);
		if (primaryDataSet == null) {
			throw new StatusException("Missing datasource named " + dataSet1Name);
		} else if (isTwoDataSets) {
			String dataSet2Name = request.getRequiredParameter("dataset2", defaultDataSetName());
			secondaryDataSet = request.getDataSets().get(dataSet2Name);
			if (secondaryDataSet == null) {
				throw new StatusException("Missing datasource named " + dataSet2Name);
			} 
		} else {// if one dataset
			secondaryDataSet = primaryDataSet;
		}
		
		// NOTE: relative overlap fields are computed only if both geometry columns are polygons
		boolean primaryIsPolygon = primaryDataSet.getColumnType(primaryDataSet.getGeometryColumn()) == FieldType.POLYGON;
		boolean secondaryIsPolygon = secondaryDataSet.getColumnType(secondaryDataSet.getGeometryColumn()) == FieldType.POLYGON;
		bothPolygons = primaryIsPolygon && secondaryIsPolygon;
		requestedFields = request.resource.getColumnNames();
		if (bothPolygons) {
			// With one dataset named roads, the second name is Other_roads_RelativeOverlap, so it
			// differs from the first.
			hasPrimaryOverlap = requestedFields.isEmpty() || requestedFields.contains(primaryDataSet.datasetName+"_RelativeOverlap"); 
			hasSecondaryOverlap = requestedFields.isEmpty() || requestedFields.contains((isTwoDataSets ? "" : "Other_")
					+secondaryDataSet.datasetName+"_RelativeOverlap");
		} else {
			hasPrimaryOverlap = false;
			hasSecondaryOverlap = false;
		}
	}
	
	protected static Geometry intersectSafely(Geometry primaryGeometry, Geometry secondaryGeometry) {
		Geometry intersection;
		try {
			// On a TopologyException both geometries are repaired with makeValid and the
			// intersection is tried once more; a second failure propagates to the caller.
			intersection = primaryGeometry.intersection(secondaryGeometry);
		} catch(TopologyException e) {
			primaryGeometry = ServerUtil.makeValid(primaryGeometry);
			secondaryGeometry = ServerUtil.makeValid(secondaryGeometry);
			intersection = primaryGeometry.intersection(secondaryGeometry);
		}
		return intersection;
	}

	@Override
	public final OperationResult execute() throws StatusException {
		
		keys = new ArrayList<String>();
		texts = new ArrayList<String>();
		if (hasPrimaryOverlap) {
			overlapsPrimary = new ArrayList<Double>();
		}
		if (hasSecondaryOverlap) {
			overlapsSecondary = new ArrayList<Double>();
		}

		int nPrimaryFeatures = primaryDataSet.getRowCount();

		for (int i = 0; i < nPrimaryFeatures; i++) {
			
			String primaryIndexValue = primaryDataSet.getIndexValues()[i];
			
			Geometry primaryGeometry = primaryDataSet.getGeometries()[i];
			
			Envelope primaryEnvelope = primaryGeometry.getEnvelopeInternal();
			List<Integer> intersectingResultIndices = secondaryDataSet.findIntersecting(primaryEnvelope);
			
			processFeature(i, primaryGeometry, primaryIndexValue, intersectingResultIndices);
				
		}//end for all primary features
		
		return buildResult();
	}
	
	@Override
	public final OperationResult executeEmpty() throws StatusException {
		
		keys = new ArrayList<String>();
		texts = new ArrayList<String>();
		// Both overlap lists are made regardless of the flags; buildResultData only adds the ones
		// whose flags are set.
		overlapsPrimary = new ArrayList<Double>();
		overlapsSecondary = new ArrayList<Double>();
		
		return buildResult();
	}
	
	private OperationResult buildResult() throws StatusException {

		String leftField = primaryDataSet.getIndexColumnName();
		String rightField = isTwoDataSets ? secondaryDataSet.getIndexColumnName() : "Other_"+secondaryDataSet.getIndexColumnName();
		String leftID = leftField;
		String rightID = rightField;
		// Equal index column names are qualified by dataset: two datasets roads and zones both
		// keyed ID give roads.ID and zones.ID. With one dataset, the right name already carries
		// the Other_ prefix and differs.
		if (leftField.equals(rightField)) {
			leftField = primaryDataSet.datasetName+"."+leftID;
			rightField = secondaryDataSet.datasetName+"."+rightID;
		}

		// For example, a single dataset roads gives roads_Other_roads_RelationKey.
		String relationKeyName = primaryDataSet.datasetName+"_"+(isTwoDataSets ? "" : "Other_")+secondaryDataSet.datasetName+"_RelationKey";
		List<String> fieldNames = new ArrayList<>();
		fieldNames.add(relationKeyName);
		fieldNames.add(leftField);
		fieldNames.add(rightField);
		if (hasPrimaryOverlap) {
			fieldNames.add(primaryDataSet.datasetName+"_RelativeOverlap");
		}
		if (hasSecondaryOverlap) {
			fieldNames.add((isTwoDataSets ? "" : "Other_")+secondaryDataSet.datasetName+"_RelativeOverlap");
		}
		String[] resultFieldNames = fieldNames.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
		
		List<FieldType> fieldTypes = new ArrayList<>();
		fieldTypes.add(FieldType.INT);
		fieldTypes.add(FieldType.STRING);
		fieldTypes.add(FieldType.STRING);
		if (hasPrimaryOverlap) {
			fieldTypes.add(FieldType.NUMBER);
		}
		if (hasSecondaryOverlap) {
			fieldTypes.add(FieldType.NUMBER);
		}
		FieldType[] resultFieldTypes = fieldTypes.toArray(new FieldType[0]);
		
		// The data columns must follow the same order as resultFieldNames and resultFieldTypes.
		Object[] data = buildResultData();
		
		DataSet result = new DataSet("IntersectsTable", resultFieldNames, resultFieldTypes, leftField, data);

		return new OperationResult(result);
	}

	private Object[] buildResultData() {
		List<Object> data = new ArrayList<>();
		
		// Relation keys are simply the row positions 0 to n-1, matching the INT type of the first
		// column.
		List<Integer> keyIds = new ArrayList<>(keys.size());
		for(int i = 0; i < keys.size(); i++) {
			keyIds.add(i);
		}
		data.add(keyIds);
		
		data.add(keys.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
		data.add(texts.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
		if (hasPrimaryOverlap) {
			data.add(overlapsPrimary);
		}
		if (hasSecondaryOverlap) {
			data.add(overlapsSecondary);
		}

		return data.toArray(ArrayUtils.EMPTY_OBJECT_ARRAY);
	}
}
