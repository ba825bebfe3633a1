package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.io.PrintStream;

import org.apache.commons.lang.StringUtils;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

/**
 * writes data sets to text streams
 */
public final class TextExporter
{
	/**
	 * Order matters: the backslash is escaped first so later escapes are not doubled, and "\r\n"
	 * precedes "\n" and "\r" so a CRLF becomes a single "\r".
	 */
	private static final String[] escapeFrom = { "\\", "\t", "\r\n", "\n", "\r" };
	/**
	 * Tab maps to "\f" and every line-break form maps to "\r", so a value never contains the tab
	 * or newline used as separators.
	 */
	private static final String[] escapeTo   = { "\\\\", "\\f", "\\r", "\\r", "\\r" };
	
	/**
	 * writes out data set headers to print stream
	 * @param dataSet the data set definition
	 * @param os printstream to write to
	 */
	public static void writeDataSet(DataSet dataSet, PrintStream os)
	{
		// Nothing at all is written for a data set without columns.
		if(dataSet.columnNames.length == 0) 
			return;
		
		writeHeader(dataSet.columnNames, dataSet.columnTypes, os);
		os.flush();
	}
	
	public static void writeDataSetWithVersion(DataSet dataSet, PrintStream os, String version)
	{
		writeRows(dataSet.columnNames , dataSet.columnTypes, dataSet.data, dataSet.getRowCount(), os, version);
	}
	
	/**
	 * writes out the header and the rows to the stream
	 * @param columnNames the column names
	 * @param columnTypes the column types
	 * @param data the data to write out
	 * @param rowCount number of rows in the data set
	 * @param os printStream to write data to
	 * @param versionStr the data format version
	 */
	public static void writeRows(String[] columnNames, DataSet.FieldType[] columnTypes, Object[] data, int rowCount, PrintStream os, String versionStr)
	{
		// An empty column list writes nothing, not even a newline.
		if(columnNames.length == 0) 
			return;
		
		writeHeader(columnNames, columnTypes, os);
		// Rows are separated by newlines, with no newline after the last row.
		os.append('\n');
		
		for(int row = 0;  row < rowCount; ++ row)
		{
			if(row > 0)
				os.append('\n');
			
			// Iterates data.length columns, so data must hold one Object[] per column, each with
			// at least rowCount entries.
			for (int col = 0; col < data.length; ++ col)
			{
				final Object[] colData = (Object[])data[col];
				
				if(col > 0)
					os.append('\t');
				
				String strVal = "";
				final Object val = colData[row];
				
				if(val == null)
				{
					// Older format versions fill nulls with type defaults; any other version,
					// including a null versionStr, writes a single NUL character.
					if("1.0".equals(versionStr) || "1.1".equals(versionStr) || "1.2".equals(versionStr))
					{
						// format versions 1.0 to 1.2 replace nulls with default values 
						switch(columnTypes[col])
						{
							case NUMBER:
								strVal = "0";
								break;
							case INT:
								strVal = "0";
								break;
							case BOOLEAN:
								strVal = "false";
								break;
							// default for strings and 'rich' objects become an empty string
							default:
								strVal = "";
								break;
						}
					}
					else
					{
						strVal = "\0";
					}
				}
				else
				{
					switch(columnTypes[col])
					{
						case NUMBER:
							strVal = ((Double)val).toString();
							break;
						case INT:
							strVal = ((Integer)val).toString();
							break;
						case BOOLEAN:
							strVal = ((Boolean)val).booleanValue() ? "true" : "false";
							break;
						case STRING:
							String str = (String)val;
							// Unreachable because val was checked for null above.
							if(str == null)
							{
								str = "";
							}
							else
								str = StringUtils.replaceEach(str, 
										escapeFrom,
										escapeTo);
							strVal = str;
							break;
						case POINT:
							Point point = (Point)val;
							strVal = new GeometryJson(point).toJSONString();
							break;
						case LINE:
							MultiLineString ml = (MultiLineString)val;
							strVal = new GeometryJson(ml).toJSONString();
							break;
						case POLYGON:
							MultiPolygon mp = (MultiPolygon)val;
							strVal = new GeometryJson(mp).toJSONString();
							break;
						// Unhandled types write an empty string.
						default:
							break;
					}					
				}
				
				os.append(strVal);				
			}
		}
		os.flush();
	}
	
	
	private static void writeHeader(String[] columnNames, DataSet.FieldType[] columnTypes, PrintStream os)
	{
		for(int i = 0; i < columnNames.length; ++i)
		{
			if(i > 0 )
				os.append('\t');
			os.append(columnNames[i]);
			os.append(':');
			final String typeStr = columnTypes[i].name();
			os.append(typeStr);
		}
	}

	/**
	 * writes a line break to the stream.
	 */
	public static void writeNewline(PrintStream os)
	{
		os.append('\n');
	}

	/**
	 * Writes the length before the text, e.g. "abc" gives "\n3\nabc"; an empty string gives "\n0"
	 * with no text line.
	 */
	public static void writeStringValue(String str, PrintStream os)
	{
		os.append('\n');
		// write string length
		os.print(str.length());
		// The length is in UTF-16 chars, not bytes.
		if(!str.isEmpty())
		{
			os.append('\n');
			os.print(str);
		}
	}
	
	/**
	 * writes an error message
	 * @param os stream to write to
	 * @param errorStr the error text
	 */
	public static void writeError(PrintStream os, String errorStr)
	{
		os.append('\n');
		os.append("ERROR");
		os.append('\n');
		os.append(errorStr);
		os.append('\n');
		os.flush();
	}
}
