package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * only contains the replacements strings map. And a public way to sub
 * them into a given string
 */
public final class StringReplacer {
	
    public Map<String, String> replacements = new HashMap<String, String>();

    StringReplacer() {
    }
	
	/**
	 * 
	 * @param source
	 * a given string in which replacements it will attempt to make
	 * @return
	 * a string which has the replacements made
	 */
	final String applyReplacements(String source) {
		// Replacements run in the map's iteration order, which is unspecified, so keys overlapping
		// other keys or values can give different results.
		for (String key : replacements.keySet()) {
			String val = replacements.get(key);
			source = ServerUtil.replaceAll(source, key, val);
		}
		return source;
	}
}
