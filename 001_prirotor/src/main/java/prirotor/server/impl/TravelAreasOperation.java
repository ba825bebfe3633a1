/*
 * Requests travel areas around each origin point through the route client and turns the reply into
 * a table of polygons. The constructor reads a cost unit and either a fixed cost value or a
 * per-row cost field. createRequest sends each origin with its cost scaled by the unit's factor,
 * and parseReply converts the costs back into the requested unit. The parameter descriptor is
 * built once, in the static block.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;
import com.mivalor.geoanalytics.operations.RouteUtils;

import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

import prirotor.misc.ConfigNode;

public final class TravelAreasOperation extends RouteOperation
{
	public static final String descriptor;

	static {
		OperationParameter costValueParameter = new OperationParameter("costValue", "string", "Cost Value");
		costValueParameter.optional = true;
		OperationParameter costFieldParameter = new OperationParameter("costField", "string", "Cost Field");
		costFieldParameter.optional = true;
		OperationParameter costUnitParameter = new OperationParameter("costUnit", "string", "Cost Unit");
		// Offers the labels of the seven listed cost units as choices, defaulting to Seconds.
		costUnitParameter.options = new String[][] {RouteUtils.CostUnit.Seconds.labels(), RouteUtils.CostUnit.Minutes.labels(), RouteUtils.CostUnit.Hours.labels(), RouteUtils.CostUnit.Meters.labels(), RouteUtils.CostUnit.Kilometers.labels(), RouteUtils.CostUnit.Yards.labels(), RouteUtils.CostUnit.Miles.labels()};
		costUnitParameter.defaultValue = "Seconds";
		descriptor = OperationParameter.toJsonObject("TravelAreas", null, new OperationParameter[] {new OperationParameter("dataset", "dataset", "Origins"), costValueParameter, costFieldParameter, costUnitParameter, transportationParameter});
	}

	/**
	 * Column types match the six columns createResult names: id, area polygon, origin, cost, unit
	 * and status.
	 */
	private static DataSet.FieldType[] resultFieldTypes = new DataSet.FieldType[] {DataSet.FieldType.STRING, DataSet.FieldType.POLYGON, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING, DataSet.FieldType.STRING};
	private final String costField;
	private final Double costValue;
	private final RouteUtils.CostUnit costUnit;
	private final String routingMode;
	/**
	 * Six empty columns in the same order as resultFieldTypes, used by executeEmpty.
	 */
	private static final Object[] emptyResult = {new String[0], new MultiPolygon[0], new String[0], new String[0], new String[0], new String[0]};

	TravelAreasOperation(OperationRequest request, RequestContext requestContext, DataSourceConfig config, AccessChecker accessChecker, int actionIndex) throws StatusException {
		super("travelAreas", "travelAreas", request, requestContext, "default", config, accessChecker, actionIndex);
		String unitName = request.getRequiredParameter("costUnit", "travelAreas");
		try {
			// valueOf needs the exact enum constant name, so a unit name written in another case
			// is rejected here.
			this.costUnit = RouteUtils.CostUnit.valueOf(unitName);
		} catch(Exception e) {
			throw new InvalidParameterException("Invalid cost unit: " + unitName);
		}
		// Time-based units request the fastest route, and distance units request the shortest.
		this.routingMode = this.costUnit.timeBased ? "fastest" : "shortest";
		String caption = request.getParameterOrDefault("costField", "");
		this.costField = caption.isEmpty() ? null : caption;
		String valueStr = request.getParameterOrDefault("costValue", "");
		if(valueStr.isEmpty())
			this.costValue = null;
		else {
			try {
				this.costValue = Double.parseDouble(valueStr);
			} catch(NumberFormatException e) {
				throw new InvalidParameterException("Cost value is not a valid number: " + valueStr);
			}
		}
		// At least one cost source is required; when both are given, the cost field takes
		// precedence in createRequest.
		if((this.costField == null) && (this.costValue == null))
			throw new InvalidParameterException("Both cost value and cost field are null");
	}

	@Override
	protected final ConfigNode createRequest() throws StatusException
	{
		ConfigBuilder request = this.routeClient.buildRequest("TravelAreasRequest", "M", this.routingMode, transportation);
		Point[] geometries = this.dataSet.getPointColumn(this.dataSet.getGeometryColumn());
		String[] keys = this.dataSet.getIndexValues();
		String[] costs = this.costField == null ? null : this.dataSet.getColumnAsStrings(this.costField);
		for(int i = 0; i < geometries.length; ++i) {
			// Per-row costs come from costField, with a null entry counted as 0; otherwise every
			// origin gets costValue. The unit factor then scales the cost, so with a factor of 60
			// a cost of 15 becomes 900.0.
			double cost = this.costUnit.factor * (costs == null ? this.costValue.doubleValue() : (costs[i] == null ? 0.0 : Double.parseDouble(costs[i])));
			ConfigBuilder origin = request.child("TravelAreaRequest");
			origin.set("originId", keys[i]);
			// Origins are sent as y,x: latitude first, then longitude.
			origin.set("origin", geometries[i].getY() + "," + geometries[i].getX());
			origin.set("cost", String.valueOf(cost));
		}
		return request.node;
	}

	private OperationResult createResult(Object[] data) throws DataSourceException {
		String idColumn = this.dataSet.getIndexColumnName();
		String groupName = this.dataSet.datasetName;
		DataSet table = new DataSet("TravelAreas", new String[] {idColumn, groupName + "_TravelArea", groupName + "_Origin", groupName + "_Cost", groupName + "_CostUnit", groupName + "_Status"}, resultFieldTypes, idColumn, data);
		return new OperationResult(table);
	}

	@Override
	protected final OperationResult parseReply(ConfigNode reply) throws DataSourceException, ConfigException {
		ConfigNode[] travelAreaNodes = reply.getSubNode("TravelAreas").getSubNodes("TravelArea");
		String[] ids = new String[travelAreaNodes.length];
		MultiPolygon[] geometries = new MultiPolygon[travelAreaNodes.length];
		String[] origins = new String[travelAreaNodes.length];
		String[] costs = new String[travelAreaNodes.length];
		String[] costUnits = new String[travelAreaNodes.length];
		String[] statuses = new String[travelAreaNodes.length];
		for(int i = 0; i < travelAreaNodes.length; ++i) {
			ConfigNode node = travelAreaNodes[i];
			ids[i] = node.getValue("id");
			geometries[i] = RouteUtils.toMultiPolygon(node.getSubNode("Border"));
			String[] coords = node.getValue("origin").split(" ");
			// The reply's space-separated origin pair is reversed into bracketed form, so "52.1
			// 4.3" becomes [4.3,52.1].
			origins[i] = "[" + coords[1] + "," + coords[0] + "]";
			// Costs are divided by the same factor used in createRequest and rounded to a whole
			// number, so 900 with a factor of 60 gives 15.
			costs[i] = String.valueOf(Math.round(Double.parseDouble(node.getValue("cost")) / this.costUnit.factor));
			costUnits[i] = this.costUnit.toString();
			statuses[i] = getStatus(node);
		}
		return createResult(new Object[] {ids, geometries, origins, costs, costUnits, statuses});
	}

	@Override
	public final OperationResult executeEmpty() throws StatusException
	{
		return createResult(emptyResult);
	}
}
