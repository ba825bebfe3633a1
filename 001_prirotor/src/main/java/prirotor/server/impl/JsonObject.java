/*
 * JSON object whose property values are converted with ServerUtil.toJsonValue and kept in a
 * TreeMap. Output therefore lists keys in sorted order rather than insertion order, and putting a
 * name again replaces its value.
 */
package prirotor.server.impl;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class JsonObject extends JsonElement {
  public static JsonObject create() {
    return new JsonObject();
  }

  public static JsonObject of(final String name, Object value) {
    return new JsonObject().put(name, value);
  }
  
  public static JsonElement fromMap(final Map<?, ?> map) {
    final JsonObject j = new JsonObject();
    // Keys go through put, so a map key whose toString fails the name check throws.
    for(Object o: map.keySet())
      j.put(o.toString(), ServerUtil.toJsonValue(map.get(o)));
    return j;
  }
  
  public static JsonObject ofTwo(
      final String name1, Object value1, 
      final String name2, Object value2) {  
    return of(name1, value1).put(name2, value2);
  }
  
  public final JsonObject put(final String name, final Object value) {
    if (name == null) {
      throw new IllegalArgumentException("property names cannot be null");
    }
    
    // Underscores are turned into letters before the letter check, so "max_speed" passes while
    // "speed2" or "a-b" throw. Quotes and backslashes are rejected as well, which is why toJson
    // writes keys without escaping.
    final boolean containsInvalidChar = !StringUtils.isAlpha(name.replace("_", "a")); 
    final boolean isEmpty = StringUtils.isEmpty(name);
    
    if (containsInvalidChar || isEmpty) {
      throw new IllegalArgumentException(
          "property names may only contain characters a-z, A-Z or _");
    }

    properties.put(name, ServerUtil.toJsonValue(value));
    return this;
  }

  @Override
  protected final String toJson() {
    final Vector<String> jsonProps = new Vector<>();

    for (Map.Entry<String, JsonElement> property : properties.entrySet()) {
      final String key = property.getKey();
      final JsonElement valueElement = property.getValue();
      final String prettyKey = '\"' + key + '\"';
      String propJson = prettyKey + ':' + valueElement.toJson();
      jsonProps.add(propJson);
    }

    return join(jsonProps, '{', '}');
  }

  private final Map<String, JsonElement> properties = new TreeMap<>();
}
