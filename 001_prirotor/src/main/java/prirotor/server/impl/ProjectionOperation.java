/*
 * Projects a data set onto the columns a ColumnFilter selects, keeping source order and column
 * types, and passes the whole data set through when there is no filter or the filter ignores
 * unlisted columns.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class ProjectionOperation extends Operation
{
	private DataSet source;
	private ColumnFilter filter;

	public ProjectionOperation(final DataSet source, final ColumnFilter filter)
	{
		this.source = source;
		this.filter = filter;
	}

	@Override
	public final OperationResult execute() throws StatusException
	{
		if (filter == null || filter.ignoreUnlisted) {
			return new OperationResult(source);
		}

		List<String> columnList = new LinkedList<String>();
		// A column is kept when the filter maps its name to a non-null value; names that appear
		// only in the filter are ignored.
		for (String columnName : source.columnNames) {
			if (filter.columns.get(columnName) != null) columnList.add(columnName);
		}

		// No columns selected?
		if (columnList.size() == 0) return new OperationResult();

		// Pull out column names
		String[] columnNames = new String[columnList.size()];
		FieldType[] columnTypes = new FieldType[columnList.size()];
		Object[] data = new Object[columnList.size()];

		for (int i = 0; i < columnList.size(); ++i)
		{
			String column = columnList.get(i);
			columnNames[i] = column;
			columnTypes[i] = source.getColumnType(column);

			// INT, NUMBER and BOOLEAN columns go through their typed getters; every other type is
			// read as an object column.
			if (columnTypes[i] == FieldType.INT) {
				data[i] = source.getIntColumn(column);
			}
			else if (columnTypes[i] == FieldType.NUMBER) {
				data[i] = source.getNumberColumn(column);
			}
			else if (columnTypes[i] == FieldType.BOOLEAN) {
				data[i] = source.getBooleanColumn(column);
			}
			else {
				data[i] = source.getObjectColumn(column);
			}
		}

		// Keeps the source index column if it was selected; otherwise the first selected column
		// becomes the index.
		String indexColumName = Arrays.asList(columnNames).contains(source.getIndexColumnName()) ?
		                        source.getIndexColumnName() : columnNames[0];

		return new OperationResult(new DataSet(source.datasetName, columnNames, columnTypes,
		                                       indexColumName, data));
	}

	@Override 
	public final OperationResult executeEmpty() throws StatusException {
		// Unlike the empty selection above, which returns an OperationResult built with no
		// arguments, this returns null.
		return null;
	}
}
