/*
 * Turns an Esri JSON feature set into a DataSet. loadData parses the file with
 * GeoJsonReader.readJson and checks that it has a features array. When isAutoCrs() holds, it sets
 * crs from the spatial reference. It then converts each feature's geometry with toGeometry, which
 * reads point lists through coordinates, and drops any feature whose geometry kind differs from
 * the expected one. The kept geometries and their attributes go at matching indexes to
 * GeoJsonReader.buildRows.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/**
 * Reads an Esri JSON feature set (GEOFILE dataset): one row per feature, with its attributes as
 * columns and its geometry (x/y, paths or rings) in the column "Geometry". The coordinate system
 * is taken from the spatial reference's wkid when the dataset gives none (a wkid above 32767 is
 * one of Esri's own, read from the ESRI registry). Features of another
 * geometry kind than the expected one (by default the first feature's) are left out.
 */
public final class EsriJsonReader extends GeoDataSource
{
	private final String url;
	private final String datasetName;
	private final String keyField;
	private final String encoding;
	private final String expectedGeomType;
	private final GeometryFactory geometryFactory = new GeometryFactory();

	public EsriJsonReader(Map<String, String> params) throws StatusException
	{
		super(params);
		this.url = requireParam("url", params, "Esri JSON dataset");
		this.datasetName = params.get("_datasetName");
		this.keyField = params.get("keyField");
		this.encoding = getParam("encoding", params, "UTF-8");
		// Lower-cased here so that "AUTO" or "Auto" also selects the automatic kind in loadData.
		this.expectedGeomType = getParam("expectedGeomType", params, "auto").toLowerCase(Locale.US);
	}

	@Override
	public final DataSet loadData() throws StatusException
	{
		final Object json = GeoJsonReader.readJson(url, encoding);
		if (!(json instanceof JSONObject) || !(((JSONObject) json).get("features") instanceof JSONArray))
			throw new DataSourceException("The file " + url + " is not an Esri JSON feature set.");
		final JSONObject root = (JSONObject) json;
		if (isAutoCrs() && root.get("spatialReference") instanceof JSONObject) {
			final JSONObject sr = (JSONObject) root.get("spatialReference");
			// latestWkid is preferred when both are present.
			final Object wkid = sr.get("latestWkid") != null ? sr.get("latestWkid") : sr.get("wkid");
			// 102100 becomes EPSG:3857. Other wkids above 32767 get the ESRI prefix: 102003 gives
			// "ESRI:102003", while 4326 gives "EPSG:4326".
			if (wkid != null)
				this.crs = wkid.toString().equals("102100") ? "EPSG:3857" : (Long.parseLong(wkid.toString()) > 32767 ? "ESRI:" : "EPSG:") + wkid;
		}
		// In auto mode kind stays null until the first feature with a usable geometry fixes it.
		String kind = "auto".equals(expectedGeomType) ? null : expectedGeomType;
		final List<Geometry> geometries = new ArrayList<>();
		final List<Map<?, ?>> attributes = new ArrayList<>();
		for (Object f : (JSONArray) root.get("features")) {
			final JSONObject feature = (JSONObject) f;
			final Geometry g = toGeometry((JSONObject) feature.get("geometry"));
			// A feature with no geometry, or one of an unknown shape, is dropped together with its
			// attributes, so both lists stay index-aligned.
			if (g == null)
				continue;
			if (kind == null)
				kind = GeoJsonReader.kindOf(g);
			if (!kind.equals(GeoJsonReader.kindOf(g)))
				continue;
			geometries.add(g);
			final Object attrs = feature.get("attributes");
			// Attributes that are missing or not an object become an empty object, so the row
			// still gets its geometry.
			attributes.add(attrs instanceof Map ? (Map<?, ?>) attrs : new JSONObject());
		}
		final DataSetBuilder builder = new DataSetBuilder(keyField);
		GeoJsonReader.buildRows(builder, attributes, geometries, GeoJsonReader.GEOMETRY_FIELD);
		final DataSet ds = builder.buildDataSet(datasetName);
		ds.metadata = params;
		return ds;
	}

	private Geometry toGeometry(JSONObject geometry) throws DataSourceException
	{
		if (geometry == null)
			return null;
		try {
			// A point is recognised by x alone; a missing y causes a NullPointerException, which
			// is reported as a bad geometry.
			if (geometry.get("x") != null) {
				return geometryFactory.createPoint(new Coordinate(((Number) geometry.get("x")).doubleValue(), ((Number) geometry.get("y")).doubleValue()));
			}
			if (geometry.get("paths") != null) {
				final JSONArray paths = (JSONArray) geometry.get("paths");
				final LineString[] lines = new LineString[paths.size()];
				for (int i = 0; i < lines.length; i++)
					lines[i] = geometryFactory.createLineString(coordinates((JSONArray) paths.get(i)));
				// Paths always give a MultiLineString, even when there is only one path.
				return geometryFactory.createMultiLineString(lines);
			}
			if (geometry.get("rings") != null) {
				// Outer rings run clockwise, holes counter-clockwise; a hole belongs to the outer
				// ring before it.
				final List<LinearRing> shells = new ArrayList<>();
				final List<List<LinearRing>> holes = new ArrayList<>();
				for (Object r : (JSONArray) geometry.get("rings")) {
					final Coordinate[] c = coordinates((JSONArray) r);
					final LinearRing ring = geometryFactory.createLinearRing(c);
					// The first ring is always a shell, whatever its orientation. For the rings
					// CW, CCW, CW this yields two polygons, the first with one hole.
					if (shells.isEmpty() || !Orientation.isCCW(c)) {
						shells.add(ring);
						holes.add(new ArrayList<LinearRing>());
					} else {
						holes.get(holes.size() - 1).add(ring);
					}
				}
				final Polygon[] polygons = new Polygon[shells.size()];
				for (int i = 0; i < polygons.length; i++)
					polygons[i] = geometryFactory.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
				return geometryFactory.createMultiPolygon(polygons);
			}
			// A geometry with none of x, paths or rings yields null, so loadData skips that
			// feature.
			return null;
		} catch (ClassCastException | IndexOutOfBoundsException | IllegalArgumentException | NullPointerException e) {
			// Malformed JSON values or invalid rings, such as unclosed ones, all end in this
			// single error.
			throw new DataSourceException("Bad geometry in " + url + ".");
		}
	}

	private static Coordinate[] coordinates(JSONArray points)
	{
		final Coordinate[] result = new Coordinate[points.size()];
		for (int i = 0; i < result.length; i++) {
			final JSONArray p = (JSONArray) points.get(i);
			// Only the first two values of a point are read; any further values in the point are
			// ignored.
			result[i] = new Coordinate(((Number) p.get(0)).doubleValue(), ((Number) p.get(1)).doubleValue());
		}
		return result;
	}
}
