/*
 * Turns the rows of a dataset into geocoded address points, and describes the operation's
 * parameters as a JSON descriptor built once in the static block. The public constructor reads the
 * request parameters, filling in defaults, and passes them to the private constructor. There, each
 * address-part parameter becomes a per-row string array: either a quoted constant repeated for
 * every row, or the values of the named column. The arrays go to a resolver created from the data
 * source config. execute() asks that resolver to fill the shared result lists, and
 * buildResultTable() turns those lists into a single ten-column result table.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public final class AddressPointLookupOperation extends AbstractPointOperation {

	/**
	 * The logger is used only to trace-print the finished result table.
	 */
	private static final Logger LOG = Logger.getLogger("com.mivalor.geoanalytics.operations.AddressPointLookupOperation");
	
	/**
	 * Holds the descriptor string that toJsonObject builds from the dataset parameter and the ten
	 * address and option parameters below.
	 */
	public static final String operationName;

	static {
		// Every address part is optional, so any subset of columns can be supplied; only
		// matchThreshold and service carry descriptor defaults ("0.9" and "default").
		OperationParameter searchTextParameter = new OperationParameter("searchTextField", "string", "Search Text");
		searchTextParameter.optional = true;
		OperationParameter countryParameter = new OperationParameter("country", "string", "Country");
		countryParameter.optional = true;
		OperationParameter stateParameter = new OperationParameter("stateField", "string", "State");
		stateParameter.optional = true;
		OperationParameter cityParameter = new OperationParameter("cityField", "string", "City");
		cityParameter.optional = true;
		OperationParameter postalCodeParameter = new OperationParameter("postalCodeField", "string", "Postal Code");
		postalCodeParameter.optional = true;
		OperationParameter streetParameter = new OperationParameter("streetField", "string", "Street");
		streetParameter.optional = true;
		OperationParameter houseNumberParameter = new OperationParameter("houseNumberField", "string", "House Number");
		houseNumberParameter.optional = true;
		OperationParameter matchThresholdParameter = new OperationParameter("matchThreshold", "number", "Match Threshold");
		matchThresholdParameter.defaultValue = "0.9";
		OperationParameter languageParameter = new OperationParameter("language", "string", "Preferred language");
		languageParameter.optional = true;
		OperationParameter serviceParameter = new OperationParameter("service", "string", "Service to use for lookup");
		serviceParameter.defaultValue = "default";
		operationName = OperationParameter.toJsonObject("AddressPointLookup", null, new OperationParameter[]{
				new OperationParameter("dataset", "dataset", "Address Table"),
				searchTextParameter,
				countryParameter,
				stateParameter,
				cityParameter,
				postalCodeParameter,
				streetParameter,
				houseNumberParameter,
				matchThresholdParameter,
				languageParameter,
				serviceParameter});
	}
	
	private final DataSet dataSet;
	private final double matchThreshold;
	private final String service;
	
	/**
	 * Holds the dataset's index values, one per row; its length is the number of features and
	 * sizes every result list.
	 */
	private final String[] columnNames;
	private ArrayList<String> languages;
	
	private GeoCodeResolver geoCodeResolver;
	
	/**
	 * Chooses the name of the fifth output column: false yields the suffix "_Adm1" and true yields
	 * "_Adm1Code".
	 */
	private boolean hasAdm1Code = false;
	
	/**
	 * Every parameter except dataset falls back to a default when absent, so only a missing
	 * dataset parameter fails here.
	 */
	public AddressPointLookupOperation(OperationRequest request, RequestContext context, DataSourceConfig dataSourceConfig)
			throws StatusException {
		this(
			request.getDataSets().get(request.getRequiredParameter("dataset", "AddressPointLookup")),
			request.getParameterOrDefault("searchTextField", null),
			request.getParameterOrDefault("country", null),
			request.getParameterOrDefault("stateField", null),
			request.getParameterOrDefault("cityField", null),
			request.getParameterOrDefault("postalCodeField", null),
			request.getParameterOrDefault("streetField", null),
			request.getParameterOrDefault("houseNumberField", null),
			request.getParameterOrDefault("matchThreshold", "0.5"),
			request.getParameterOrDefault("service", "default"),
			request.getParameterOrDefault("language", ""),			
			context,
			dataSourceConfig,
			null
		);
		
		// For example, with dataset name "shops" and a request resource that already has a column
		// "shops_Adm1Code", the output uses that name instead of "shops_Adm1".
		if (request.resource.getColumnNames().contains(dataSet.datasetName+"_Adm1Code")) {
			hasAdm1Code = true;
		}		
	}
	
	private AddressPointLookupOperation(DataSet dataSet, String searchTextField, String countryField,
			String stateField, String cityField, String postalCodeField, String streetField, String houseNumberField,
			String matchThreshold, String service, String language, RequestContext context,
			DataSourceConfig dataSourceConfig, GeocodeConnector geocodeConnector) throws StatusException {
		this.dataSet = dataSet;

		// A non-numeric threshold is reported as a StatusException rather than escaping as
		// NumberFormatException; "0.75" parses to 0.75.
		try {
			this.matchThreshold = Double.parseDouble(matchThreshold);
		} catch (NumberFormatException e) {
			throw new StatusException("Parameter matchThreshold must be a number in PointToAddressLookup operation.");
		}

		this.service = language;

		columnNames = dataSet.getIndexValues();
		int nFeatures = columnNames.length;

		// These lists start empty and are filled only by the resolver in execute(), so
		// executeEmpty() builds its table from empty lists.
		keys = new ArrayList<>(nFeatures);
		points = new ArrayList<>(nFeatures);
		names = new ArrayList<>(nFeatures);

		labels = new ArrayList<>(nFeatures);
		tags = new ArrayList<>(nFeatures);
		codes = new ArrayList<>(nFeatures);
		aliases = new ArrayList<>(nFeatures);
		categories = new ArrayList<>(nFeatures);
		weights = new ArrayList<>(nFeatures);
		languages = new ArrayList<>(nFeatures);
		
		GeoCodeResolver geoCodeResolver = null;
		
		// A named geocoder schema that is missing from the config fails construction at once with
		// InvalidParameterException, before any column is read.
		if (dataSourceConfig != null) {
			GeocoderConfig result = dataSourceConfig.getGeocoderConfig(service);
			if (result == null) {
				throw new InvalidParameterException("Could not find geo code schema '" + service + "'");  
			} 
            
			geoCodeResolver = result.createConnector(context);
		} 
		
		this.geoCodeResolver = geoCodeResolver;
			
		GeoCodeResolver geoMgr = this.geoCodeResolver;
		
		// Each part comes back as an array with one entry per row, or as null when its parameter
		// is absent or blank.
		String[] searchText = resolveColumnValues(dataSet, searchTextField, nFeatures);
		String[] countryF = resolveColumnValues(dataSet, countryField, nFeatures);
		String[] stateF = resolveColumnValues(dataSet, stateField, nFeatures);
		String[] cityF = resolveColumnValues(dataSet, cityField, nFeatures);
		String[] postalF = resolveColumnValues(dataSet, postalCodeField, nFeatures);
		String[] streetF = resolveColumnValues(dataSet, streetField, nFeatures);
		String[] housenumF = resolveColumnValues(dataSet, houseNumberField, nFeatures);
		
		// a quoted country value is used as a constant country code
		String countryCd = null;
		// A quoted country such as "\"DE\"" becomes the constant code DE; an unquoted column name
		// leaves countryCd null, so country values then come only from countryF.
		if (countryField != null) {
			countryCd = countryField.trim();
			if (!countryField.isEmpty() && countryField.startsWith("\"") && countryField.length() > 1 && countryField.endsWith("\"")) {
				countryCd = countryField.substring(1, countryCd.length() - 1);
			} else {
				countryCd = null;
			}
		}
		// The resolver must receive the address parts here, before execute() asks it to geocode.
		geoMgr.setAddressParts(nFeatures, searchText, countryF, stateF, cityF, postalF, streetF,
				housenumF, countryCd);
	}

	/**
	 * Null or blank input gives null. A value wrapped in quotes gives its inner text repeated once
	 * per row, so "\"Berlin\"" with 3 rows yields three copies of Berlin. Anything else, including
	 * a lone quote character, is read as a column name.
	 */
	private static String[] resolveColumnValues(DataSet dataSet, String fieldValue, int nFeatures) throws DataSourceException {
		if (fieldValue == null) {
			return null;
		}

		fieldValue = fieldValue.trim();
		if (fieldValue.isEmpty()) {
			return null;
		} else if (fieldValue.startsWith("\"") && fieldValue.length() > 1 && fieldValue.endsWith("\"")) {
			String[] result = new String[nFeatures];
			Arrays.fill(result, fieldValue.substring(1, fieldValue.length() - 1));
			return result;
		} else {
			return dataSet.getColumnAsStrings(fieldValue);
		}
	}
	
	@Override
	public final OperationResult execute() throws StatusException {
		// The resolver writes into the lists in place; this argument order differs from the order
		// the lists are passed to the DataSet at table creation.
		this.geoCodeResolver.geocodeAddresses(columnNames, matchThreshold,
				service, weights,
				keys, points, languages, names, labels, tags, codes, aliases, categories);

		return buildResultTable();
	}
	
	@Override
	public final OperationResult executeEmpty() throws StatusException {
		return buildResultTable();
	}
	
	private OperationResult buildResultTable() throws DataSourceException, OperationFailedException {
		// Field names and the field types below correspond by position, so the two arrays must
		// stay the same length and in the same order.
		String[] fieldNames = new String[]{
				dataSet.getIndexColumnName(),
				dataSet.datasetName+"_Address",
				dataSet.datasetName+"_Geometry",
				"CountryIso2",
				dataSet.datasetName+(hasAdm1Code ? "_Adm1Code" : "_Adm1"),
				dataSet.datasetName+"_City",
				dataSet.datasetName+"_PostalCode",
				dataSet.datasetName+"_Street",
				dataSet.datasetName+"_HouseNumber",
				dataSet.datasetName+"_Match",
		};
		FieldType[] fieldTypes = new FieldType[]{
				FieldType.STRING,
				FieldType.STRING,
				FieldType.POINT,
				FieldType.STRING,
				FieldType.STRING,
				FieldType.STRING,
				FieldType.STRING,
				FieldType.STRING,
				FieldType.STRING,
				FieldType.NUMBER,
		};
		// Every output column is built from the parallel lists filled during execute(), indexed by
		// result row.
		DataSet result = new DataSet("AddressPointLookupResult", fieldNames, fieldTypes, dataSet.getIndexColumnName(),
				 languages, keys, points, names, codes,
				tags, labels, aliases, categories, weights);
		
		if(LOG.isTraceEnabled()) {
			LOG.trace("Table:\n" + result);
		}

		// The single result table is returned as a one-element list, the form OperationResult
		// takes.
		ArrayList<DataSet> resultList = new ArrayList<>();
		resultList.add(result);
		
		return new OperationResult(resultList);
	}

}
