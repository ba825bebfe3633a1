package prirotor.map;

import prirotor.DataObject;
import prirotor.server.impl.StringUtil;

/**
 * Puts out a mixed-case text, taken from an attribute or from a fixed String.
 */
public final class TextAccessors$MixedTextAccessor extends TextAccessors$DefaultTextAccessor {
  // An attribute
  private short attributeId;
  
  // A fixed text used instead of the attribute (can be null)
  private String text;
  
  public TextAccessors$MixedTextAccessor(short id) {
    attributeId = id;
  }
  
  public TextAccessors$MixedTextAccessor(String s) {
    text = s;
  }

  /** {@inheritDoc} */
  public final String getText(DataObject dataObject) {
    // A fixed text, when given, wins over the attribute.
    String s = text != null ? text : formatValue(dataObject.getSubobject(attributeId));
    // The whole string is turned to mixed case.
    return StringUtil.toMixedCase(s, 0, s.length());
  }
}
