package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Passes datasets to the next stage after renaming columns to their aliases and checking that the
 * selected columns exist.
 */
public final class DataSetsOperation extends Operation {
	
	private Collection<DataSet> dataSets;
	private ColumnFilter columnSelector;
	private List<String> availableColumns = new LinkedList<String>();
	
	/**
	 * Creates new dataset operation from list of datasets
	 * @param dataSets
	 */
	public DataSetsOperation(Collection<DataSet> dataSets, ColumnFilter cs) {
		this.dataSets = dataSets;
		this.columnSelector = cs;
	}
	
	/**
	 * Creates new dataset operation from only one dataset
	 * @param d The dataset
	 */
	public DataSetsOperation(DataSet d, ColumnFilter cs) {
		this.dataSets = new ArrayList<DataSet>();
		this.dataSets.add(d);
		this.columnSelector = cs;
	}
	
	/**
	 * Execute operation: just return DataSets
	 * @return Operation results
	 */
	@Override
	public final OperationResult execute() throws StatusException {
		for(DataSet dataSet : this.dataSets) {
			
			// Rename columns
			String[] originalColumnNames = dataSet.columnNames;
						
			// Resolve column aliases
			String[] checkUnique = new String[originalColumnNames.length];
			// A column with an alias takes the alias; any other column keeps its name.
			for (int i = 0; i < originalColumnNames.length; i++) {
				boolean found = false;
				final String currCol = originalColumnNames[i];
				if (columnSelector.getColumnAlias(currCol) != null) {
					checkUnique[i] = columnSelector.getColumnAlias(currCol);
					found = true;
				}
				if (!found)
					checkUnique[i] = currCol;
			}
			
			// Check that elements in checkUnique are unique
			for (int i = 0; i < checkUnique.length; i++) {
				for (int j = i + 1; j < checkUnique.length; j++) {
					// When two resulting names clash, both go back to their original names, so for
					// example columns a and b both aliased to x stay a and b.
					if (checkUnique[i].equals(checkUnique[j])) {
						checkUnique[i] = originalColumnNames[i];
						checkUnique[j] = originalColumnNames[j];
					}
				}
			}
			
			// Put back the names of the columns:
			availableColumns.addAll(Arrays.asList(originalColumnNames));
			// Writes the new names into the dataset's own array, so the renaming changes the
			// dataset in place.
			System.arraycopy(checkUnique, 0, originalColumnNames, 0, originalColumnNames.length);
		}
		for (String col : columnSelector.getColumnNames()) {
			if (!availableColumns.contains(col))
				throw new InvalidParameterException("The column " + col
						+ " is not available in the requested result.");
		}
		
		return(new OperationResult(new ArrayList<DataSet>(this.dataSets)));
	}

	/**
	 * Execute empty operation: not implemented
	 * @return Operation results
	 */
	@Override
	public final OperationResult executeEmpty() throws OperationFailedException {
		// Returns null rather than an empty result; callers must allow for this.
		return(null);
	}
}
