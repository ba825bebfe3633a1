package prirotor.server.impl;

import java.util.HashMap;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.misc.ConfigNode;

/**
 * A value a routing scheme reads from each road object, as configured by an element such as
 * <code>&lt;speed attribute="SPEED" default="50"/&gt;</code>: the attribute of the road class it
 * comes from, its value when the attribute is missing or cannot be read, and optionally
 * <code>&lt;map from="F" to="1"/&gt;</code> sub-elements that turn attribute values (text, or
 * numbers written out) into numbers. A value that no map entry turns gets the default.
 */
public final class RoutingAttribute
{
  private final short attributeId;
  private final boolean hasDefault;
  private final int defaultValue;
  private final HashMap<String, Integer> map;

  /**
   * @param config the element, or null when the scheme does not configure this value
   * @param cls the class of the road objects
   */
  public RoutingAttribute(final ConfigNode config, final ClassObject cls) throws ConfigException
  {
    // With no element, getValue always returns the caller's fallback.
    if (config == null)
    {
      attributeId = ClassObject.INVALID_ATTRIBUTE_ID;
      hasDefault = false;
      defaultValue = 0;
      map = null;
      return;
    }
    attributeId = config.hasValue("attribute") ? cls.getAttributeId(config.getValue("attribute"))
        : ClassObject.INVALID_ATTRIBUTE_ID;
    hasDefault = config.hasValue("default");
    // Read even without a default attribute, but used only when hasDefault is set.
    defaultValue = config.getValue("default", 0);

    final ConfigNode[] entries = config.getSubNodes("map");
    if (entries.length == 0)
    {
      map = null;
      return;
    }
    map = new HashMap<String, Integer>();
    // A repeated from keeps the last entry's to. An entry without to maps to 0.
    for (final ConfigNode entry : entries)
      map.put(entry.getValue("from"), entry.getValue("to", 0));
  }

  /**
   * The value for a road object; fallback stands for the default when the scheme configures none.
   */
  public final int getValue(final DataObject road, final int fallback)
  {
    // A configured default wins over the caller's fallback.
    final int otherwise = hasDefault ? defaultValue : fallback;
    if (attributeId == ClassObject.INVALID_ATTRIBUTE_ID)
      return otherwise;

    final DataObject value = road.getSubobject(attributeId);
    if (value == null || value.isNil())
      return otherwise;

    final ClassObject type = value.getClassObject();
    final String text = type != null && type.isString() ? value.getString() : null;
    if (map != null)
    {
      // Numbers are looked up by their rounded text. For example, 2.6 looks up "3", so map keys
      // for numbers must be whole numbers.
      final Integer mapped = map.get(text != null ? text : Long.toString(Math.round(value.getDouble())));
      return mapped == null ? otherwise : mapped.intValue();
    }
    if (text == null)
      return (int) Math.round(value.getDouble());
    try
    {
      // Surrounding whitespace is ignored, so " 12 " gives 12. Text such as "12.5" fails to parse
      // and gives the default.
      return Integer.parseInt(text.trim());
    }
    catch (final NumberFormatException e)
    {
      return otherwise;
    }
  }
}
