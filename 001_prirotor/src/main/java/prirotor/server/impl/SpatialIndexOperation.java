/*
 * Builds a multi-level grid index over a point dataset. Each point is placed in a cell of a base
 * grid, and each further level groups the cells of the level below into cells levelFactor times
 * wider and taller. execute computes the level tables directly, each linking lower-level keys to
 * upper cell ids. executeEmpty returns the same tables with no rows and adds load script text when
 * qlikClient is set or when the source is inline; in the inline case the script computes the
 * tables itself.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.locationtech.jts.geom.Point;

public final class SpatialIndexOperation extends Operation
{
	private final String[] pointIds;
	private final String keyField;
	private final Point[] points;
	private final double cellWidth;
	private final double cellHeight;
	private final boolean inlineSource;
	private final int levelCount;
	private final int levelFactor;
	private final boolean qlikClient;
	private final String tableName;
	private final String geometryField;
	private String longitudeField;
	private String latitudeField;

	public SpatialIndexOperation(OperationRequest request) throws StatusException
	{
		DataSet dataSet = request.getDataSets().get(request.getRequiredParameter("dataset", "Spatial Index operation"));
		if(dataSet == null)
			throw new InvalidParameterException("Dataset named " + request.getRequiredParameter("dataset", "Spatial Index operation") + " not found in Spatial Index operation.");
		String mainType = dataSet.metadata.get("_mainType");
		// Inline sources are indexed by script, except those whose geometry type is
		// LOCATIONNAMEDPOINT, which take the same path as non-inline sources.
		if("inline".equalsIgnoreCase(mainType)) {
			if("LOCATIONNAMEDPOINT".equalsIgnoreCase(dataSet.metadata.get("geometryType")))
				this.inlineSource = false;
			else
				this.inlineSource = true;
		} else {
			this.inlineSource = false;
		}

		this.pointIds = dataSet.getIndexValues();
		this.keyField = dataSet.getIndexColumnName();
		try {
			// Any failure reading the geometry column as points is reported as an invalid
			// parameter.
			this.points = dataSet.getPointColumn(dataSet.getGeometryColumn());
		} catch(Exception e) {
			throw new InvalidParameterException("The dataset in the binning operation must have point geometries.");
		}

		// Cells are gridSize high and gridSize times the ratio wide, so the defaults give cells
		// 0.04 high and 0.06 wide.
		double gridHeight = request.getDoubleParameter("gridSize", 0.04D, "Spatial Index operation");
		double widthHeightRatio = request.getDoubleParameter("gridWidthHeightRatio", 1.5D, "Spatial Index operation");
		this.cellHeight = gridHeight;
		this.cellWidth = widthHeightRatio * gridHeight;
		this.levelCount = request.getIntParameter("nLevels", 6, "Spatial Index operation");
		this.levelFactor = request.getIntParameter("levelFactor", 4, "Spatial Index operation");
		this.qlikClient = request.client == OperationRequest.Client.QLIK;
		if(this.inlineSource) {
			this.tableName = dataSet.metadata.get("tableName");
			ColumnMapping mapping = new ColumnMapping(dataSet.metadata);
			this.geometryField = mapping.geometryField;
			// longitudeField and latitudeField carry the longitude and latitude field names for the
			// script; when the latitude field is null the script parses the geometry field text
			// instead.
			this.longitudeField = mapping.longitudeField;
			this.latitudeField = mapping.latitudeField;
		} else {
			// longitudeField and latitudeField stay null on this path, and only the inline path reads
			// them.
			this.geometryField = null;
			this.tableName = "";
		}
	}

	/**
	 * Names a grid level after its cell height, then its width, with dots turned into underscores.
	 * For example, if formatNumber gives 0.04 and 0.06, the name ends in H0_04W0_06.
	 */
	private static String gridName(double width, double height)
	{
		return "MivalorSIndexH" + formatCoordinate(height) + 'W' + formatCoordinate(width);
	}

	private static String formatCoordinate(double n)
	{
		return BinningOperation.formatNumber(n).replace('.', '_');
	}

	@Override
	public final OperationResult executeEmpty() throws StatusException
	{
		OperationResult result = new OperationResult();
		double currentWidth = this.cellWidth;
		double currentHeight = this.cellHeight;
		String lowerGridName = this.keyField;
		String gridFields = "";
		// Walks the same levels as execute: level i has cells levelFactor^i times the base size,
		// and each table links the previous level's key, starting with keyField, to this level's
		// cell id.
		for(int i = 0; i < this.levelCount; ++i) {
			String upperGridName = gridName(currentWidth, currentHeight);
			if(i > 0)
				gridFields = gridFields + ',';
			gridFields = gridFields + upperGridName;
			result.addDataSet(new DataSet(upperGridName + "Table", new String[] {lowerGridName, upperGridName}, new DataSet.FieldType[] {DataSet.FieldType.STRING, DataSet.FieldType.STRING}, lowerGridName, new Object[] {ArrayUtils.EMPTY_STRING_ARRAY, ArrayUtils.EMPTY_STRING_ARRAY}));
			currentWidth *= this.levelFactor;
			currentHeight *= this.levelFactor;
			lowerGridName = upperGridName;
		}
		// gridFields lists every level name, finest first and separated by commas, and is
		// prepended to the client script.
		if(this.qlikClient)
			result.addScript("_MivalorSIndexFields='" + gridFields + "'\n", OperationResult.ScriptMode.PREPEND);
		if(this.inlineSource) {
			// Inline data is indexed by a load script instead of precomputed tables
			String keyName = this.keyField.substring(this.keyField.indexOf('.') + 1, this.keyField.length());
			String script = "_MivalorSIndexFields='" + gridFields + "'\n\n";
			// With separate longitude and latitude fields, the script divides them by cell width
			// and height. Otherwise it reads both numbers from the text between brackets in the
			// geometry field, dividing the first by width and the second by height. In both cases
			// levelScript then appends the loop that builds the coarser levels.
			if(this.latitudeField != null)
				script = script + String.format(Locale.US, "gridtype=replace('MivalorSIndexH%1$sW%2$s', '.', '_')\n[$(gridtype)Table]:\nLoad\n  [%3$s],\n  floor([%4$s]/%2$s) & '|' & floor([%5$s]/%1$s) as  \"$(gridtype)\"\nresident [%6$s]\n;\n\n", new Object[] {BinningOperation.formatNumber(this.cellHeight), BinningOperation.formatNumber(this.cellWidth), keyName, this.longitudeField, this.latitudeField, this.tableName}) + levelScript(this.cellHeight, this.cellWidth, this.levelCount, this.levelFactor);
			else
				script = script + String.format(Locale.US, "gridtype=replace('MivalorSIndexH%1$sW%2$s', '.', '_')\n[$(gridtype)Table]:\nLoad\n  [%3$s],\n  floor(subfield(TextBetween([%4$s], '[', ']'), ',' ,1)/%2$s) & '|' & floor(subfield(TextBetween([%4$s], '[', ']'), ',' ,2)/%1$s) as  \"$(gridtype)\"\nresident [%5$s]\n;\n\n", new Object[] {BinningOperation.formatNumber(this.cellHeight), BinningOperation.formatNumber(this.cellWidth), keyName, this.geometryField, this.tableName}) + levelScript(this.cellHeight, this.cellWidth, this.levelCount, this.levelFactor);
			result.addScript(script, OperationResult.ScriptMode.REPLACE);
		}

		return result;
	}

	@Override
	public final OperationResult execute() throws StatusException
	{
		String upperGridName = gridName(this.cellWidth, this.cellHeight);
		int count = this.pointIds.length;
		String[] cellIds = new String[this.pointIds.length];
		for(int i = 0; i < count; ++i) {
			Point point = this.points[i];
			// Cell ids are column|row in the base grid, and floor keeps negative coordinates in
			// the correct cell: x = -0.01 with width 0.06 gives -1, not 0.
			int x = (int)Math.floor(point.getX() / this.cellWidth);
			int y = (int)Math.floor(point.getY() / this.cellHeight);
			cellIds[i] = x + "|" + y;
		}
		DataSet table = new DataSet(upperGridName + "Table", new String[] {this.keyField, upperGridName}, new DataSet.FieldType[] {DataSet.FieldType.STRING, DataSet.FieldType.STRING}, this.keyField, new Object[] {this.pointIds, cellIds});
		OperationResult result = new OperationResult(table);
		double tableWidth = this.cellWidth;
		double tableHeight = this.cellHeight;
		String[] previousCellIds = cellIds;
		// Each coarser level maps the distinct cells of the previous level onto cells levelFactor times larger
		for(int i = 1; i < this.levelCount; ++i) {
			String lowerGridName = upperGridName;
			// Only distinct lower cells are mapped, so each level table has one row per occupied
			// lower cell, in HashSet iteration order.
			HashSet<String> uniqueCellIds = new HashSet<>();
			tableWidth *= this.levelFactor;
			tableHeight *= this.levelFactor;
			upperGridName = gridName(tableWidth, tableHeight);
			Collections.addAll(uniqueCellIds, previousCellIds);
			String[] lowerCellIds = new String[uniqueCellIds.size()];
			cellIds = new String[uniqueCellIds.size()];
			int j = 0;
			for(String cellId : uniqueCellIds) {
				String[] xyAndLevel = cellId.split("[|]");
				// Dividing as double before floor rounds negative ids down. With levelFactor 4,
				// cell -1 maps to -1 and cell 5 maps to 1, whereas integer division would put -1
				// in cell 0.
				int x = (int)Math.floor((double)Integer.parseInt(xyAndLevel[0]) / this.levelFactor);
				int y = (int)Math.floor((double)Integer.parseInt(xyAndLevel[1]) / this.levelFactor);
				lowerCellIds[j] = cellId;
				cellIds[j] = x + "|" + y;
				++j;
			}
			result.addDataSet(new DataSet(upperGridName + "Table", new String[] {lowerGridName, upperGridName}, new DataSet.FieldType[] {DataSet.FieldType.STRING, DataSet.FieldType.STRING}, lowerGridName, new Object[] {lowerCellIds, cellIds}));
			previousCellIds = cellIds;
		}
		return result;
	}

	/**
	 * Produces the script loop that builds levels 2 to levelCount from the previous level's table.
	 * Each pass multiplies height and width by levelFactor and uses the where not exists check to
	 * load each lower cell once, matching the distinct mapping in execute.
	 */
	private static String levelScript(double gridHeight, double gridWidth, int levelCount, double levelFactor)
	{
		return String.format(Locale.US, "gridHeight=%1$s\ngridWidth=%2$s\n\n\nfor a=1 to %3$d\n  prevgridtype=gridtype\n  gridHeight=%4$s*gridHeight\n  gridWidth=%4$s*gridWidth\n  gridtype=replace('MivalorSIndexH'&$(#gridHeight)&'W'&$(#gridWidth),'.','_')\n  [$(gridtype)Table]:\n  Load\n    \"$(prevgridtype)\" as \"$(prevgridtype)\",\n    \"$(prevgridtype)\" as \"$(gridtype)$(prevgridtype)\",\n    floor(subfield(\"$(prevgridtype)\",'|',1)/%4$s) & '|' & floor(subfield(\"$(prevgridtype)\",'|',2)/%4$s) as \"$(gridtype)\"\n\n  resident [$(prevgridtype)Table]\n  where not exists('$(gridtype)$(prevgridtype)', \"$(prevgridtype)\")\n  ;\n  drop field \"$(gridtype)$(prevgridtype)\";\n\nNext\n", new Object[] {BinningOperation.formatNumber(gridHeight), BinningOperation.formatNumber(gridWidth), Integer.valueOf(levelCount - 1), Double.toString(levelFactor)});
	}
}
