/*
 * Collects key-value pairs whose values are already turned into text by ParamEncoder and writes
 * them out as one JSON-like string. The put methods choose how a value is encoded, putParsed picks
 * the type from the text itself, and toJson writes an array when the keys are exactly "0" to "n-1"
 * and an object otherwise.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public final class ParamMap
{
	private final HashMap<String, String> entries = new HashMap<String, String>();
	
	private final ParamEncoder encoder;

	public ParamMap(@NonNull ParamEncoder encoder)
	{
		this.encoder = encoder;
	}
	
	public final void putEncoded(@NonNull final String key, final String value)
	{
		entries.put(key, encoder.encode(value));
	}
	
	public final void putRaw(@NonNull final String key, final String value)
	{
		entries.put(key, value);
	}
	
	public final void putString(@NonNull final String key, final String value)
	{
		entries.put(key, encoder.quote(value));
	}

	public final void putBoolean(@NonNull final String key, final boolean value)
	{
		entries.put(key, encoder.encodeBoolean(value));
	}

	public final void putNumber(@NonNull final String key, final double value)
	{
		entries.put(key, encoder.encodeNumber(value));
	}
	
	/**
	 * The value must not be null. Checks run in order: true/false become booleans, single-quoted
	 * text becomes a string without its quotes, then a number; e.g. "'ab'" gives quote("ab"),
	 * "2.5" gives encodeNumber(2.5), and "abc" falls through to putEncoded.
	 */
	public final void putParsed(@NonNull final String key, final String value)
	{
		if (value.matches("true|false"))
		{
			putBoolean(key, Boolean.valueOf(value));
		} else {
			if (value.matches("^'.*'$"))
			{
				putString(key, value.substring(1, value.length() - 1));
			} else {
				try {
					putNumber(key, Double.parseDouble(value));
				} catch (NumberFormatException e) {
					putEncoded(key, value);// assume string
				}
			}
		}
	}
	
    @NonNull
    public final String toJson()
    {
        String json = null;
        
        // keys "0".."n-1" are written as an array
        if (entries.containsKey("0"))
        {
        	StringBuilder sb = new StringBuilder("[");
        	String value;
        	// Every key from 0 to size-1 must exist; e.g. keys 0 and 1 give "[a,b]", but with keys
        	// 0 and 2 key 1 is missing, so sb becomes null and the object form is used.
        	for (int i = 0; i < (entries.size()); i++)
        	{
        		value = entries.get(String.valueOf(i));
        		if (value == null)
        		{
        			sb = null;
        			break;
        		}
        		sb.append(value).append(",");
        	}

        	if (sb != null)
        	{
        		this.trimTrailingComma(sb);
        		json = sb.append("]").toString();
        	}
        }

        if (json == null)
        {
        	StringBuilder sb = new StringBuilder("{");
        	for (Map.Entry<String, String> kvp : entries.entrySet())
        	{
        		// Keys are written as given, in HashMap iteration order.
        		sb.append(kvp.getKey()).append(":").append(kvp.getValue()).append(",");
        	}
        	this.trimTrailingComma(sb);
        	sb.append("}");
        	
        	json = sb.toString();
        }
        
        return json;
    }
    
    private final StringBuilder trimTrailingComma(final StringBuilder sb)
    {
    	// On an empty map the last char is '{', so nothing is removed and the result is "{}".
    	final int lastPosition = sb.length()-1;
    	if (',' == sb.charAt(lastPosition))
    	{
    		sb.deleteCharAt(lastPosition);
    	}
    	return sb;
    }
}
