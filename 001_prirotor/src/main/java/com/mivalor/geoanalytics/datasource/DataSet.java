/*
 * Holds a table by columns: data has one array per column, matched by position with columnNames
 * and columnTypes, and row r is element r of every column array. The constructors check that the
 * three arrays have the same length and turn each column into a boxed array of its declared type.
 * They also fix the first geometry column and the key column. The typed getters check the declared
 * type before casting. A spatial index, an envelope and a key-to-row map are built on first use
 * and kept until release() drops them. Column names are matched ignoring case.
 */
package com.mivalor.geoanalytics.datasource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.index.SpatialIndex;
import org.locationtech.jts.index.strtree.STRtree;

import prirotor.server.impl.DataSourceException;
import prirotor.server.impl.OperationFailedException;

public class DataSet {	
	public enum FieldType {
		STRING,
		INT,
		NUMBER,
		BOOLEAN,
		POINT,
		LINE,
		POLYGON,
		WKT;
	}

	public final String[] columnNames;
	public final FieldType[] columnTypes;
	public final String datasetName;
	/**
	 * One entry per column; after construction each entry is the column's array, e.g. a Double[]
	 * for a NUMBER column, and getRowCount reads the length of entry 0.
	 */
	public final Object[] data;
	/**
	 * Position of the first POINT, LINE or POLYGON column, or -1 when there is none;
	 * getGeometryColumn turns -1 into an exception.
	 */
	private final int geometryIndex;
	/**
	 * Column whose String values serve as row keys for getIndexValues and getIndexOf; 0 when the
	 * constructor is given a null name.
	 */
	private final int indexColumn;
	/**
	 * Built by the first findIntersecting call and reused by later calls.
	 */
	private SpatialIndex spatialIndex;
	/**
	 * Built by the first getEnvelope call and reused by later calls.
	 */
	private Envelope envelope;
	public Map<String, Integer> columnLookup;
	/** Row of each index value, built on the first getIndexOf. */
	private Map<String, Integer> rowLookup;
	public Crs crs = Crs.wgs84;
	public Map<String,String> metadata;
	
	/**
	 * The caller's data array is rewritten in place by convertColumns and then kept as this.data,
	 * so both refer to the same array.
	 */
	public DataSet(String datasetName, String[] columnNames, FieldType[] columnTypes, String indexColumn, Object[] data)
			throws DataSourceException {
		convertColumns(columnNames, columnTypes, data);
		this.data = data;
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		this.geometryIndex = findGeometryIndex(columnTypes);
		this.datasetName = datasetName;
		// Must come after columnNames is assigned, because getColumnIndex searches that field; an
		// unknown name makes the constructor throw.
		this.indexColumn = indexColumn == null ? 0 : getColumnIndex(indexColumn);
	}
	
	/**
	 * Each list is one column; its elements become the column's rows in list order.
	 */
	public DataSet(String datasetName, String[] columnNames, FieldType[] columnTypes, String indexColumn, List<?>... data)
			throws OperationFailedException, DataSourceException {
		// Builds a new array of typed column arrays instead of reusing the lists.
		this.data = toColumnArrays(columnNames, columnTypes, data);
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
		this.geometryIndex = findGeometryIndex(columnTypes);
		this.datasetName = datasetName;
		this.indexColumn = indexColumn == null ? 0 : getColumnIndex(indexColumn);
	}

	
	/**
	 * For types [STRING, POINT, POLYGON] this returns 1, so later geometry columns are never used
	 * by the geometry methods.
	 */
	private static int findGeometryIndex(FieldType[] columnTypes) {
		for(int i = 0; i < columnTypes.length; i++) {
			if(columnTypes[i] == FieldType.POINT
			|| columnTypes[i] == FieldType.LINE
			|| columnTypes[i] == FieldType.POLYGON) {
				return i;
			}
		}
		return -1;
	}
	
	private static void convertColumns(String[] names, FieldType[] columnTypes, Object[] data)
			throws DataSourceException {
		checkColumnSizes(names, columnTypes, data);
		for(int i = 0; i < columnTypes.length; i++) {
			FieldType type = columnTypes[i];
			Object variable = data[i];

			// The casts check that an Object[] column really has the declared element type, e.g. a
			// String[] passed for a POINT column throws here and becomes a DataSourceException.
			if(variable instanceof Object[]) {
				try{
					switch (type) {
					case STRING:
						data[i] = (String[])variable;
						break;
					case POINT: 
						data[i] = (Point[])variable;
						break;
					case LINE:
						data[i] = (MultiLineString[])variable;
						break;
					case POLYGON: 
						data[i] = (MultiPolygon[])variable;
						break;
					case INT: 
						data[i] = (Integer[])variable;
						break;
					case NUMBER:
						data[i] = (Double[])variable;
						break;
					case BOOLEAN:
						data[i] = (Boolean[]) variable;
						break;
					default: 
                        throw new DataSourceException("The column "+i+" is of an unknown type "+variable.getClass());
					}
			    } catch (ClassCastException e) {
			    	throw new DataSourceException("The column "+i+" is expected to be a "+type+
					        " but is a "+variable.getClass()+".", e);
			    }
				
			} else if(variable instanceof int[]) {
				// Boxes a primitive column when it is declared INT, e.g. int[]{3, 5} becomes
				// Integer[]{3, 5}, so the getters can cast it to Integer[].
				if(type.equals(FieldType.INT)) {
					try {
						int[] asInts = (int[]) variable;
						Integer[] asIntegers = new Integer[asInts.length];
						for(int rowNo = 0; rowNo < asInts.length; rowNo++) {
							asIntegers[rowNo] = asInts[rowNo];
						}
						data[i] = asIntegers;
				    } catch (ClassCastException e) {
				    	throw new DataSourceException("The column "+i+" is expected to be a "+type+
					        " but is a "+variable.getClass()+".", e);
				    }
				}
				
			} else if(variable instanceof double[]) {
				// Same boxing for NUMBER columns given as double[].
				if(type.equals(FieldType.NUMBER)) {
					try {
						double[] asInts = (double[]) variable;
						Double[] asDoubles = new Double[asInts.length];
						for(int rowNo = 0; rowNo < asInts.length; rowNo++) {
							asDoubles[rowNo] = asInts[rowNo];
						}
						data[i] = asDoubles;
				    } catch (ClassCastException e) {
				    	throw new DataSourceException("The column "+i+" is expected to be a "+type+
						        " but is a "+variable.getClass()+".", e);
				    }
				}
				
			} else if(variable instanceof boolean[]) {
				// Same boxing for BOOLEAN columns given as boolean[].
				if(type.equals(FieldType.BOOLEAN)) {
					try {
						boolean[] asInts = (boolean[]) variable;
						Boolean[] asBooleans = new Boolean[asInts.length];
						for(int rowNo = 0; rowNo < asInts.length; rowNo++) {
							asBooleans[rowNo] = asInts[rowNo];
						}
						data[i] = asBooleans;
				    } catch (ClassCastException e) {
				    	throw new DataSourceException("The column "+i+" is expected to be a "+type+
						        " but is a "+variable.getClass()+".", e);
				    }
				}
			} else if(variable instanceof List) {
				// A column given as a List is copied into a typed array, just as in the List
				// constructor.
				data[i] = toTypedArray(i, type, (List<?>)data[i]);
			} else {
				// Reached for any value that is not an array or a List, including null.
				throw new DataSourceException("The column "+i+" is not an array.");
			}
		}
	}

	private static void checkColumnSizes(String[] columnNames, FieldType[] columnTypes, Object[] data) 
			throws DataSourceException {
		// Column names, column types and columns must all have the same count; the lengths of the
		// columns themselves are not compared here.
		if(columnTypes.length != data.length || columnNames.length != data.length) {
			throw(new DataSourceException("The size of columnNames, columnTypes and number of columns is not the same."));
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object[] toColumnArrays(String[] columnNames, FieldType[] columnTypes, List<?>[] data)
			throws DataSourceException {
		checkColumnSizes(columnNames, columnTypes, data);
		Object[] result = new Object[data.length];
	    for(int i = 0; i < columnTypes.length; i++) {
	    	// Each list is copied into an array of its column's declared element type.
	    	result[i] = toTypedArray(i, columnTypes[i], (List)data[i]);
	    }
	    return result;
	}

	@SuppressWarnings("unchecked")
	private static Object toTypedArray(int i, FieldType type, List<?> list)
			throws DataSourceException {
		try {
			switch(type) {
			case STRING: 
				return ((List<String>)list).toArray(new String[list.size()]);
			case POINT: 
				return ((List<Point>)list).toArray(new Point[list.size()]);
			case LINE: 
				return ((List<MultiLineString>)list).toArray(new MultiLineString[list.size()]);
			case POLYGON: 
				return ((List<MultiPolygon>)list).toArray(new MultiPolygon[list.size()]);
			case INT: 
				return ((List<Integer>)list).toArray(new Integer[list.size()]);
			case NUMBER: 
				return ((List<Double>)list).toArray(new Double[list.size()]);
			case BOOLEAN: 
				return ((List<Boolean>)list).toArray(new Boolean[list.size()]);
			default:
				throw new DataSourceException("The column "+i+" is of an unknown type "+type);
			}
         } catch (ClassCastException e) {
        	 throw new DataSourceException("The column "+i+" is expected to be a "+type+
        			 " but is a "+list.getClass()+".", e);
         } 
	}
	
	/**
	 * The row count comes from column 0 alone, so every column is assumed to have that length;
	 * with no columns it is 0.
	 */
	public final int getRowCount() {
		if(data.length == 0) {
			return 0;
		}
		FieldType type = columnTypes[0];
		switch(type) {
		case STRING: 
			return ((String[])data[0]).length;
		case POINT: 
			return ((Point[])data[0]).length;
		case LINE: 
			return ((MultiLineString[])data[0]).length;
		case POLYGON: 
			return ((MultiPolygon[])data[0]).length;
		case INT: 
			return ((Integer[])data[0]).length;
		case NUMBER: 
			return ((Double[])data[0]).length;
		case BOOLEAN: 
			return ((Boolean[])data[0]).length;
		}
		return 0;
	}
	
	public final int getGeometryColumn()
			throws DataSourceException {
		if(geometryIndex == -1) {
			throw new DataSourceException("The dataset "+ datasetName +" does not contain any geometries.");
		}
		return geometryIndex;
	}
	
	/**
	 * Works only when the key column holds Strings; otherwise the failed cast is reported as a
	 * DataSourceException.
	 */
	public final String[] getIndexValues() throws DataSourceException {
		try {
		    return ((String[]) data[indexColumn]);
		} catch(ClassCastException e) {
			throw(new DataSourceException("The data set '"+datasetName+"' has a"
					+ " non string index '"+columnNames[indexColumn]+"' or is missing an index. This is most"
					+ " likly due to trying to create a dataset without an index column."));		}
	}

	public final String[] getStringColumn(int index)
			throws DataSourceException {
		if(columnTypes[index] != FieldType.STRING) {
			throw new DataSourceException("Column is "+columnTypes[index]+", not STRING!");
		}
		return ((String[])data[index]);
	}

	public final String[] getStringColumn(String columnName)
			throws DataSourceException {
		return getStringColumn(getColumnIndex(columnName));
	}

	public final Integer[] getIntColumn(int index)
			throws DataSourceException {
		if(columnTypes[index] != FieldType.INT) {
			throw new DataSourceException("Column is "+columnTypes[index]+", not int!");
		}
		return ((Integer[])data[index]);
	}

	public final Integer[] getIntColumn(String columnName)
			throws DataSourceException {
		return getIntColumn(getColumnIndex(columnName));
	}

	public final Double[] getNumberColumn(int index)
			throws DataSourceException {
		if(columnTypes[index] != FieldType.NUMBER) {
			throw new DataSourceException("Column is "+columnTypes[index]+", not NUMBER!");
		}
		return ((Double[])data[index]);
	}

	public final Double[] getNumberColumn(String columnName)
			throws DataSourceException {
		return getNumberColumn(getColumnIndex(columnName));
	}

	public final Boolean[] getBooleanColumn(int index)
			throws DataSourceException {
		if(columnTypes[index] != FieldType.BOOLEAN) {
			throw new DataSourceException("Column is "+columnTypes[index]+", not BOOLEAN!");
		}
		return ((Boolean[])data[index]);
	}

	public final Boolean[] getBooleanColumn(String columnName)
			throws DataSourceException {
		return getBooleanColumn(getColumnIndex(columnName));
	}

	public final MultiPolygon[] getPolygonColumn(int index)
			throws DataSourceException {
		if(columnTypes[index] != FieldType.POLYGON) {
			throw new DataSourceException("Column is " + columnTypes[index] + ", not Polygon!");
		}
		return (MultiPolygon[]) data[index];
	}

	public final Point[] getPointColumn(int index)
			throws DataSourceException {
		if(columnTypes[index] != FieldType.POINT) {
			throw new DataSourceException("Column is "+columnTypes[index]+", not Points!");
		}
		return ((Point[])data[index]);
	}

	public final Point[] getPointColumn(String columnName)
			throws DataSourceException {
		return getPointColumn(getColumnIndex(columnName));
	}

	/**
	 * Accepts any of the three geometry types, because Point[], MultiLineString[] and
	 * MultiPolygon[] can all be read as Geometry[].
	 */
	private Geometry[] toGeometryColumn(int index)
			throws DataSourceException {
		if(columnTypes[index] != FieldType.POINT
		&& columnTypes[index] != FieldType.LINE
		&& columnTypes[index] != FieldType.POLYGON) {
			throw new DataSourceException("Column is "+columnTypes[index]+", not a Geometry!");
		}
		return ((Geometry[])data[index]);
	}

	public final Geometry[] getGeometries()
			throws DataSourceException {
		return toGeometryColumn(getGeometryColumn());
	}
	
	/**
	 * Unlike the typed getters, this does no type check and returns the stored array itself.
	 */
	public final Object[] getObjectColumn(int index) {
		return (Object[]) data[index];
	}
	
	public final Object[] getObjectColumn(String columnName) 
			throws DataSourceException {
		return getObjectColumn(getColumnIndex(columnName));
	}

	@SuppressWarnings("unchecked")
	public final List<Integer> findIntersecting(Envelope searchEnvelope)
					throws DataSourceException {
		if(spatialIndex == null) {
			SpatialIndex newIndex =  new STRtree();
			Geometry[] geometries = toGeometryColumn(getGeometryColumn());
			for(int i = 0; i < geometries.length; i++) {
				newIndex.insert(geometries[i].getEnvelopeInternal(), i);
			}
			spatialIndex = newIndex;
		}
		return spatialIndex.query(searchEnvelope);
	}

    /**
     * Gives null instead of throwing when the index is out of range.
     */
    public final FieldType getColumnType(int index) {
    	if(columnTypes == null) {
    		return null;
    	} else if(index < 0 || index >= columnTypes.length) {
    		return null;
    	}
    	return columnTypes[index];
    }

	public final FieldType getColumnType(String columnName) throws DataSourceException {
		return getColumnType(getColumnIndex(columnName));
	}
	
	public final boolean hasColumn(String name) {
		if(columnNames == null) {
    		return false;
    	}
		for(int i = 0; i < columnNames.length; i++) {
			if(name.equalsIgnoreCase(columnNames[i])) {
				return true;
			} 
		}
		return false;
	}

	/**
	 * Gives the first column whose name matches ignoring case, so with columns "Name" and "NAME" a
	 * lookup of "name" returns 0.
	 */
	public final int getColumnIndex(String name) throws DataSourceException {
		if(columnNames == null) {
			throw new DataSourceException("Trying to get unknown column name: " + name + " in the dataset "+datasetName,
					473);
    	}
		for(int i = 0; i < columnNames.length; i++) {
			if(name.equalsIgnoreCase(columnNames[i])) {
				return i;
			} 
		}
		throw new DataSourceException("Trying to get unknown column name: " + name + " in the dataset "+datasetName,
				473);
	}

	public final String getColumnName(int index) throws DataSourceException {
		if(index < 0 || index >= columnNames.length) {
			throw new DataSourceException("There is no column with index "+index+".");
		}
		return columnNames[index];
	}

	/**
	 * Non-string columns are converted row by row, and null values stay null.
	 */
	public final String[] getColumnAsStrings(String name) throws DataSourceException {
		int columnIndex = getColumnIndex(name);
		if(columnTypes[columnIndex] == FieldType.STRING) {
			return (String[]) data[columnIndex];
		} else {
			int rowCount = getRowCount();
			String[] results = new String[rowCount];
			if(columnTypes[columnIndex] == FieldType.NUMBER) {
				Double[] numberColumn = (Double[]) data[columnIndex];
				for(int i = 0; i < rowCount; i++) {
					Double value = numberColumn[i];
					// Whole numbers in int range lose their fraction: 3.0 gives "3" and 2.5 gives
					// "2.5". Because intValue() is capped at the int range, 1.0E10 fails the test
					// and gives "1.0E10".
					results[i] = value == null ? 
							null : 
							value.intValue() == value ? 
							    Integer.toString(value.intValue()) : value.toString();
				}
			} else if(columnTypes[columnIndex] == FieldType.INT) {
				Integer[] intColumn = (Integer[]) data[columnIndex];
				for(int i = 0; i < rowCount; i++) {
					Integer value = intColumn[i];
					results[i] = value == null ? null : value.toString();
				}
			} else if(columnTypes[columnIndex] == FieldType.BOOLEAN) {
				Boolean[] booleanColumn = (Boolean[]) data[columnIndex];
				for(int i = 0; i < rowCount; i++) {
					Boolean value = booleanColumn[i];
					results[i] = value == null ? null : value ? "true" : "false";
				}
			} else {
				// Geometry columns cannot be converted and end up here.
				throw new DataSourceException("Can not convert column " + name + " to string");
			}
			return results;
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
	    for(int columnIndex = 0; columnIndex < columnNames.length; columnIndex++) {
	    	builder.append(columnNames[columnIndex]).append(" (")
	    		   .append(columnTypes[columnIndex]).append(")\t");
	    }
	    builder.append("\n");
	    int rowCount = getRowCount(); 
		for (int rowNo = 0; rowNo < rowCount; rowNo++) {
		    for(int columnIndex = 0; columnIndex < columnNames.length; columnIndex++) {
		    	switch(columnTypes[columnIndex]) {
		    	case INT:
		    		builder.append(((Integer[]) data[columnIndex])[rowNo]);
		    		break;
		    	case NUMBER:
		    		builder.append(((Double[]) data[columnIndex])[rowNo]);		    
		    		break;
		    	case BOOLEAN:
		    		builder.append(((Boolean[]) data[columnIndex])[rowNo]);		    
		    		break;
		    	default:
		    		builder.append(((Object[]) data[columnIndex])[rowNo]);
		    	}
		        builder.append("\t\t\t");
		    }
		    builder.append('\n');
		}
	    return builder.toString();
	}

	/**
	 * Row number of the row whose index value is the key, or -1 when there is none. When a key
	 * occurs more than once the first row is given.
	 */
	public final int getIndexOf(String key) throws DataSourceException {
		// The map is built only on the first call and then reused; release() clears it so it is
		// rebuilt on the next call.
		if(rowLookup == null) {
			String[] keys = getIndexValues();
			// The capacity of twice the key count keeps the map below the default load factor, so
			// it is not resized while being filled.
			Map<String, Integer> lookup = new HashMap<String, Integer>(keys.length * 2);
			// Walking rows from last to first lets earlier rows overwrite later ones, so for keys
			// [a, b, a] the key a maps to row 0.
			for(int i = keys.length - 1; i >= 0; i--) {
				lookup.put(keys[i], i);
			}
			rowLookup = lookup;
		}
		Integer row = rowLookup.get(key);
		// A key that is absent, including null if no row has a null key, gives -1.
		return row == null ? -1 : row.intValue();
	}

	/**
	 * Drops what was built from the rows for searching (spatial index, envelope, key lookup), for
	 * a data set that is no longer used.
	 */
	public void release() {
		spatialIndex = null;
		envelope = null;
		rowLookup = null;
	}

	public final String getIndexColumnName() {
		if(indexColumn < 0) {
			return null;
		} else {
			return columnNames[indexColumn];
		}
	}

	public final Envelope getEnvelope()
			throws DataSourceException {
		if(envelope == null) {
			// Throws when the data set has no geometry column.
			Geometry[] geometries = toGeometryColumn(getGeometryColumn());
			// The envelope starts as a null Envelope, so an empty geometry column gives a null
			// envelope instead of one at the origin.
			envelope = new Envelope();
			for(Geometry geometry : geometries) {
				envelope.expandToInclude(geometry.getEnvelopeInternal());
			}
		}
		return envelope;
	}
}
