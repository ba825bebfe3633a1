/*
 * Turns a GeoJSON document into a dataset in one pass over its features. loadData fetches and
 * parses the text through readJson, optionally takes the CRS name from the root object, and
 * gathers the features. It converts each geometry with toGeometry and keeps only those of one
 * kind. buildRows then works in two passes over the kept features: it first settles a type for
 * every property column, then writes each row to the DataSetBuilder. The static helpers take all
 * their input as arguments and touch no state of an instance.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

/**
 * Reads a GeoJSON feature collection (GEOFILE dataset): one row per feature, with the feature's
 * properties as columns and its geometry in the column "Geometry". Features whose geometry is of
 * another kind than the expected one (parameter expectedGeomType, by default the kind of the first
 * feature) are left out.
 */
public final class GeoJsonReader extends GeoDataSource
{
	public static final String GEOMETRY_FIELD = "Geometry";

	private final String url;
	private final String datasetName;
	private final String keyField;
	private final String encoding;
	private final String expectedGeomType;
	private final GeometryFactory geometryFactory = new GeometryFactory();

	public GeoJsonReader(Map<String, String> params) throws StatusException
	{
		super(params);
		this.url = requireParam("url", params, "GeoJSON dataset");
		this.datasetName = params.get("_datasetName");
		this.keyField = params.get("keyField");
		this.encoding = getParam("encoding", params, "UTF-8");
		// Lower-cased so that a parameter such as "Point" matches the values kindOf returns, and
		// "AUTO" matches "auto".
		this.expectedGeomType = getParam("expectedGeomType", params, "auto").toLowerCase(Locale.US);
	}

	@Override
	public final DataSet loadData() throws StatusException
	{
		final JSONObject root = (JSONObject) readJson(url, encoding);
		// The CRS is only taken from the file when the source is set to detect it; a root crs
		// object without properties.name leaves the CRS as the superclass set it.
		if (isAutoCrs() && root.get("crs") instanceof JSONObject) {
			final Object props = ((JSONObject) root.get("crs")).get("properties");
			if (props instanceof JSONObject && ((JSONObject) props).get("name") != null)
				this.crs = ((JSONObject) props).get("name").toString();
		}
		final List<Object> features = new ArrayList<>();
		// A lone Feature as the root becomes a one-row list; any other root without a features
		// array, such as a bare geometry, is rejected.
		if ("Feature".equals(root.get("type")))
			features.add(root);
		else if (root.get("features") instanceof JSONArray)
			features.addAll((JSONArray) root.get("features"));
		else
			throw new DataSourceException("The file " + url + " is not a GeoJSON feature collection.");

		// With "auto" the first feature that has a geometry fixes the kind: for features Point,
		// Polygon, Point the kind is "point" and the polygon is dropped.
		String kind = "auto".equals(expectedGeomType) ? null : expectedGeomType;
		final List<Geometry> geometries = new ArrayList<>();
		final List<Map<?, ?>> attributes = new ArrayList<>();
		for (Object f : features) {
			final JSONObject feature = (JSONObject) f;
			final Geometry g = toGeometry((JSONObject) feature.get("geometry"));
			// Features with no geometry or no coordinates are skipped and do not fix the kind.
			if (g == null)
				continue;
			if (kind == null)
				kind = kindOf(g);
			if (!kind.equals(kindOf(g)))
				continue;
			geometries.add(g);
			final Object props = feature.get("properties");
			// Keeps attributes index-aligned with geometries; a feature without a properties
			// object gets an empty map, so all its columns come out empty.
			attributes.add(props instanceof Map ? (Map<?, ?>) props : new JSONObject());
		}
		final DataSetBuilder builder = new DataSetBuilder(keyField);
		buildRows(builder, attributes, geometries, GEOMETRY_FIELD);
		final DataSet ds = builder.buildDataSet(datasetName);
		ds.metadata = params;
		return ds;
	}

	static Object readJson(String url, String encoding) throws DataSourceException
	{
		try (InputStream in = new BufferedInputStream(GeoJsonUtil.openConnection(url).getInputStream())) {
			// An unknown encoding name makes Charset.forName throw an IllegalArgumentException,
			// which is reported as a load failure below. The byte-order mark is skipped first so
			// that it never reaches the JSON parser.
			GeoJsonUtil.skipBomIfUtf8(in, Charset.forName(encoding).name());
			final Reader reader = new InputStreamReader(in, Charset.forName(encoding));
			return new JSONParser().parse(reader);
		} catch (IOException | IllegalArgumentException e) {
			throw new DataSourceException("Failed to load " + url + ". " + e.getMessage());
		} catch (ParseException | ClassCastException e) {
			throw new DataSourceException("The file " + url + " is not valid JSON: " + e);
		}
	}

	/** "point", "line" or "polygon". */
	static String kindOf(Geometry g)
	{
		// LineString and Polygon are read as their multi forms, so single and multi geometries
		// share one kind; any other geometry counts as a polygon.
		return g instanceof Point ? "point" : g instanceof MultiLineString ? "line" : "polygon";
	}

	private Geometry toGeometry(JSONObject geometry) throws DataSourceException
	{
		if (geometry == null || geometry.get("coordinates") == null)
			return null;
		final Object coordinates = geometry.get("coordinates");
		try {
			// String.valueOf turns a missing type into "null", which falls to the default case and
			// is reported as unsupported.
			switch (String.valueOf(geometry.get("type"))) {
			case "Point":
				return GeoJsonUtil.toPoint(geometryFactory, coordinates);
			case "LineString":
			case "MultiLineString":
				return GeoJsonUtil.toMultiLineString(geometryFactory, coordinates);
			case "Polygon":
			case "MultiPolygon":
				return GeoJsonUtil.toMultiPolygon(geometryFactory, coordinates);
			default:
				throw new DataSourceException("The geometry type " + geometry.get("type") + " is not supported in GeoJSON files.");
			}
		} catch (ClassCastException | IndexOutOfBoundsException | IllegalArgumentException e) {
			throw new DataSourceException("Bad " + geometry.get("type") + " geometry in " + url + ".");
		}
	}

	/**
	 * Adds one row for each attribute map and geometry. A column takes the type its values
	 * share: INT, NUMBER, BOOLEAN, else STRING (other values as text); missing values are empty.
	 */
	static void buildRows(DataSetBuilder builder, List<Map<?, ?>> attributes, List<Geometry> geometries, String geometryField)
			throws DataSourceException
	{
		// First pass: columns are keyed in order of first appearance, and a null entry marks a
		// column seen so far only with null values.
		final Map<String, DataSet.FieldType> types = new LinkedHashMap<>();
		for (Map<?, ?> row : attributes) {
			for (Map.Entry<?, ?> e : row.entrySet()) {
				final String name = String.valueOf(e.getKey());
				final DataSet.FieldType valueType = typeOf(e.getValue());
				final DataSet.FieldType known = types.get(name);
				// A null value never changes a known type. A mix of INT and NUMBER widens to
				// NUMBER, and any other mix falls to STRING: 3 then 2.5 gives NUMBER, 3 then "a"
				// gives STRING, and a STRING column stays STRING.
				if (valueType == null)
					types.putIfAbsent(name, null);
				else if (known == null)
					types.put(name, valueType);
				else if (known != valueType)
					types.put(name, known == DataSet.FieldType.INT && valueType == DataSet.FieldType.NUMBER
							|| known == DataSet.FieldType.NUMBER && valueType == DataSet.FieldType.INT ? DataSet.FieldType.NUMBER : DataSet.FieldType.STRING);
			}
		}
		// Second pass: every row writes every column, so all rows have the same fields even when a
		// feature lacks some properties.
		for (int i = 0; i < geometries.size(); i++) {
			final Map<?, ?> row = attributes.get(i);
			for (Map.Entry<String, DataSet.FieldType> column : types.entrySet()) {
				final String name = column.getKey();
				// A column that only ever held nulls becomes STRING and is filled with empty
				// strings.
				final DataSet.FieldType type = column.getValue() == null ? DataSet.FieldType.STRING : column.getValue();
				final Object value = row.get(name);
				if (value == null) {
					if (type == DataSet.FieldType.STRING)
						builder.addString(name, "");
					else
						builder.addNullValue(name, type);
				} else if (type == DataSet.FieldType.INT) {
					// These casts hold because a column keeps INT, NUMBER or BOOLEAN only when all
					// of its non-null values were of that type.
					builder.addInt(name, ((Number) value).intValue());
				} else if (type == DataSet.FieldType.NUMBER) {
					builder.addNumber(name, ((Number) value).doubleValue());
				} else if (type == DataSet.FieldType.BOOLEAN) {
					builder.addBoolean(name, (Boolean) value);
				} else {
					// Nested objects and arrays are written as their JSON text, for example
					// {"a":1}; other values use toString.
					builder.addString(name, value instanceof JSONAware ? ((JSONAware) value).toJSONString() : value.toString());
				}
			}
			final Geometry g = geometries.get(i);
			if (g instanceof Point)
				builder.addPoint(geometryField, (Point) g);
			else if (g instanceof MultiLineString)
				builder.addLine(geometryField, (MultiLineString) g);
			else
				builder.addPolygon(geometryField, (MultiPolygon) g);
			// Closes the row only after all columns and the geometry are added.
			builder.finishRow();
		}
	}

	private static DataSet.FieldType typeOf(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof Long || value instanceof Integer) {
			final long v = ((Number) value).longValue();
			// json-simple reads whole numbers as Long, so 3000000000 falls outside the int range
			// and makes the column NUMBER.
			return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? DataSet.FieldType.INT : DataSet.FieldType.NUMBER;
		}
		if (value instanceof Number)
			return DataSet.FieldType.NUMBER;
		if (value instanceof Boolean)
			return DataSet.FieldType.BOOLEAN;
		// Strings and nested JSON objects or arrays make the column STRING.
		return DataSet.FieldType.STRING;
	}
}
