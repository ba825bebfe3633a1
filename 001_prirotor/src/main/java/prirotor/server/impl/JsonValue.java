/*
 * Writes a value's toString escaped but unquoted, which suits numbers and booleans; null becomes
 * the literal null.
 */
package prirotor.server.impl;

import org.apache.commons.lang3.StringEscapeUtils;

public final class JsonValue extends JsonElement {
  public JsonValue(final Object value) {
    this.value = value;
  }

  @Override
  protected final String toJson() {
    return value == null ? "null" : StringEscapeUtils.escapeJson(value.toString());
  }
  
  private Object value;
}
