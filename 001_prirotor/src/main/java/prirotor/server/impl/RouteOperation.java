package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;

/**
 * Base for operations that send one request to a route engine and turn the reply into a result.
 */
public abstract class RouteOperation  extends Operation {
	
	private static final Logger logger =
            Logger.getLogger("com.mivalor.geoanalytics.operations.RouteLookupOperation");
	
	public static final OperationParameter transportationParameter;
	
	static {
		OperationParameter parameter = new OperationParameter("transportation","string","Transportation");
		parameter.options = new String[][] {
				{ "car", "Car" }, { "bike", "Bike" }, { "pedestrian", "Pedestrian" },{ "truck", "Truck" }, { "bird", "Bird" } };
		parameter.defaultValue = "car";
		transportationParameter = parameter;
	}

	private final String operationName;
	public final String transportation;
	public final RouteEngineClient routeClient;
	public final DataSet dataSet;
	
	public static String getStatus(ConfigNode resultNode) throws ConfigException {
		String status = resultNode.getValue("status");
		String message = resultNode.getValue("message", "");
		// A message is added only for a status other than "ok", e.g. "error: timeout"; an ok
		// status is returned alone.
		if(!"ok".equals(status) && !message.isEmpty()) {
			status += ": " + message;
		}
		return(status);
	}

	
	/**
	 * Constructs new RouteOperation
	 * @param defaultName Default name of the dataset parameter
	 * @param operationName The name of the operation (used for error messages)
	 * @param request The operation request
	 * @param rc Request context
	 * @param serviceName Name of the route service to use
	 * @param serviceRegistry The service registry in the default configuration
	 * @param access Access checker
	 * @param sizeLimit Maximum dataset size without a valid license
	 * @throws StatusException Can fail if source is not available
	 */
	public RouteOperation(String defaultName, String operationName, OperationRequest request, RequestContext rc, String serviceName, DataSourceConfig serviceRegistry, AccessChecker access, int sizeLimit) throws StatusException {
		this.operationName = operationName;
		ModuleService svc = serviceRegistry.getRouteService(serviceName);
		if (svc == null) {
			throw new StatusException("Could not find route service '" + serviceName + "'");
		}
		// Admin rights on the route service are checked with the throwing flag set, so a missing
		// right fails here.
		access.checkAdmin(serviceName, rc, true);
		routeClient = new RouteEngineClient(svc, rc);
		
		transportation = request.getParameterOrDefault("transportation", "car");
			
		String dataSetName = request.getRequiredParameter("dataset", defaultName);
		dataSet = request.getDataSets().get(dataSetName);
		if (dataSet == null) {
			throw new InvalidParameterException("Missing datasource named " + dataSetName);
		}
		// Verify dataset size
		int sz = access.isValid(rc) ? -1 : sizeLimit;
		// A dataset with exactly sizeLimit rows is still allowed, since only a count above the
		// limit fails.
		if (sz >= 0 && dataSet.getRowCount() > sz){
			throw new InvalidParameterException("Size of dataset "  + dataSet.datasetName + " is higher than maximum size allowed by license. "
					+ "Please contact your Examplesoft sales representative for upgrade options.");
		}
	}
	
	
	@Override
	public OperationResult execute() throws StatusException {
		try {
			ConfigNode requestNode = createRequest();
			ConfigNode resultNode = routeClient.sendRequest(requestNode, operationName);
			return(parseReply(resultNode));
		} 
		catch (ConfigException e) {			
			logger.error("Failed to parse " + operationName + " reply", e);
			throw new StatusException("Failed to parse " + operationName + " reply: " + e.getMessage());
		} 
	}
	
	protected abstract ConfigNode createRequest() throws StatusException;
	
	protected abstract OperationResult parseReply(ConfigNode resultNode) throws DataSourceException, ConfigException;

}
