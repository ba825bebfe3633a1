/*
 * Turns each point of one input dataset into an address row by reverse geocoding, and describes
 * itself to clients through a static JSON descriptor. The public constructor reads the dataset,
 * language and service parameters from the request and passes them to the private one, which
 * extracts the points, presizes the output lists and connects to the configured geocoder. execute
 * fills those lists with one geocoder call, while executeEmpty skips it; both then hand the lists
 * to buildResult, which wraps them in a ten-column result dataset.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Point;

public final class PointToAddressLookupOperation extends AbstractPointOperation {

	private static final Logger logger =
            Logger.getLogger("com.mivalor.geoanalytics.operations.PointToAddressLookupOperation");
	
	public static final String descriptor;
	
	static {
		// Three parameters: the point dataset is required, language is optional, and service falls
		// back to "default", matching the default the public constructor applies.
		OperationParameter[] parameters = new OperationParameter[3];
		parameters[0] = new OperationParameter("dataset", "dataset", "Point table");
		parameters[1] =  new OperationParameter("language", "string", "Preferred language");
		parameters[1].optional = true;
		parameters[2] =  new OperationParameter("service", "string", "Service to use for lookup");
		parameters[2].defaultValue ="default";
		String name = "PointToAddressLookup";
		descriptor = OperationParameter.toJsonObject(name, null,parameters);
	}
	
	private DataSet dataSet;
	private List<Point> inputPoints;
	private String[] columns;
	private ArrayList<String> addressStrings;
	private GeoCodeResolver geoCoder;
	private final String language;
	private ArrayList<Double> distances;
	private boolean useAdm1Code = false;
	
	
	public PointToAddressLookupOperation(OperationRequest request, RequestContext reqContext, DataSourceConfig config)
			throws StatusException {
		// The dataset parameter holds a name that is looked up in the request's datasets; language
		// defaults to an empty string.
		this(
				request.getDataSets().get(
						request.getRequiredParameter("dataset", "PointToAddressLookup")),
				request.getParameterOrDefault("language", ""),
				request.getParameterOrDefault("service", "default"), reqContext, config);
		// Runs after the delegated constructor because this(...) must come first; it decides which
		// region column name buildResult emits.
		useAdm1Code = request.resource.getColumnNames().contains(dataSet.datasetName + "_Adm1Code");
	}

	private PointToAddressLookupOperation(DataSet dataSet, String language, String service, RequestContext reqContext, DataSourceConfig config) throws DataSourceException, OperationFailedException {
		this.dataSet = dataSet;
		this.language = language;
		try {
			this.inputPoints = Arrays.asList(dataSet.getPointColumn(dataSet.getGeometryColumn()));
		} catch (DataSourceException e) {
			throw new DataSourceException("The geometries in the " + dataSet.datasetName + " dataset must be points.");
		}
		this.columns = dataSet.getIndexValues();
		// Other initializations
		keys = new ArrayList<String>(inputPoints.size());
		names = new ArrayList<String>(inputPoints.size());
		weights = new ArrayList<Double>(inputPoints.size());
		labels = new ArrayList<String>(inputPoints.size());
		
		codes = new ArrayList<String>(inputPoints.size());
		tags = new ArrayList<String>(inputPoints.size());
		aliases = new ArrayList<String>(inputPoints.size());
		categories = new ArrayList<String>(inputPoints.size());
		
		addressStrings = new ArrayList<String>(inputPoints.size());
		points = new ArrayList<Point>(inputPoints.size());
		distances = new ArrayList<Double>(inputPoints.size());
		

		// With no config, no geocoder is created and the service name is never checked.
		if (config != null) {
			GeocoderConfig geocodeConfig = config.getGeocoderConfig(service);
			if(geocodeConfig == null) throw new OperationFailedException("Could not find geo code schema '" + service + "'");
			geoCoder = geocodeConfig.createConnector(reqContext);
		}

	}
	
	@Override
	public final OperationResult execute() throws StatusException {
		geoCoder.reverseGeocode(columns, inputPoints, language, addressStrings, keys, points, names, labels, tags, codes, this.aliases, this.categories, this.distances);
		return(buildResult());
	}
	
	@Override
	public final OperationResult executeEmpty() throws StatusException {
		return(buildResult());
	}
	

	private OperationResult buildResult() throws DataSourceException, OperationFailedException {
		// Names are prefixed with the input dataset name, except the index column and CountryIso2;
		// for a dataset named stores, the second column is stores_Address and the fifth
		// stores_Adm1Code or stores_Adm1.
		String[] column = {dataSet.getIndexColumnName(), dataSet.datasetName + "_Address", dataSet.datasetName + "_Geometry",
				"CountryIso2", dataSet.datasetName + (useAdm1Code ? "_Adm1Code" : "_Adm1"), 
				dataSet.datasetName + "_City", dataSet.datasetName + "_PostalCode",
				dataSet.datasetName + "_Street", dataSet.datasetName + "_HouseNumber", 
				dataSet.datasetName + "_Distance"};
		
		// Types line up by position with the ten column names: one point, one number for the
		// distance, the rest strings.
		DataSet.FieldType[] types = new DataSet.FieldType[] { DataSet.FieldType.STRING, DataSet.FieldType.STRING,
				DataSet.FieldType.POINT, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING,
				DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.NUMBER };
		
		DataSet transTable = new DataSet("PointToAddressLookupResult", column, types, dataSet.getIndexColumnName(),
				addressStrings, keys, points, names, codes, tags, labels, this.aliases, this.categories, this.distances);
		
		// The guard avoids rendering the whole table to a string unless trace output is on.
		if(logger.isTraceEnabled()) {
			logger.trace("Table:\n" + transTable);
		}
		ArrayList<DataSet> dataSets = new ArrayList<DataSet>();
		dataSets.add(transTable);
		
		return(new OperationResult(dataSets));
	}
	
}
