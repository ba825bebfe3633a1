/*
 * Holds the previous stage, a list of tile processors and a map of named values, plus an
 * English-locale number parser.
 */
package prirotor.server.impl;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Scope{
	public Stage previous;
	public	ArrayList<TileProcessor> items = new ArrayList<TileProcessor>();
	public  Map<String, Object> values = new HashMap<String, Object>();
	
	/**
	 * Stores the stage both in the field and under "_prev_" in the map, so key lookups see it too.
	 */
	public final void setPrevious(Stage s) {
		values.put("_prev_", s);
		previous = s;
	}
	
	/**
	 * Reads "1,234.5" as 1234.5 after trimming; any failure, null included, becomes a
	 * RuntimeException without the cause.
	 */
	public static double parseDouble(String doubleString) {
		NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
		try {
			return nf.parse(doubleString.trim()).doubleValue();
		} catch (Exception e) {
			throw new RuntimeException("Unable to parse double");
		}
	}
}
