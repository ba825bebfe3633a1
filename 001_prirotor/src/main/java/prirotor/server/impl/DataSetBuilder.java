/*
 * Builds a table one column at a time. Callers add one named value per column for the open row
 * through the add methods, which go through getOrCreateColumn to create, back-fill or retype a
 * column. Each row is then closed with finishRow or endRow, which check that every column grew by
 * one. buildDataSet first calls ensureKeyField, which may rename the key column or append a
 * generated one, and then passes the column names, types and value lists to a DataSet.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

/**
 * Collects column values row by row and builds a DataSet from them.
 */
public final class DataSetBuilder {

   /**
    * These three lists run in parallel: index i in columnNames, columnTypes and columnValues
    * describes one column. Each columnValues entry is an ArrayList of that column's values, one
    * per row.
    */
   private final ArrayList<String> columnNames = new ArrayList<String>();
   private final ArrayList<DataSet.FieldType> columnTypes = new ArrayList<DataSet.FieldType>();
   private final ArrayList<Object> columnValues = new ArrayList<Object>();
   /**
    * Counts closed rows. While a row is open, its values sit at index rowCount of each column.
    */
   private int rowCount;
   private final boolean strict;
   /**
    * Not final, because ensureKeyField may replace it with a generated or suffixed column name.
    */
   private String keyField;

   /**
    * @param keyField Name of column holding unique row keys.
    */
   public DataSetBuilder(String keyField) {
      // A null or empty key field makes ensureKeyField add a generated key column at build time.
      this.keyField = keyField;
      strict = false;
   }

   /**
    * Removes last row if it has any null values in a column holding geometry data or the key.
    */
   public final void finishRow() {
      boolean missing = false;
      // Only geometry columns and the key column can reject a row; nulls elsewhere are kept. The
      // value checked is the one at index rowCount, the open row.
      for (int i = 0; i < columnTypes.size(); i++) {
         DataSet.FieldType type = columnTypes.get(i);
         String name = columnNames.get(i);
         if ((type == DataSet.FieldType.POINT || type == DataSet.FieldType.LINE || type == DataSet.FieldType.POLYGON || name.equals(keyField)) && ((List) columnValues.get(i)).get(rowCount) == null) {
            missing = true;
            break;
         }
      }
      // Removing index rowCount from every column leaves rowCount unchanged, so the next row
      // reuses the same slot.
      if (missing) {
         // Restore pre row state - drop the row
         for (int i = 0; i < columnValues.size(); i++) {
            ((List) columnValues.get(i)).remove(rowCount);
         }
      } else {
         rowCount++;
         // After advancing, every column must hold exactly rowCount values. For example, with
         // rowCount now 4, a column left at 3 values raises "Missing attribute <name>, object
         // number 3".
         for (int i = 0; i < columnValues.size(); i++) {
            if (((ArrayList) columnValues.get(i)).size() != rowCount) {
               throw new RuntimeException("Missing attribute " + columnNames.get(i) + ", object number " + (rowCount - 1));
            }
         }
      }
   }

   /**
    * Closes the open row like finishRow, but keeps rows with null geometry or key, and pads string
    * columns that got no value.
    */
   public void endRow() {
      rowCount++;
      // Fill missing string column values with blanks
      for (Object o : columnValues) {
         ArrayList list = (ArrayList) o;
         // A column short by one value gets a blank only if its first element is a String. For
         // example, at rowCount 5 a name column of 4 values gets "" appended. Other short columns
         // reach the check below and raise Missing attribute.
         if (list.size() < rowCount) {
            if (list.get(0) instanceof String) {
               list.add("");
            }
         }
      }

      for (int i = 0; i < columnValues.size(); i++) {
         if (((ArrayList) columnValues.get(i)).size() != rowCount) {
            throw new RuntimeException("Missing attribute " + columnNames.get(i) + ", object number " + (rowCount - 1));
         }
      }
   }

   /**
    * Copies each column's last value into the open row wherever that column has fewer than
    * rowCount + 1 entries. Each column must already hold at least one value.
    */
   public void padLastValue() {
      for (Object o : columnValues) {
         ArrayList list = (ArrayList) o;
         if (list.size() < rowCount + 1) {
            list.add(list.get(list.size() - 1));
         }
      }
   }

   /**
    * @param name Name of the column.
    * @param type Type of the column elements.
    * @return Column with name and type <code>type</code>
    * @throws DataSourceException If column does exists already with different type.
    */
   @SuppressWarnings("unchecked")
   public <T> ArrayList<T> getOrCreateColumn(final String name, DataSet.FieldType type) throws DataSourceException {
      // The stored list itself is returned, so the caller's add goes straight into the column. The
      // element type T is not checked.
      int i = indexOfColumn(name);
      if (i < 0) {
         ArrayList column = new ArrayList();
         // A new string column added after rows exist is back-filled with rowCount blanks so it
         // lines up; at rowCount 3 it starts as ["", "", ""]. No other type can be introduced
         // after the first closed row.
         if (rowCount > 0 && type == DataSet.FieldType.STRING) {
            // Back-fill the earlier rows with blanks
            for (int k = 0; k < rowCount; k++) {
               column.add("");
            }
         } else if (rowCount > 0) {
            throw new DataSourceException("All features must have the same attributes. Trying to add a new data column of type " + type.toString() + " with name " + name + " at row " + (rowCount + 1));
         }
         columnValues.add(column);
         columnNames.add(name);
         columnTypes.add(type);
         return column;
      }

      final DataSet.FieldType existingType = columnTypes.get(i);
      // A type clash is settled only in the two string cases below; every other clash throws a
      // DataSourceException.
      if (type != existingType) {
         if (existingType == DataSet.FieldType.STRING && ((ArrayList) columnValues.get(i)).isEmpty()) {
            // An empty string column takes the new type with an empty column.
            columnTypes.set(i, type);
            ArrayList column = new ArrayList();
            columnValues.set(i, column);
         } else if (existingType == DataSet.FieldType.STRING && (type == DataSet.FieldType.NUMBER || type == DataSet.FieldType.BOOLEAN || type == DataSet.FieldType.INT)) {
            // If all values are blank, switch to the new type and fill with null values
            @SuppressWarnings("unchecked") final boolean allBlank = isAllBlank(((ArrayList<String>) columnValues.get(i)));
            // A string column whose values are all null or empty becomes NUMBER, INT or BOOLEAN,
            // replaced by an equally long list of nulls. For example, "pop" blank-padded by endRow
            // in rows 0 and 1 and then given addNumber at row 2 becomes NUMBER [null, null], and
            // the caller's add then appends the number.
            if (allBlank) {
               columnTypes.set(i, type);
               switch (type) {
                  case NUMBER: {
                     @SuppressWarnings("unchecked") final int size = ((ArrayList) columnValues.get(i)).size();
                     ArrayList column = new ArrayList();
                     for (int k = 0; k < size; k++) {
                        ((ArrayList<Double>) column).add(null);
                     }
                     columnValues.set(i, column);
                     break;
                  }
                  case INT: {
                     @SuppressWarnings("unchecked") final int size = ((ArrayList) columnValues.get(i)).size();
                     ArrayList column = new ArrayList();
                     for (int k = 0; k < size; k++) {
                        ((ArrayList<Integer>) column).add(null);
                     }
                     columnValues.set(i, column);
                     break;
                  }
                  case BOOLEAN: {
                     @SuppressWarnings("unchecked") final int size = ((ArrayList) columnValues.get(i)).size();
                     ArrayList column = new ArrayList();
                     for (int k = 0; k < size; k++) {
                        ((ArrayList<Boolean>) column).add(null);
                     }
                     columnValues.set(i, column);
                     break;
                  }
                  default:
                     throw new DataSourceException(String.format("Type mismatch with values (all previous empty) in column \"%s\": " +
                                                                 "Expected \"%s\" but found \"%s\" at row %d", name, type, existingType, rowCount + 1));
               }
            } else {
               throw new DataSourceException(String.format("Type mismatch with values in column \"%s\": " +
                                                           "Expected \"%s\" but found \"%s\" at row %d", name, type, existingType, rowCount + 1));
            }
         } else {
            throw new DataSourceException(String.format("Type mismatch with values in column \"%s\": " +
                                                        "Expected \"%s\" but found \"%s\" at row %d", name, type, existingType, rowCount + 1));
         }
      }

      return ((ArrayList<T>) columnValues.get(i));
   }

   /**
    * Null and empty strings both count as blank; an empty list counts as all blank.
    */
   private static boolean isAllBlank(ArrayList<String> values) {
      for (String s : values) {
         if (s != null && !s.isEmpty()) {
            return false;
         }
      }
      return true;
   }

   /**
    * @param name Name of the column.
    * @param type Type of the column elements.
    * @throws DataSourceException If column does exists already with different type.
    */
   public void addColumn(String name, DataSet.FieldType type) throws DataSourceException {
      // Before the first closed row this registers an empty column of any type. After that, only
      // string columns can be added, and they are back-filled with blanks.
      getOrCreateColumn(name, type);
   }

   /**
    * Scans in order and returns the first exact name match, or -1 when there is none. The name
    * must not be null.
    */
   private int indexOfColumn(String name) {
      for (int i = 0; i < this.columnNames.size(); ++i) {
         if (name.equals(columnNames.get(i))) {
            return i;
         }
      }
      return -1;
   }

   @SuppressWarnings("unchecked")
   private Object columnData(int i) throws DataSourceException {
      // The same stored list comes back for every listed type. The generic casts check nothing at
      // run time; any other type throws.
      switch (columnTypes.get(i)) {
         case NUMBER:
            return (ArrayList<Double>) columnValues.get(i);
         case INT:
            return (ArrayList<Integer>) columnValues.get(i);
         case BOOLEAN:
            return (ArrayList<Boolean>) columnValues.get(i);
         case STRING:
            return (ArrayList<String>) columnValues.get(i);
         case POINT:
            return (ArrayList<Point>) columnValues.get(i);
         case LINE:
            return (ArrayList<MultiLineString>) columnValues.get(i);
         case POLYGON:
            return (ArrayList<MultiPolygon>) columnValues.get(i);
      }
      throw new DataSourceException("Unsupported column type: " + columnTypes.get(i));
   }

   @SuppressWarnings("unchecked")
   public void addNullValue(String name, DataSet.FieldType type) throws DataSourceException {
      // Appends null to the open row. A null in a geometry or key column makes finishRow drop the
      // row.
      getOrCreateColumn(name, type).add(null);
   }

   @SuppressWarnings("unchecked")
   public void addString(String name, String value) throws DataSourceException {
      getOrCreateColumn(name, DataSet.FieldType.STRING).add(value);
   }

   @SuppressWarnings("unchecked")
   public void addPoint(String name, Point value) throws DataSourceException {
      // Geometry and boolean values cannot serve as keys, so adding one under the key field's name
      // throws.
      if (name.equals(keyField)) {
         throw new DataSourceException("It is not possible to use the point value of " + name + " as an index.");
      }
      getOrCreateColumn(name, DataSet.FieldType.POINT).add(value);
   }

   @SuppressWarnings("unchecked")
   public void addLine(String name, MultiLineString value) throws DataSourceException {
      if (name.equals(keyField)) {
         throw new DataSourceException("It is not possible to use the line value of " + name + " as an index.");
      }
      getOrCreateColumn(name, DataSet.FieldType.LINE).add(value);
   }

   @SuppressWarnings("unchecked")
   public void addPolygon(String name, MultiPolygon value) throws DataSourceException {
      if (name.equals(keyField)) {
         throw new DataSourceException("It is not possible to use the polygon value of " + name + " as an index.");
      }
      getOrCreateColumn(name, DataSet.FieldType.POLYGON).add(value);
   }

   @SuppressWarnings("unchecked")
   public void addNumber(String name, Double value) throws DataSourceException {
      // Key values are stored as text in a STRING column, so 42.0 becomes "42.0". Other numbers go
      // to a NUMBER column.
      if (name.equals(keyField)) {
         getOrCreateColumn(name, DataSet.FieldType.STRING).add(Double.toString(value));
      } else {
         getOrCreateColumn(name, DataSet.FieldType.NUMBER).add(value);
      }
   }

   @SuppressWarnings("unchecked")
   public void addInt(String name, Integer value) throws DataSourceException {
      // As in addNumber, an int key such as 7 is stored as the string "7".
      if (name.equals(keyField)) {
         getOrCreateColumn(name, DataSet.FieldType.STRING).add(Integer.toString(value));
      } else {
         getOrCreateColumn(name, DataSet.FieldType.INT).add(value);
      }
   }

   @SuppressWarnings("unchecked")
   public void addBoolean(String name, Boolean value) throws DataSourceException {
      if (name.equals(keyField)) {
         throw new DataSourceException("It is not possible to use the boolean value of " + name + " as an index.");
      }
      getOrCreateColumn(name, DataSet.FieldType.BOOLEAN).add(value);
   }

   /**
    * Boxes the primitive and delegates, so key handling matches addInt.
    */
   public void addIntValue(String name, int value) throws DataSourceException {
      addInt(name, value);
   }

   public void addDoubleValue(String name, double value) throws DataSourceException {
      addNumber(name, value);
   }

   public DataSet buildDataSet(String name) throws DataSourceException {
      // This must run before the arrays are taken, because it can append a key column or change
      // keyField.
      ensureKeyField();
      if (name == null) {
         name = "";
      }
      Object[] data = new Object[columnValues.size()];
      for (int i = 0; i < data.length; i++) {
         // Each entry is the builder's own column list, passed to DataSet in the same order as
         // names and types.
         data[i] = columnData(i);
      }

      DataSet dataSet = new DataSet(
              name,
              columnNames.toArray(new String[columnNames.size()]),
              columnTypes.toArray(new DataSet.FieldType[columnTypes.size()]),
              keyField,
              data);
      return dataSet;
   }

   public DataSet buildDataSetCopy(String name) throws DataSourceException {
      ensureKeyField();
      if (name == null) {
         name = "";
      }
      Object[] data = new Object[columnValues.size()];
      for (int i = 0; i < data.length; i++) {
         data[i] = columnData(i);
      }

      DataSet dataSet = new DataSet(
              name,
              columnNames.toArray(new String[columnNames.size()]),
              columnTypes.toArray(new DataSet.FieldType[columnTypes.size()]),
              keyField,
              data);
      return dataSet;
   }

   public DataSet.FieldType getColumnType(String columnName) {
      final int i = indexOfColumn(columnName);
      if (i >= 0 && i < columnTypes.size()) {
         return columnTypes.get(i);
      } else {
         return null;
      }
   }

   private void ensureKeyField() throws DataSourceException {
      // Check if we have the particular keyField in name list, if so just return
      if (columnNames.contains(keyField)) {
         return;
      }

      // This is the generated-key case: there are no columns, or no key field was given. An empty
      // key field is named _autoIndex_; a given key field with no columns keeps its name.
      if (columnNames.isEmpty() || (keyField == null || keyField.isEmpty())) {
         if (keyField == null || keyField.isEmpty()) {
            keyField = "_autoIndex_";
         }

         // assign key field name and generate row number keys
         columnNames.add(keyField);
         columnTypes.add(DataSet.FieldType.STRING);
         // If no row was ever closed, the key count comes from the first column's length. Three
         // values with rowCount 0 give keys "0", "1", "2".
         if (rowCount == 0 && !columnValues.isEmpty() && columnValues.get(0) != null && columnValues.get(0) instanceof List) {
            rowCount = ((List) columnValues.get(0)).size();
         }
         List<String> keys = new ArrayList<String>(rowCount) ;
         for (int i = 0; i < rowCount; ++i) {
            keys.add(Integer.toString(i));
         }
         columnValues.add(keys);
      } else {

         // Look for the key field in suffixed form. If a single suffixed column exists, use it.
         boolean found = false;

         // Collect all suffixed matches
         ArrayList<String> keyFields = new ArrayList<String>();

         // Otherwise the key may exist with a prefix: keyField "id" matches a column such as
         // "left_id". Finding none throws, finding several throws and lists the candidates, and
         // exactly one match becomes the new keyField.
         for (String cn : columnNames) {
            if (cn.endsWith("_" + keyField)) {
               keyFields.add(cn);
               found = true;
            }
         }
         if (!found) {
            throw new DataSourceException("Missing key field " + this.keyField + ". Either leave field empty for auto-generated key field or enter existing key field");
         } else if (keyFields.size() > 1) {
            String candidates = StringUtil.join(keyFields.toArray(ArrayUtils.EMPTY_STRING_ARRAY), "', '");
            throw new DataSourceException("Found multiple key fields containing '" + keyField + "'. Candidates are: '" + candidates + "'");
         } else {
            keyField = keyFields.get(0);
         }
      }
   }
}
