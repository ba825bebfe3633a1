/*
 * Holds an ordered map from column name to alias entry and answers two queries from it: the alias
 * for a name, and a copy of all names in insertion order.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * transparent object that contains the column names and aliases.
 */
public final class ColumnFilter
{
	/** logger */
	@SuppressWarnings("unused")
	public static final Logger log = Logger.getLogger("com.mivalor.geoanalytics.datasource.ColumnFilter");
	
	/** column name -> column */
	public Map<String, ColumnAlias> columns = new LinkedHashMap<>();
	public String name = null;
	public boolean ignoreUnlisted = false;
	
	public ColumnFilter()
	{
	}
	
	public ColumnFilter(boolean ignoreUnlisted)
	{
		// This constructor sets ignoreUnlisted from the argument.
		this.ignoreUnlisted = ignoreUnlisted;
	}
	
	public String getColumnAlias(String columnName)
	{
		final ColumnAlias ca = columns.get(columnName);
		// A name missing from the map gives null.
		if(ca == null)
			return null;
		return ca.columnAlias;
	}
	
	public List<String> getColumnNames()
	{
		// A new list is built on each call, so changes to it leave the columns map untouched; its
		// order follows insertion because columns is a LinkedHashMap.
		final ArrayList<String> result = new ArrayList<>();
		
		for(String c : columns.keySet())
			result.add(c);
		
		return result;
	}
}
