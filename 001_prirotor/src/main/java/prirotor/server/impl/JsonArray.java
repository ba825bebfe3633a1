/*
 * JSON array that converts each added value with ServerUtil.toJsonValue and prints the elements in
 * insertion order, comma-separated inside brackets; an empty array prints as [].
 */
package prirotor.server.impl;

import java.util.Collection;
import java.util.Vector;

public class JsonArray extends JsonElement {
	public static JsonArray create() {
    return new JsonArray();
  }
	
	public static JsonArray fromCollection(final Collection<?> items) {
		final JsonArray j = new JsonArray();
		for(Object o: items) j.add(ServerUtil.toJsonValue(o));
		return j;
	}
	
	public final JsonArray add(final Object value) {
    items.add(ServerUtil.toJsonValue(value));
    return this;
  }

  @Override
  protected final String toJson() {
    return join(items, '[', ']');
  }

  private final Vector<JsonElement> items = new Vector<>();
}
