/*
 * Exposes a flat Map of values as a ConfigNode: plain values are returned as strings or parsed
 * into numbers and booleans, while values that are QueryRunner instances produce sub-nodes or
 * value arrays on demand. Every lookup goes through normalizeKey, so in case-insensitive mode
 * names are upper-cased before use and the map must already hold upper-case keys.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.collections.iterators.IteratorEnumeration;

import prirotor.misc.ConfigNode;

public final class MapConfigNode implements ConfigNode {

  private final Map<String, Object> values;
  private final String nodeName;
  private final boolean caseInsensitive;
  
  public MapConfigNode(final Map<String, Object> values, final String nodeName,
      final boolean caseInsensitive) {
    this.values = values;
    this.nodeName = nodeName;
    this.caseInsensitive = caseInsensitive;
  }

  @Override
  public final String getContents() {
    // Any failure, including a missing "contents" value, yields an empty string instead of an
    // exception.
    try {
      return getValue("contents");
    } catch (Exception ex) {
      return "";
    }
  }

  @Override
  public final ConfigNode getSubNode(String name) throws ConfigException {
    // A value that is not a QueryRunner throws ClassCastException here, outside the try; a missing
    // name leaves qr null, and the resulting exception inside the try is rethrown as
    // ConfigException.
    final QueryRunner qr = (QueryRunner) values.get(normalizeKey(name));
    try {
      return qr.queryNode(this, nodeName);
    } catch (Exception ex) {
      throw new ConfigException(ex.getMessage());
    }
  }
  
  /**
   * With caseInsensitive set, "alias" and "Alias" both look up "ALIAS"; upper-casing uses the
   * default locale.
   */
  private String normalizeKey(String key) {
    if (caseInsensitive) {
      return key.toUpperCase();
    } else {
      return key;
    }
  }

  @Override
  public final ConfigNode[] getSubNodes(String name) throws ConfigException {
    final QueryRunner qr = (QueryRunner) values.get(normalizeKey(name));
    try {
      return qr.queryNodes(this, nodeName);
    } catch (Exception ex) {
      throw new ConfigException(ex.getMessage());
    }
  }

  @Override
  public final ConfigNode[] getSubNodes() throws ConfigException {
    // Names come back in their stored form, and normalizing them again is harmless since
    // upper-casing twice changes nothing; only QueryRunner values add nodes, and one failing query
    // aborts the whole call.
    final Enumeration names = getNames();
    ArrayList nodes = new ArrayList();
    while (names.hasMoreElements()) {
      final String name = (String) names.nextElement();
      final Object obj = values.get(normalizeKey(name));
      if (obj instanceof QueryRunner) {
        final QueryRunner qr = (QueryRunner) obj;
        try {
          nodes.addAll(Arrays.asList(qr.queryNodes(this, nodeName)));
        } catch (Exception ex) {
          throw new ConfigException(ex.getMessage());
        }
      }
    }
    return (ConfigNode[]) nodes.toArray(new ConfigNode[nodes.size()]);
  }
  
  @Override
  public final String getValue(String name) throws ConfigException {
    final Object obj = values.get(normalizeKey(name));
    if (obj == null) {
      throw new ConfigException("No value named " + name + " in config.");
    } else {
      return obj.toString();
    }
  }

  @Override
  public final String getValue(String name, String defaultValue) {
    final Object obj = values.get(normalizeKey(name));
    if (obj == null) {
      return defaultValue;
    } else {
      return obj.toString();
    }
  }

  @Override
  public final String[] getValue(String name, String[] defaultValue) {
    final Object obj = values.get(normalizeKey(name));
    if (obj == null) {
      return defaultValue;
    } else if (obj instanceof QueryRunner) {
      final QueryRunner qr = (QueryRunner) obj;
      try {
        final String[] result;
        // The query receives the name as given, not its normalized form.
        final Object[] array = qr.queryValues(this, name);
        result = new String[array.length];
        for (int i = 0; i < array.length; i++) {
          result[i] = array[i].toString();
        }
        return result;
      } catch (Exception ex) {
        return defaultValue;
      }
    } else {
      // Plain values are split on commas and semicolons without trimming, so "a, b;c" gives "a", "
      // b" and "c".
      return obj.toString().split("[,;]");
    }
  }

  @Override
  public final float getValue(String name, float defaultValue) {
    final Object obj = values.get(normalizeKey(name));
    if (obj == null) {
      return defaultValue;
    } else {
      if (obj instanceof String) {
        // A stored String that does not parse throws NumberFormatException rather than returning
        // the default; a non-String value must be a Float or the cast fails, and the double and
        // int getters below follow the same rule.
        return Float.parseFloat((String) obj);
      } else {
        return ((Float) obj).floatValue();
      }
    }
  }

  @Override
  public final double getValue(String name, double defaultValue) {
    final Object obj = values.get(normalizeKey(name));
    if (obj == null) {
      return defaultValue;
    } else {
      if (obj instanceof String) {
        return Double.parseDouble((String) obj);
      } else {
        return ((Double) obj).doubleValue();
      }
    }
  }

  @Override
  public final int getValue(String name, int defaultValue) {
    final Object obj = values.get(normalizeKey(name));
    if (obj == null) {
      return defaultValue;
    } else {
      if (obj instanceof String) {
        return Integer.parseInt((String) obj);
      } else {
        return ((Integer) obj).intValue();
      }
    }
  }

  @Override
  public final boolean getValue(String name, boolean defaultValue) {
    final Object obj = values.get(normalizeKey(name));
    if (obj == null) {
      return defaultValue;
    } else {
      if (obj instanceof String) {
        // Only "true", in any letter case, gives true; any other string gives false.
        return Boolean.parseBoolean((String) obj);
      } else {
        return ((Boolean) obj).booleanValue();
      }
    }
  }

  @Override
  public final Enumeration<String> getNames() {
    return new IteratorEnumeration(values.keySet().iterator());
  }

  @Override
  public final boolean hasValue(String name) {
    if (values.get(normalizeKey(name)) != null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final String getAbsolutePathValue(final String name) throws ConfigException {
    // A missing name throws from getValue, and absolutePath returns its argument unchanged, so the
    // result is the stored string.
    String value = getValue(name);
    if (value == null)
      return null;
    return absolutePath(value);
  }

  @Override
  public final String absolutePath(final String path) {
    return path;
  }
  
  @Override
  public final String getName() {
    return this.nodeName;
  }

}
