/*
 * Loads a DATABASE dataset by running one SQL query over JDBC and feeding each row, column by
 * column, into a DataSetBuilder keyed by the key field. loadData first resolves the query. It then
 * maps the result's metadata to field types and finds the key and geometry columns, ignoring case.
 * In strict mode it builds only the columns from that metadata; otherwise it reads rows, parsing
 * geometry text or joining latitude and longitude columns into a point. Place names are resolved
 * through the geometry service after the build, and the request parameters become the dataset's
 * metadata.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.CsvReader;
import com.mivalor.geoanalytics.datasource.DataSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.Map;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Reads a table or the result of a SELECT from a JDBC database (DATABASE dataset; the module
 * allows it only with enableDatabaseAccess). Parameters: url (jdbc:...), userField, passwordField,
 * tableField or selectField, keyField, geometryField, geometryType (WKT by default, as for CSV;
 * POINTLATLON takes "latitude,longitude" fields), suffix, crs. Integer columns are read as INT,
 * other numbers as NUMBER, booleans as BOOLEAN, the rest as text.
 */
public final class DatabaseReader extends GeoDataSource
{
	private final GeometryLocationService locationService;
	private final int maxSize;
	/** Only the columns are needed. */
	private final boolean strict;
	private final String url;
	private final String datasetName;
	/**
	 * Upper-cased once here. NONE turns geometry off, POINTLATLON joins two columns, a
	 * LOCATIONNAMED prefix means the column holds place names, and any other type is parsed as
	 * geometry text.
	 */
	private final String geometryType;
	private final ColumnMapping mapping;
	private final GeometryFactory geometryFactory = new GeometryFactory();

	public DatabaseReader(Map<String, String> params, GeometryLocationService locationService, int maxSize, boolean strict) throws StatusException
	{
		super(params);
		this.locationService = locationService;
		this.maxSize = maxSize;
		this.strict = strict;
		this.url = requireParam("url", params, "DATABASE dataset");
		this.datasetName = params.get("_datasetName");
		this.geometryType = getParam("geometryType", params, "WKT").toUpperCase(Locale.US);
		this.mapping = new ColumnMapping(params);
	}

	/**
	 * The SELECT as given, or all rows of the table (its name quoted when it is not a plain name).
	 */
	private String query() throws DataSourceException
	{
		final String select = params.get("selectField");
		// A selectField holding only whitespace counts as absent, so tableField is used instead.
		if (select != null && !select.trim().isEmpty())
			return select;
		final String table = params.get("tableField");
		if (table == null || table.trim().isEmpty())
			throw new DataSourceException("The DATABASE dataset " + datasetName + " needs a tableField or a selectField.");
		final String name = table.trim();
		// A name of letters, digits, underscores and dots that starts with a letter or underscore
		// is used as is, which keeps schema.table working. Anything else is double-quoted with
		// inner quotes doubled, so my table becomes "my table" and a"b becomes "a""b".
		return "SELECT * FROM " + (name.matches("[A-Za-z_][A-Za-z0-9_.]*") ? name : "\"" + name.replace("\"", "\"\"") + "\"");
	}

	@Override
	public final DataSet loadData() throws StatusException
	{
		final String sql = query();
		final boolean latLon = geometryType.equals("POINTLATLON");
		final boolean named = geometryType.startsWith("LOCATIONNAMED");
		final boolean hasGeometry = !geometryType.equals("NONE");
		final DataSetBuilder builder = new DataSetBuilder(mapping.keyField);
		String geometryName = null;
		try (Connection c = DriverManager.getConnection(url, params.get("userField"), params.get("passwordField"));
				Statement stmt = c.createStatement()) {
			// one row more than allowed, so that the size check after reading sees the dataset is too big
			if (strict)
				stmt.setMaxRows(1);
			else if (maxSize > 0)
				stmt.setMaxRows(maxSize + 1);
			try (ResultSet rs = stmt.executeQuery(sql)) {
				final ResultSetMetaData md = rs.getMetaData();
				final int n = md.getColumnCount();
				final String[] names = new String[n];
				final DataSet.FieldType[] types = new DataSet.FieldType[n];
				int geometryColumn = -1;
				int latitudeColumn = -1;
				int longitudeColumn = -1;
				for (int i = 0; i < n; i++) {
					// Labels rather than names, so column aliases in a SELECT become the field
					// names.
					names[i] = md.getColumnLabel(i + 1);
					// the key column is found in any case, as the geometry fields are, and takes the key field's name
					if (names[i].equalsIgnoreCase(mapping.keyField))
						names[i] = mapping.keyField;
					types[i] = fieldType(md.getColumnType(i + 1));
					// With POINTLATLON the geometry column is never looked for, so geometryColumn
					// stays -1, and both coordinate columns are also kept as ordinary fields.
					if (latLon && names[i].equalsIgnoreCase(mapping.latitudeField))
						latitudeColumn = i;
					else if (latLon && names[i].equalsIgnoreCase(mapping.longitudeField))
						longitudeColumn = i;
					else if (hasGeometry && !latLon && names[i].equalsIgnoreCase(mapping.geometryField))
						geometryColumn = i;
				}
				// POINTLATLON needs both coordinate columns; other types need the geometry column
				// unless the type is NONE.
				if (latLon ? latitudeColumn < 0 || longitudeColumn < 0 : hasGeometry && geometryColumn < 0)
					throw new DataSourceException("The geometry field " + (latLon ? params.get("geometryField") : mapping.geometryField)
							+ " is missing in the DATABASE dataset " + datasetName + ".");
				if (geometryColumn >= 0) {
					geometryName = names[geometryColumn];
					// Typed STRING so that, with a LOCATIONNAMED type, addValue reads the place
					// names as text and addColumns keeps a text column; other geometry types get
					// their own column type in addColumns.
					types[geometryColumn] = DataSet.FieldType.STRING;
				}
				if (strict) {
					addColumns(builder, names, types, geometryColumn, latLon);
				} else {
					while (rs.next()) {
						for (int i = 0; i < n; i++) {
							// Only parsed geometry goes through CsvReader.addGeometry; a
							// place-name column falls through to addValue and is resolved after
							// the build.
							if (i == geometryColumn && !named)
								CsvReader.addGeometry(builder, names[i], geometry(rs.getString(i + 1)), geometryType);
							else
								addValue(builder, rs, i, names[i], types[i]);
						}
						if (latLon) {
							final double lat = rs.getDouble(latitudeColumn + 1);
							// wasNull refers to the last getter, so the latitude's null state must
							// be saved before the longitude is read.
							final boolean noLat = rs.wasNull();
							final double lon = rs.getDouble(longitudeColumn + 1);
							// JTS coordinates are x then y, so longitude comes first. A null in
							// either column gives a null point under the Geometry column that
							// addColumns also declares.
							builder.addPoint("Geometry", noLat || rs.wasNull() ? null : geometryFactory.createPoint(new Coordinate(lon, lat)));
						}
						builder.finishRow();
					}
				}
			}
		} catch (SQLException e) {
			throw new DataSourceException("Failed to read the DATABASE dataset " + datasetName + ": " + e.getMessage());
		}
		DataSet ds = builder.buildDataSet(datasetName);
		if (named) {
			if (locationService == null)
				throw new DataSourceException("The geometry type " + geometryType + " of dataset " + datasetName + " needs the geometry service 'default'.");
			// LOCATIONNAMEDPOINT resolves names to points and any other LOCATIONNAMED type to
			// areas; geometryName is the column holding the names.
			ds = GeoDataSource.runOperation(ds, geometryType.equals("LOCATIONNAMEDPOINT") ? "point" : "area",
					getParam("suffix", params, ""), geometryName, datasetName, locationService, strict);
		}
		ds.metadata = params;
		return ds;
	}

	private static DataSet.FieldType fieldType(int sqlType)
	{
		switch (sqlType) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return DataSet.FieldType.INT;
		// BIGINT is read with getDouble as NUMBER, while the smaller integer types fit the int
		// that getInt returns.
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return DataSet.FieldType.NUMBER;
		case Types.BOOLEAN:
		case Types.BIT:
			return DataSet.FieldType.BOOLEAN;
		default:
			return DataSet.FieldType.STRING;
		}
	}

	/** The columns of a dataset without rows. */
	private void addColumns(DataSetBuilder builder, String[] names, DataSet.FieldType[] types, int geometryColumn, boolean latLon)
			throws DataSourceException
	{
		for (int i = 0; i < names.length; i++) {
			DataSet.FieldType type = types[i];
			// LINE and POLYGON map to their own column types; every other parsed type, WKT
			// included, maps to POINT.
			if (i == geometryColumn && !geometryType.startsWith("LOCATIONNAMED"))
				type = geometryType.equals("LINE") ? DataSet.FieldType.LINE : geometryType.equals("POLYGON") ? DataSet.FieldType.POLYGON : DataSet.FieldType.POINT;
			builder.addColumn(names[i], type);
		}
		if (latLon)
			builder.addColumn("Geometry", DataSet.FieldType.POINT);
	}

	private Geometry geometry(String text) throws DataSourceException
	{
		try {
			// A null column value is passed as an empty string, and any exception from parsing is
			// rethrown with the dataset name.
			return CsvReader.parseGeometry(geometryType, text == null ? "" : text.trim(), geometryFactory);
		} catch (Exception e) {
			throw new DataSourceException("The " + geometryType + " geometry of a row in the DATABASE dataset " + datasetName + " can not be read: " + e.getMessage());
		}
	}

	private static void addValue(DataSetBuilder builder, ResultSet rs, int i, String name, DataSet.FieldType type) throws SQLException, DataSourceException
	{
		switch (type) {
		case INT: {
			final int v = rs.getInt(i + 1);
			// wasNull must follow the getter, because getInt gives 0 for SQL NULL, which would
			// otherwise be stored as a real zero; the NUMBER and BOOLEAN cases work the same way.
			if (rs.wasNull())
				builder.addNullValue(name, type);
			else
				builder.addInt(name, v);
			break;
		}
		case NUMBER: {
			final double v = rs.getDouble(i + 1);
			if (rs.wasNull())
				builder.addNullValue(name, type);
			else
				builder.addNumber(name, v);
			break;
		}
		case BOOLEAN: {
			final boolean v = rs.getBoolean(i + 1);
			if (rs.wasNull())
				builder.addNullValue(name, type);
			else
				builder.addBoolean(name, v);
			break;
		}
		default: {
			final String v = rs.getString(i + 1);
			// Text columns hold no nulls: SQL NULL is stored as an empty string.
			builder.addString(name, v == null ? "" : v);
			break;
		}
		}
	}
}
