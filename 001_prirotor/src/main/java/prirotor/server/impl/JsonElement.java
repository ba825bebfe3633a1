/*
 * Base of the JSON tree: toString returns toJson, so join, which uses each element's toString,
 * renders nested elements recursively.
 */
package prirotor.server.impl;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public abstract class JsonElement {
  protected abstract String toJson();
  
  @Override
  public final String toString() {
    return toJson();
  }

  protected static String join(final Vector<?> jsonElements, final char open, final char close) {
    final String joinStr = open + StringUtils.join(jsonElements, ",") + close;
    return joinStr;
  }
}
