package prirotor.server.impl;

import java.util.Map;

/**
 * Which fields of a table dataset hold its key and its geometry, from the dataset parameters: the
 * fields named in "tableFields" (key, geometry, ... ; for the geometry type POINTLATLON key,
 * latitude, longitude), else "keyField" and "geometryField" (for POINTLATLON "latitude,longitude").
 * Names may be written in square brackets.
 */
public final class ColumnMapping
{
	public final String keyField;
	/** The geometry field; null for POINTLATLON, whose point comes from two fields. */
	public final String geometryField;
	public final String latitudeField;
	public final String longitudeField;

	public ColumnMapping(Map<String, String> params)
	{
		final boolean latLon = "POINTLATLON".equalsIgnoreCase(params.get("geometryType"));
		final String tableFields = params.get("tableFields");
		String key = null;
		String[] geometry = new String[0];
		if (tableFields != null && !tableFields.trim().isEmpty()) {
			final String[] fields = tableFields.split(",");
			// Only the first entry is the key and the rest are geometry, so "id, [shape]" gives
			// key "id" and geometry "shape".
			key = fields[0];
			geometry = new String[fields.length - 1];
			System.arraycopy(fields, 1, geometry, 0, geometry.length);
		} else {
			key = params.get("keyField");
			final String geometryField = params.get("geometryField");
			// Only POINTLATLON splits at commas. Otherwise the whole value, commas included, is
			// one field name.
			if (geometryField != null)
				geometry = latLon ? geometryField.split(",") : new String[] { geometryField };
		}
		keyField = fieldName(key);
		if (latLon) {
			geometryField = null;
			// Latitude comes first, then longitude. Further entries are ignored, and a missing one
			// gives null.
			latitudeField = geometry.length > 0 ? fieldName(geometry[0]) : null;
			longitudeField = geometry.length > 1 ? fieldName(geometry[1]) : null;
		} else {
			geometryField = geometry.length > 0 ? fieldName(geometry[0]) : null;
			latitudeField = null;
			longitudeField = null;
		}
	}

	private static String fieldName(String field)
	{
		if (field == null)
			return null;
		String name = field.trim();
		// Brackets are stripped only as a pair, so "[ Name ]" gives "Name" while "[Name" stays as
		// written. A blank name gives null.
		if (name.startsWith("[") && name.endsWith("]"))
			name = name.substring(1, name.length() - 1).trim();
		return name.isEmpty() ? null : name;
	}
}
