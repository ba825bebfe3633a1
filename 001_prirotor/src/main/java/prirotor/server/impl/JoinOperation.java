package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class JoinOperation
    extends Operation
{
    private String unusedName;
    private DataSet leftSet;
    private DataSet rightSet;
    /**
     * Position of the join key among the left columns; it falls back to 0 when the lookup throws.
     */
    private int keyIndex = 0;

    private List<String> leftColumns;
    /**
     * The right dataset's columns minus its index column when the left dataset also has that
     * column; these are the columns appended to the output.
     */
    private List<String> rightOnlyColumns;
    private List<String> outputColumns;
    private List<String> unjoinedKeys;
    /**
     * Left row numbers whose key found no right row, later removed from every column by
     * compactSkipped.
     */
    private List<Integer> unjoinedRows;

    private FieldType[] columnTypes;
    private Object[] columnValues;

    public JoinOperation(DataSet leftData, DataSet rightData, String key)
    {
        leftSet = leftData;
        rightSet = rightData;

        try
        {
            keyIndex = leftData.getColumnIndex(key);
        }
        catch (DataSourceException e)
        {
            keyIndex = 0;
        }

        leftColumns = new ArrayList<>();
        rightOnlyColumns = new ArrayList<>();
        outputColumns = new ArrayList<>();
        unjoinedKeys = new ArrayList<>();
        unjoinedRows = new ArrayList<>();

        // Prepare column names.
        leftColumns.addAll(Arrays.asList(leftSet.columnNames));
        outputColumns.addAll(Arrays.asList(leftSet.columnNames));
        rightOnlyColumns.addAll(Arrays.asList(rightSet.columnNames));
        // index records where the shared index column sits in rightOnlyColumns. Its removal waits
        // until after the loop, because removing from the list inside the for-each would throw
        // ConcurrentModificationException.
        int index = -1;
        // Example with datasets a and b, left columns [id, name] and right columns [id, name, pop]
        // indexed on id: id is merged, name becomes a.name in place with b.name appended, and pop
        // is appended. The result is [id, a.name, b.name, pop] with rightOnlyColumns [name, pop].
        for (String name : rightOnlyColumns)
        {
            int leftIndex = leftColumns.indexOf(name);
            if (leftIndex >= 0)
            {
                // Duplicate column.
                if (name.equals(rightSet.getIndexColumnName()))
                {
                    // This column is an index key, so just merge them.
                    index = rightOnlyColumns.indexOf(name);
                }
                else
                {
                    // This column exists in both but is not an index key, so
                    // keep both, each prefixed with its dataset name.
                    outputColumns.remove(leftIndex);
                    // Replacing the name at leftIndex keeps each left column at its position,
                    // which execute and the key-column lookup rely on.
                    outputColumns.add(leftIndex, leftSet.datasetName + "." + name);
                    outputColumns.add(rightSet.datasetName + "." + name);
                }
            }
            else
            {
                // Column found in right but not left.
                outputColumns.add(name);
            }
        }

        // If the right index column has no twin on the left, index stays -1 and all right columns
        // are appended.
        if (index >= 0)
        {
            rightOnlyColumns.remove(index);
        }
    }

    @Override
    public final OperationResult execute()
        throws StatusException
    {
        int columnCount = leftColumns.size() + rightOnlyColumns.size();
        columnTypes = new FieldType[columnCount];
        columnValues = new Object[columnCount];
        int current = 0;
        int length = 0;

        for (String name : leftColumns)
        {
            FieldType type = leftSet.getColumnType(name);
            columnTypes[current] = type;
            // Booleans and numbers use typed getters, and every other type comes through
            // getObjectColumn.
            if (type == FieldType.BOOLEAN)
            {
                columnValues[current] = leftSet.getBooleanColumn(name);
            }
            else if (type == FieldType.NUMBER)
            {
                columnValues[current] = leftSet.getNumberColumn(name);
            }
            else
            {
                columnValues[current] = leftSet.getObjectColumn(name);
            }
            ++current;
        }

        // Right columns are allocated and filled only when keyIndex isn't -1. They get one slot
        // per left row, and a slot stays null where no right row matches.
        if (keyIndex != -1)
        {
            length = leftSet.getRowCount();
            for (String name : rightOnlyColumns)
            {
                FieldType type = rightSet.getColumnType(name);
                columnTypes[current] = type;

                // Allocate output columns typed after the right dataset.
                switch (type)
                {
                    case STRING:
                        columnValues[current] = new String[length];
                        break;
                    case INT:
                        columnValues[current] = new Integer[length];
                        break;
                    case BOOLEAN:
                        columnValues[current] = new Boolean[length];
                        break;
                    case NUMBER:
                        columnValues[current] = new Double[length];
                        break;
                    case POINT:
                        columnValues[current] = new org.locationtech.jts.geom.Point[length];
                        break;
                    case LINE:
                        columnValues[current] = new org.locationtech.jts.geom.MultiLineString[length];
                        break;
                    case POLYGON:
                        columnValues[current] = new org.locationtech.jts.geom.MultiPolygon[length];
                        break;
                    default:
                        // A right column whose type has no array form aborts the join.
                        throw new OperationFailedException("The column " + name
                                + " is of an unknown type " + type);
                }
                ++current;
            }

            joinMatchingRows();
        }

        // Runs in every case and returns at once when every row matched.
        compactSkipped();

        String[] finalColumnNames = outputColumns.toArray(new String[outputColumns.size()]);
        if (finalColumnNames.length == 0)
        {
            unusedName = null;
        }
        DataSet mainSet;
        // The left key stays the key; left columns keep their places (a renamed one too).
        mainSet = new DataSet(leftSet.datasetName, finalColumnNames, columnTypes,
                finalColumnNames[leftColumns.indexOf(leftSet.getIndexColumnName())], columnValues);
        OperationResult result = new OperationResult(mainSet);
        // The output shares the left dataset's metadata object, not a copy.
        mainSet.metadata = leftSet.metadata;

        // Keys that found no match are returned as an extra single-column string dataset
        // "RowsNotJoined", added only when there is at least one.
        if (unjoinedKeys.size() > 0)
        {
            DataSet unjoinedSet = new DataSet("RowsNotJoined", new String[] { null },
                    new FieldType[] { FieldType.STRING }, null, unjoinedKeys);
            result.addDataSet(unjoinedSet);
        }

        return result;
    }

    private void joinMatchingRows() throws DataSourceException
    {
        // Keys are read as strings from the left column at keyIndex and looked up in the right
        // dataset's index, where -1 means no match. Rows are visited in order, so unjoinedRows
        // fills in ascending order.
        String[] keys = leftSet.getStringColumn(keyIndex);
        for (int current = 0; current < keys.length; ++current)
        {
            String key = keys[current];
            int right = rightSet.getIndexOf(key);
            int left = current;
            
            // Copy the right values into matching rows; rows without a match
            // are remembered so they can be removed afterwards.
            if (right == -1 || left == -1)
            {
                unjoinedKeys.add(key);
                unjoinedRows.add(left);
            }
            else
            {
                copyRightValues(right, left);
            }
        }
    }

    private void copyRightValues(int right, int left) throws DataSourceException
    {
        for (int current = 0; current < rightOnlyColumns.size(); ++current)
        {
            String name = rightOnlyColumns.get(current);
            FieldType type = rightSet.getColumnType(name);
            // Right column i sits at leftColumns.size() + i, the position execute allocated it at.
            int column = leftColumns.size() + current;
            if (type == FieldType.BOOLEAN)
            {
                //BOOLEAN
                Boolean[] target = ((Boolean[]) columnValues[column]);
                Boolean[] source = rightSet.getBooleanColumn(name);
                target[left] = source[right];
            }
            else if (type == FieldType.NUMBER)
            {
                //NUMBER
                Double[] target = ((Double[]) columnValues[column]);
                Double[] source = rightSet.getNumberColumn(name);
                target[left] = source[right];
            }
            else
            {
                // Other types are stored through Object[] by array covariance, so each value must
                // fit the runtime array type allocated in execute, such as a String into String[].
                // Otherwise ArrayStoreException is thrown.
                Object[] target = ((Object[]) columnValues[column]);
                Object[] source = rightSet.getObjectColumn(name);
                target[left] = source[right];
            }
        }
    }

    private void compactSkipped() throws OperationFailedException
    {
        if (unjoinedRows.size() == 0)
        {
            return;
        }

        // The walk below compares each row only with the next skipped row, so unjoinedRows must be
        // ascending.
        Collections.sort(unjoinedRows);
        int skippedCount = 0;

        // Every column is compacted, left ones included, so all columns end with the same row
        // count.
        for (int column = 0; column < columnValues.length; ++column)
        {
            FieldType type = columnTypes[column];
            switch (type)
            {
                case STRING:
                    columnValues[column] = removeSkipped((String[]) columnValues[column]);
                    break;
                case INT:
                    columnValues[column] = removeSkipped((Integer[]) columnValues[column]);
                    break;
                case BOOLEAN:
                    Boolean[] compactBool = (Boolean[]) columnValues[column];
                    skippedCount = 0;
                    // Example with rows 0 to 4 and unjoinedRows [1, 3]: row 0 stays, row 2 moves
                    // to 1, and row 4 moves to 2. The array is then cut to length 3. This is the
                    // same walk as removeSkipped, written out for Boolean.
                    int nextSkipIndex = getSkippedRow(0);
                    for (int current = 0; current < compactBool.length; ++current)
                    {
                        if (current == nextSkipIndex)
                        {
                            ++skippedCount;
                            nextSkipIndex = getSkippedRow(skippedCount);
                        }
                        else
                        {
                            compactBool[current - skippedCount] = compactBool[current];
                        }
                    }
                    compactBool = Arrays.copyOf(compactBool, compactBool.length - skippedCount);
                    columnValues[column] = compactBool;
                    break;
                case NUMBER:
                    Double[] compact = (Double[]) columnValues[column];
                    skippedCount = 0;
                    // Same walk as the boolean case, for Double columns.
                    int nextSkipIndex2 = getSkippedRow(0);
                    for (int current = 0; current < compact.length; ++current)
                    {
                        if (current == nextSkipIndex2)
                        {
                            ++skippedCount;
                            nextSkipIndex2 = getSkippedRow(skippedCount);
                        }
                        else
                        {
                            compact[current - skippedCount] = compact[current];
                        }
                    }
                    compact = Arrays.copyOf(compact, compact.length - skippedCount);
                    columnValues[column] = compact;
                    break;
                case POINT:
                    columnValues[column] = removeSkipped((org.locationtech.jts.geom.Point[]) columnValues[column]);
                    break;
                case LINE:
                    columnValues[column] = removeSkipped((org.locationtech.jts.geom.MultiLineString[]) columnValues[column]);
                    break;
                case POLYGON:
                    columnValues[column] = removeSkipped((org.locationtech.jts.geom.MultiPolygon []) columnValues[column]);
                    break;
                default:
                    throw new OperationFailedException("The column " + outputColumns.get(column)
                            + " is of an unknown type " + type);
            }
        }
    }

    private <T> T[] removeSkipped(T[] array)
    {
        // Kept entries are shifted left inside the given array itself, and then a shortened copy
        // is returned with Arrays.copyOf.
        T[] compact = array;
        int skippedCount = 0;
        int nextSkipIndex = getSkippedRow(0);

        for (int current = 0; current < compact.length; ++current)
        {
            if (current == nextSkipIndex)
            {
                ++skippedCount;
                nextSkipIndex = getSkippedRow(skippedCount);
            }
            else
            {
                compact[current - skippedCount] = compact[current];
            }
        }
        compact = Arrays.copyOf(compact, compact.length - skippedCount);

        return compact;
    }

    /**
     * Returns the unjoined row at position skippedCount, or -1 once all have been consumed. No row
     * index is -1, so every remaining row is kept.
     */
    private int getSkippedRow(int skippedCount)
    {
        int skippedRow;
        if (skippedCount < unjoinedRows.size())
        {
            skippedRow = unjoinedRows.get(skippedCount);
        }
        else
        {
            skippedRow = -1;
        }
        return skippedRow;
    }

    @Override
    public final OperationResult executeEmpty() throws OperationFailedException
    {
        // Returns null rather than an empty result.
        return null;
    }

}
