/*
 * JSON string value: the text is escaped with StringEscapeUtils.escapeJson and wrapped in double
 * quotes.
 */
package prirotor.server.impl;

import org.apache.commons.lang3.StringEscapeUtils;

public final class JsonString extends JsonElement {
	public static JsonString of(final String text) {
  	return new JsonString(text);
  }
	
  JsonString(final String text) {
    this.text = text;
  }
  
  @Override
  protected final String toJson() {
    return "\"" + StringEscapeUtils.escapeJson(text) + "\"";
  }
  
  private final String text;
}
