/*
 * Builds an OperationRequest while a parsed query is walked, with each parser callback filling
 * part of it. Columns of a select list collect into the ColumnFilter held in table, which is then
 * bound to a table name (processTableName), to a dataset created inline (createDataset), or, at
 * the end of the top-level statement, becomes the request's resource. Options gather in a shared
 * map that beginOptions or processInlineData must create before the option and type setters run;
 * processDatasetHeader hands it to the request. createDataset checks permissions, loads the
 * dataset with a reader chosen by _mainType, reprojects it to WGS84 and applies the size limit.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.Crs;
import com.mivalor.geoanalytics.datasource.CsvReader;
import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.antlr.v4.runtime.tree.TerminalNode;
import org.apache.log4j.Logger;

import prirotor.server.impl.QueryParser.ColumnContext;
import prirotor.server.impl.QueryParser.CreateDatasetContext;
import prirotor.server.impl.QueryParser.DatasetHeaderContext;
import prirotor.server.impl.QueryParser.InlineDataContext;
import prirotor.server.impl.QueryParser.OptionContext;
import prirotor.server.impl.QueryParser.StatementContext;
import prirotor.server.impl.QueryParser.TableContext;
import prirotor.server.impl.QueryParser.ValueContext;

public final class RequestListener extends QueryListenerBase {

	/**
	 * The request under construction; the callbacks fill its resource, name, parameters, dataSets
	 * and subrequests.
	 */
	final OperationRequest request;
	private DataSourceCatalog serverConfig;
	/**
	 * The column filter being built; it is null between statements and is set to null each time it
	 * is handed to the request, so the next select starts a new one.
	 */
	private ColumnFilter table;
	/**
	 * Null until beginOptions or processInlineData creates it; processOption, the type setters and
	 * createDataset put into it without a null check.
	 */
	private Map<String, String> options;
	private RequestContext session;
	
	StringBuilder buffer = new StringBuilder();
	/**
	 * Passed on to the CSV, location service and database readers.
	 */
	private boolean strictMode = false;
	
	private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.parser.QueryParserListener");

	/**
	 * Creates a listener that builds an operation request from the parsed query.
	 */
	public RequestListener(DataSourceCatalog serverConfig, RequestContext session, boolean strictMode) {
		this.request = new OperationRequest();
		this.serverConfig = serverConfig;
		this.session = session;
		this.strictMode = strictMode;
	}

	/**
	 * Start of a select statement.
	 */
	@Override
	public final void enterSelect() {
		// A new select replaces any filter not yet bound to a table or dataset.
		table = new ColumnFilter();
	}

	@Override
	public final void processColumn(ColumnContext ctx) {
		
		StringBuilder column = new StringBuilder();
		StringBuilder columnAlias = new StringBuilder();
		boolean hasAlias = false;
		// Tokens before "as" form the column name and tokens after it form the alias, each
		// followed by a space and trimmed afterwards; for the children "[Pop]", "as", "p" the
		// column is "Pop" and the alias is "p".
		for (int index = 0; index < ctx.children.size(); index++) {
			
			String part = ctx.getChild(index).toString();
			// Bracket tokens that stand alone are dropped; a token that carries its own brackets
			// is stripped of them on the next step.
			if (("[".equals(part)) | ("]".equals(part))) {
				continue;
			}
			if (part.startsWith("[") && part.endsWith("]")) {
				part = part.substring(1, part.length()-1);
			}
			
			if ("as".equalsIgnoreCase(part)) {
				hasAlias = true;
			} else if (hasAlias) {
				columnAlias.append(part).append(" ");	
			} else {
				column.append(part).append(" ");
			}
		}
		
		if (column.length() == 0)
			throw new ParseErrorException("Empty column defintion.");
		if (hasAlias && columnAlias.length() == 0)
			throw new ParseErrorException("Empty alias definition for column " + column.toString() + ".");

		String columnName = column.toString().trim();
		String alias = columnAlias.toString().trim();
		ColumnAlias definition = new ColumnAlias();
		// Without an alias the column keeps its own name.
		if (alias == null || alias.isEmpty())
			alias = columnName;
		definition.name = columnName;
		definition.columnAlias = alias;
		// Columns are keyed by name, so a repeated column with the same alias only logs a warning
		// and is stored again ("a, a"), while a different alias ("a as x, a as y") is an error.
		if (table.columns.containsKey(columnName)) {
			ColumnAlias existing = table.columns.get(columnName);
			if (!alias.equals(existing.columnAlias))
				throw new ParseErrorException("The column " + columnName + " is specified twice in the SELECT statement. Please rename one of the columns.");
			ColumnFilter.log.warn("The column " + columnName + " is specified twice in the SELECT statement but with the same alias, ingoring this.");
		}
		table.columns.put(columnName, definition);
	}

	@Override
	public final void finishStatement(StatementContext ctx) {
		
		// Only get the top level statement, not on nested select statements.
		if (ctx.parent instanceof TableContext)
			return;
		
		// A top-level statement without a select list still gets a filter, built with the true
		// flag.
		if (table == null)
			table = new ColumnFilter(true);
		
		request.resource = table;
		table = null;
	}

	@Override
	public final void processOption(OptionContext ctx) {
		
		// Make sure we have an expression
		int size = ctx.children.size();
		// The option must have exactly three children, the key=value form: identifier, separator
		// and value.
		if (size != 3)
			throw new ParseErrorException("Internal error, expected parameters at form key=value.");
		
		String label = ctx.getToken(QueryParser.IDENTIFIER, 0).toString();
		String value = null;
		ValueContext valueCtx = ctx.value();
		TerminalNode quotedToken;
		if ((quotedToken = valueCtx.getToken(QueryParser.STRING, 0)) != null) {
			String quoted = quotedToken.toString();
			// The enclosing quotes are removed and doubled quotes unescaped, so 'it''s' becomes
			// it's.
			value = quoted.substring(1, quoted.length()-1).replace("''", "'");
		} else {
			value = ctx.value().getToken(QueryParser.VALUE, 0).toString();
		}
		options.put(label, value);
	}
	
	@Override
	public final void beginOptions() {
		options = new HashMap<String, String>();
	}
	
	@Override
	public final void processDatasetHeader(DatasetHeaderContext ctx) {
		String tableName = ctx.getToken(QueryParser.IDENTIFIER, 0).toString();
		
		request.name = tableName;
		// The map moves to the request; clearing the field makes the next dataset's options start
		// in a new map.
		request.parameters = options;
		options = null;
	}
	
	@Override
	public final void setCsvType() {
		options.put("_mainType", "CSV");
	}
	
	@Override
	public final void setGeofileType() {
		options.put("_mainType", "GEOFILE");	
	}
	
	@Override
	public final void setLocationServiceType() {
		options.put("_mainType", "LOCATIONSERVICE");	
	}
	
	@Override
	public final void setDatabaseType()	{
		options.put("_mainType", "DATABASE");	
	}

	@Override
	public final void processInlineData(InlineDataContext ctx) {
		
		// Inline data may come without an options block, so the map is made here if needed.
		if (options == null)
			options = new HashMap<String, String>();
		
		options.put("_mainType", "INLINE");
		options.put("type", "csv");

		String data = ctx.getToken(QueryParser.INLINE_DATA, 0).toString();
		// Drops the first and last characters of the token, its delimiters.
		data = data.substring(1, data.length()-1);
		options.put("_inlineData", data);
	}
	
	@Override
	public final void createDataset(CreateDatasetContext ctx) {
		
		String datasetName = ctx.getToken(QueryParser.IDENTIFIER, 0).toString();
		
		options.put("_datasetName", datasetName);

		DataSet dataset = null;
		try {
			String mainType = options.get("_mainType");
			if (mainType == null)
				mainType = "";
			// With no _mainType the check is made for the empty string; if it passes, the switch
			// reaches its default case and fails as an unknown type.
			if (!serverConfig.filter.checkWrite(mainType, session, true))
				throw new DataSourceException("You are not allowed to use the " + mainType + " dataset type.");
			
			String url = options.get("url");
			// Non-JDBC URLs are checked against the session here; database connections go through
			// the database case's own check.
			if (url != null && !url.startsWith("jdbc"))
				serverConfig.filter.checkUser(url, session);
			
			// A negative size means no limit on the dataset size.
			int maxSize = serverConfig.filter.isValid(session) ? -1 : serverConfig.mode;
			
			// In the geofile case an explicit type other than "auto" decides each format;
			// otherwise the URL is searched. GeoJSON is tested before Esri JSON because
			// "x.geojson" also contains "json": "x.geojson" loads as GeoJSON, "x.zip" as a
			// shapefile and "x.json" as Esri JSON, and GML and DXF are then tried by their own
			// tests.
			switch (mainType.toLowerCase()) {
			case "geofile": {
				String type = options.get("type");
				
				boolean isGeoJson;
				if (type != null && !type.equalsIgnoreCase("auto")) {
					isGeoJson = type.equalsIgnoreCase("geojson");
				} else {
					if (url == null)
						throw new DataSourceException("There need to be a url parameter pointing at the geojson file.");
					isGeoJson = url.toLowerCase(Locale.US).contains("geojson");
				}
				if (isGeoJson) {
					dataset = new GeoJsonReader(options).loadWithCrs();
					break;
				}
				
				boolean isShape;
				if (type != null && !type.equalsIgnoreCase("auto")) {
					isShape = type.equalsIgnoreCase("shape");
				} else {
					if (url == null)
						throw new DataSourceException("There need to be a url parameter pointing at the geojson file.");
					isShape = url.toLowerCase(Locale.US).contains("zip");
				}
				if (isShape) {
					dataset = new ShapefileZipReader(options).loadWithCrs();
					break;
				}
				
				boolean isEsriJson;
				if (type != null && !type.equalsIgnoreCase("auto")) {
					isEsriJson = type.equalsIgnoreCase("esrijson");
				} else {
					if (url == null)
						throw new DataSourceException("There need to be a url parameter pointing at the geojson file.");
					isEsriJson = url.toLowerCase(Locale.US).contains("json");
				}
				if (isEsriJson) {
					dataset = new EsriJsonReader(options).loadWithCrs();
					break;
				}
				
				if (GmlReader.canRead(options)) {
					dataset = new GmlReader(options).loadWithCrs();
					break;
				}
				if (DxfDataSource.isDxfSource(options)) {
					dataset = new DxfDataSource(options).loadWithCrs();
					break;
				}
				
				// Without a type the URL's extension, dot included, is named in the error, such as
				// ".kml".
				if (type == null && url != null)
					type = url.substring(url.lastIndexOf('.'), url.length());
				throw new DataSourceException("Can not read the GEOFILE of type " + type + " only possible to read files of the types geojson, shp, gml.");
			}
			case "csv":
			case "inline": {
				CsvReader reader = new CsvReader(options, serverConfig.config.getLocationService("default"), strictMode);
				dataset = reader.loadWithCrs();
				// The raw inline text is removed from the options once the dataset has been read.
				options.remove("_inlineData");
				buffer.append(new StringBuilder(64));
				break;
			}
			case "locationservice": {
				// Permission is checked against the service name, "default" when the option is
				// absent.
				String serviceName = GeoDataSource.getParam("serviceName", options, "default");
				if (!serverConfig.filter.checkDelete(serviceName, session, true))
					throw new DataSourceException("You are not allowed to use the " + mainType + " dataset type.");
				dataset = new LocationDbReader(options, serverConfig.config, strictMode, maxSize).loadWithCrs();
				break;
			}
			case "database": {
				if (!serverConfig.filter.checkWrite("database", session, true))
					throw new DataSourceException("This server do not support database connections. It can be enabled in the module configuration.");
				dataset = new DatabaseReader(options, serverConfig.config.getLocationService("default"), maxSize, strictMode).loadWithCrs();
				break;
			}
			default:
				throw new DataSourceException("Unknown dataset type: " + mainType);
			}
			
			// Datasets not already in WGS84 are reprojected (an empty one, which may have no geometry
			// column, has nothing to reproject), and the reader's metadata is carried
			// over onto the transformed dataset, which would otherwise lose it.
			if (dataset.crs.equals(Crs.wgs84) == false && dataset.getRowCount() > 0) {
				Map<String, String> originalMetadata = dataset.metadata;
				GeometryTransformOperation transformOperation = new GeometryTransformOperation(dataset, new ProjectionFilter(dataset.crs));
				OperationResult result = transformOperation.execute();
				dataset = result.dataSets.get(0);
				dataset.metadata = originalMetadata;
			}
			
			// For example, with maxSize 1000 a dataset of 1001 rows is refused; with -1 every size
			// passes.
			if (maxSize > 0 && dataset.getRowCount() > maxSize) {
				throw new DataSourceException("Size of dataset " + dataset.datasetName + " is higher than maximum size allowed by license. Please contact your Northwind sales representative for upgrade options.");
			}
		} catch (StatusException se) {
			logger.debug("Failed to create dataset " + datasetName + ".", se);
			throw new ParseErrorException("Failed to create dataset " + datasetName + ": " + se.getMessage(), se);
		} catch (Exception e2) {
			logger.debug("Failed to create dataset " + datasetName + ".", e2);
			throw new ParseErrorException("Failed to create dataset " + datasetName + ": " + e2.getMessage());
		}
		
		// The map is made on the first dataset; a second dataset of the same name replaces the
		// first.
		if (request.dataSets == null)
			request.dataSets = new HashMap<String, DataSet>();
		
		request.dataSets.put(datasetName, dataset);
		
		// A select that came before the create statement becomes a subrequest bound to the new
		// dataset.
		if (table != null) {
			table.name = datasetName;
			request.addSubRequest(table);
			table = null;
		}
	}
	
	/**
	 * Start of data from a table.
	 */
	@Override
	public final void beginTable() {
		
		// A filter left by a preceding select is kept, so its columns apply to this table;
		// otherwise a new one is made.
		if (table == null)
			table = new ColumnFilter(true);
	}
	
	/**
	 * Get the table name and bind the current table query to it.
	 */
	@Override
	public final void processTableName(TableContext ctx) {
		
		if (table == null)
			table = new ColumnFilter(true);

		String path = ctx.getToken(QueryParser.IDENTIFIER, 0).toString();		
		table.name = path;
		
		// The filter, now named by the table, goes to the request as a subrequest and is cleared
		// for the next statement.
		request.addSubRequest(table);
		table = null;
	}
}
