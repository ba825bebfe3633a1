package com.mivalor.geoanalytics.datasource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKTReader;

import prirotor.server.impl.ColumnMapping;
import prirotor.server.impl.DataSetBuilder;
import prirotor.server.impl.DataSourceException;
import prirotor.server.impl.GeoDataSource;
import prirotor.server.impl.GeoJsonUtil;
import prirotor.server.impl.GeometryLocationService;
import prirotor.server.impl.StatusException;

/**
 * Reads a separated text table, from a URL (CSV datasets) or from the query itself (INLINE
 * datasets, parameter "_inlineData"). The first record names the fields. The key and geometry
 * fields are found as {@link ColumnMapping} says; without names the key is generated and the
 * geometry is the second field (for POINTLATLON the second and third: latitude, longitude).
 * <p>
 * Geometries are written as JSON coordinate arrays ({@code [x,y]}, lines and polygons nested as
 * in GeoJSON), as WKT, as latitude and longitude fields, or as names of places that the geometry
 * service looks up (LOCATIONNAMEDPOINT, LOCATIONNAMEDAREA, with "suffix" added to each name).
 * Other fields are read as text. Rows without key or geometry are left out.
 */
public final class CsvReader extends GeoDataSource
{
	private static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.datasource.CsvReader");

	private final GeometryLocationService locationService;
	/** Only the columns are needed: named locations are not looked up. */
	private final boolean strict;
	private final String datasetName;
	private final String geometryType;
	private final String suffix;
	private final String encoding;
	private final char fieldSeparator;
	/** null: any line break. */
	private final String recordSeparator;
	/** 0: no quoting. */
	private final char quote;
	private final boolean distinct;
	private final ColumnMapping mapping;
	private final GeometryFactory geometryFactory = new GeometryFactory();

	public CsvReader(Map<String, String> params, GeometryLocationService locationService, boolean strict) throws StatusException
	{
		super(params);
		this.locationService = locationService;
		this.strict = strict;
		datasetName = params.get("_datasetName");
		geometryType = getParam("geometryType", params, "POINT").toUpperCase(Locale.US);
		suffix = getParam("suffix", params, "");
		encoding = getParam("encoding", params, "UTF-8");
		fieldSeparator = separatorChar(getParam("fieldSeparator", params, "TAB"), "fieldSeparator");
		final String records = getParam("recordSeparator", params, "NEWLINE");
		// NEWLINE means CR, LF or CRLF. Any other name or text is matched literally and may be
		// longer than one character.
		recordSeparator = records.equalsIgnoreCase("NEWLINE") ? null : namedSeparator(records);
		final String quotes = getParam("stringQuotes", params, "DOUBLEQUOTE");
		// NONE turns quoting off: quote 0 never opens a quoted field in parse.
		quote = quotes.equalsIgnoreCase("NONE") ? 0 : separatorChar(quotes, "stringQuotes");
		distinct = getParam("loadDistinct", params, "NO").equalsIgnoreCase("YES");
		mapping = new ColumnMapping(params);
		if (!Arrays.asList("POINT", "LINE", "POLYGON", "POINTLATLON", "WKT", "LOCATIONNAMEDPOINT", "LOCATIONNAMEDAREA", "NONE").contains(geometryType))
			throw new DataSourceException("Unknown geometryType '" + geometryType + "' in dataset " + datasetName + ".");
	}

	private static String namedSeparator(String name)
	{
		switch (name.toUpperCase(Locale.US)) {
		case "TAB":
			return "\t";
		case "COMMA":
			return ",";
		case "SEMICOLON":
			return ";";
		case "SPACE":
			return " ";
		case "PIPE":
			return "|";
		case "DOUBLEQUOTE":
			return "\"";
		case "SINGLEQUOTE":
			return "'";
		default:
			return name;
		}
	}

	private static char separatorChar(String name, String parameter) throws DataSourceException
	{
		final String s = namedSeparator(name);
		// Field separator and quote must be one character after names like TAB are mapped.
		if (s.length() != 1)
			throw new DataSourceException("The parameter " + parameter + " must be one character or a name like TAB, COMMA or SEMICOLON, was '" + name + "'.");
		return s.charAt(0);
	}

	@Override
	public final DataSet loadData() throws StatusException
	{
		final List<String[]> records = parse(readText());
		// An empty text parses to no records at all.
		if (records.isEmpty())
			throw new DataSourceException("The dataset " + datasetName + " has no header line.");
		final String[] header = records.get(0);
		// Names are trimmed so that findColumn matches fields padded with spaces.
		for (int i = 0; i < header.length; i++)
			header[i] = header[i].trim();

		final boolean latLon = geometryType.equals("POINTLATLON");
		final boolean hasGeometry = !geometryType.equals("NONE");
		int geometryColumn = -1;
		int latitudeColumn = -1;
		int longitudeColumn = -1;
		if (latLon) {
			latitudeColumn = mapping.latitudeField == null ? 1 : findColumn(header, mapping.latitudeField);
			longitudeColumn = mapping.longitudeField == null ? 2 : findColumn(header, mapping.longitudeField);
			if (latitudeColumn >= header.length || longitudeColumn >= header.length)
				throw new DataSourceException("The dataset " + datasetName + " needs a latitude and a longitude field.");
		} else if (hasGeometry) {
			// Without a geometry field name the second column is taken, or the only one when the
			// header has a single field.
			geometryColumn = mapping.geometryField == null ? Math.min(1, header.length - 1) : findColumn(header, mapping.geometryField);
		}
		// the key column, found in any case, takes the key field's name
		if (mapping.keyField != null)
			header[findColumn(header, mapping.keyField)] = mapping.keyField;
		final boolean named = geometryType.startsWith("LOCATIONNAMED");

		final DataSetBuilder builder = new DataSetBuilder(mapping.keyField);
		final Set<List<String>> seen = new HashSet<>();
		for (int row = 1; row < records.size(); row++) {
			final String[] record = records.get(row);
			// blank lines, e.g. after the last record
			if (record.length == 1 && record[0].trim().isEmpty())
				continue;
			// Duplicates are compared as whole records, untrimmed. The header is never checked.
			if (distinct && !seen.add(Arrays.asList(record)))
				continue;
			for (int col = 0; col < header.length; col++) {
				// Short records are padded with empty values.
				final String value = col < record.length ? record[col] : "";
				// Named locations stay text here and are looked up after the data set is built.
				if (col == geometryColumn && !named)
					addGeometry(builder, header[col], value, row);
				else
					builder.addString(header[col], value);
			}
			if (latLon)
				builder.addPoint("Geometry", latLonPoint(record, latitudeColumn, longitudeColumn, row));
			builder.finishRow();
		}

		DataSet ds = builder.buildDataSet(datasetName);
		if (named) {
			if (locationService == null)
				throw new DataSourceException("The geometry type " + geometryType + " of dataset " + datasetName + " needs the geometry service 'default'.");
			ds = GeoDataSource.runOperation(ds, geometryType.equals("LOCATIONNAMEDPOINT") ? "point" : "area", suffix,
					header[geometryColumn], datasetName, locationService, strict);
		}
		ds.metadata = params;
		logger.debug("Read " + ds.getRowCount() + " rows of dataset " + datasetName);
		return ds;
	}

	private String readText() throws DataSourceException
	{
		// Inline data wins over a url.
		final String inline = params.get("_inlineData");
		if (inline != null)
			return inline;
		final String url = params.get("url");
		if (url == null)
			throw new DataSourceException("There need to be a url parameter pointing at the file of dataset " + datasetName + ".");
		try (InputStream in = new BufferedInputStream(GeoJsonUtil.openConnection(url).getInputStream())) {
			// The BOM is skipped on the bytes before decoding; otherwise it would start the first
			// header name.
			GeoJsonUtil.skipBomIfUtf8(in, Charset.forName(encoding).name());
			return IOUtils.toString(in, Charset.forName(encoding));
		} catch (IOException | IllegalArgumentException e) {
			throw new DataSourceException("Failed to load " + url + ". " + e.getMessage());
		}
	}

	private int findColumn(String[] header, String name) throws DataSourceException
	{
		for (int i = 0; i < header.length; i++) {
			if (header[i].equalsIgnoreCase(name))
				return i;
		}
		throw new DataSourceException("The field " + name + " is missing in dataset " + datasetName + ".");
	}

	/**
	 * Splits the text into records and fields. A quoted field may hold separators and line
	 * breaks; a quote inside it is written twice.
	 */
	private List<String[]> parse(String text)
	{
		final List<String[]> records = new ArrayList<>();
		List<String> fields = new ArrayList<>();
		final StringBuilder field = new StringBuilder();
		boolean quoted = false;
		boolean inQuotes = false;
		final int n = text.length();
		int i = 0;
		// With comma and double quote, x,"a,""b""",y gives the fields x, a,"b" and y.
		while (i < n) {
			final char c = text.charAt(i);
			if (inQuotes) {
				if (c == quote) {
					if (i + 1 < n && text.charAt(i + 1) == quote) {
						field.append(quote);
						i += 2;
						continue;
					}
					inQuotes = false;
				} else {
					field.append(c);
				}
				i++;
				continue;
			}
			// A quote opens only at the start of an empty field and only once per field. Anywhere
			// else it is plain text, and text after a closing quote is added to the same field.
			if (quote != 0 && c == quote && field.length() == 0 && !quoted) {
				inQuotes = true;
				quoted = true;
				i++;
				continue;
			}
			final int recordEnd = recordSeparatorLength(text, i);
			// The record separator is checked first, so a character that is both ends the record.
			if (recordEnd > 0 || c == fieldSeparator) {
				fields.add(field.toString());
				field.setLength(0);
				quoted = false;
				if (recordEnd > 0) {
					records.add(fields.toArray(new String[fields.size()]));
					fields = new ArrayList<>();
					i += recordEnd;
				} else {
					i++;
				}
				continue;
			}
			field.append(c);
			i++;
		}
		// A last record without a trailing break is still kept, while a text ending in a break
		// adds no empty record. A lone "" gives one empty field.
		if (field.length() > 0 || quoted || !fields.isEmpty()) {
			fields.add(field.toString());
			records.add(fields.toArray(new String[fields.size()]));
		}
		return records;
	}

	/** Length of the record separator at the position, 0 when there is none. */
	private int recordSeparatorLength(String text, int i)
	{
		final char c = text.charAt(i);
		if (recordSeparator == null) {
			if (c == '\r')
				return i + 1 < text.length() && text.charAt(i + 1) == '\n' ? 2 : 1;
			return c == '\n' ? 1 : 0;
		}
		return text.startsWith(recordSeparator, i) ? recordSeparator.length() : 0;
	}

	private void addGeometry(DataSetBuilder builder, String name, String value, int row) throws DataSourceException
	{
		final String text = value.trim();
		try {
			// Malformed JSON or WKT, wrong nesting and unsupported types all end in the same row
			// error.
			addGeometry(builder, name, parseGeometry(geometryType, text, geometryFactory), geometryType);
		} catch (ParseException | org.locationtech.jts.io.ParseException | ClassCastException | IndexOutOfBoundsException | IllegalArgumentException e) {
			throw new DataSourceException("The " + geometryType + " geometry '" + abbreviate(text) + "' of row " + row + " in dataset " + datasetName + " can not be read.");
		}
	}

	/**
	 * Reads a geometry written as a JSON coordinate array (geometry type POINT, LINE, POLYGON) or
	 * as WKT. Lines and polygons are made multi-part.
	 *
	 * @return the geometry, null for an empty text or an empty WKT geometry (POINT EMPTY)
	 */
	public static Geometry parseGeometry(String geometryType, String text, GeometryFactory geometryFactory)
			throws ParseException, org.locationtech.jts.io.ParseException, DataSourceException
	{
		if (text.isEmpty())
			return null;
		switch (geometryType) {
		case "POINT":
			return GeoJsonUtil.toPoint(geometryFactory, new JSONParser().parse(text));
		case "LINE":
			return GeoJsonUtil.toMultiLineString(geometryFactory, new JSONParser().parse(text));
		case "POLYGON":
			return GeoJsonUtil.toMultiPolygon(geometryFactory, new JSONParser().parse(text));
		case "WKT": {
			final Geometry g = new WKTReader(geometryFactory).read(text);
			if (g.isEmpty())
				return null;
			// Single lines and polygons are wrapped so that a column holds one kind of geometry.
			if (g instanceof Point || g instanceof MultiLineString || g instanceof MultiPolygon)
				return g;
			if (g instanceof LineString)
				return geometryFactory.createMultiLineString(new LineString[] { (LineString) g });
			if (g instanceof Polygon)
				return geometryFactory.createMultiPolygon(new Polygon[] { (Polygon) g });
			throw new IllegalArgumentException("Unsupported geometry " + g.getGeometryType());
		}
		default:
			throw new IllegalArgumentException("No geometry in a " + geometryType + " field.");
		}
	}

	/**
	 * Adds a geometry (or an empty one, which drops the row) to the column of its kind.
	 */
	public static void addGeometry(DataSetBuilder builder, String name, Geometry g, String geometryType) throws DataSourceException
	{
		if (g instanceof Point) {
			builder.addPoint(name, (Point) g);
		} else if (g instanceof MultiLineString) {
			builder.addLine(name, (MultiLineString) g);
		} else if (g instanceof MultiPolygon) {
			builder.addPolygon(name, (MultiPolygon) g);
		} else {
			// an empty WKT geometry takes the type of the other rows' geometries
			final DataSet.FieldType type = builder.getColumnType(name);
			// Without earlier rows the type follows geometryType, and WKT or POINT falls back to
			// POINT.
			builder.addNullValue(name, type != null ? type
					: geometryType.equals("LINE") ? DataSet.FieldType.LINE
					: geometryType.equals("POLYGON") ? DataSet.FieldType.POLYGON : DataSet.FieldType.POINT);
		}
	}

	private Point latLonPoint(String[] record, int latitudeColumn, int longitudeColumn, int row) throws DataSourceException
	{
		final String lat = latitudeColumn < record.length ? record[latitudeColumn].trim() : "";
		final String lon = longitudeColumn < record.length ? record[longitudeColumn].trim() : "";
		// A missing latitude or longitude gives a null point, not an error.
		if (lat.isEmpty() || lon.isEmpty())
			return null;
		try {
			// A decimal comma is accepted, so "59,3" reads as 59.3. x is the longitude and y the
			// latitude.
			return geometryFactory.createPoint(new org.locationtech.jts.geom.Coordinate(
					Double.parseDouble(lon.replace(',', '.')), Double.parseDouble(lat.replace(',', '.'))));
		} catch (NumberFormatException e) {
			throw new DataSourceException("The latitude '" + abbreviate(lat) + "' or longitude '" + abbreviate(lon) + "' of row " + row + " in dataset " + datasetName + " is not a number.");
		}
	}

	private static String abbreviate(String s)
	{
		// Keeps messages short: at most 40 characters, then "...".
		return s.length() > 40 ? s.substring(0, 40) + "..." : s;
	}
}
