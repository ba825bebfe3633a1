package prirotor.map;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.misc.ConfigNode;

/**
 * Puts out the text of an attribute or a fixed String.
 */
public final class TextAccessors$StringAttributeAccessor extends TextAccessors$DefaultTextAccessor {
  // An attribute
  private short attributeId = Short.MAX_VALUE;
  
  // A fixed text used instead of the attribute (can be null)
  private String text;
  
  public TextAccessors$StringAttributeAccessor() {
  }

  public TextAccessors$StringAttributeAccessor(short id) {
    attributeId = id;
  }
  
  public TextAccessors$StringAttributeAccessor(String s) {
    text = s;
  }

  /** {@inheritDoc} */
  public final String getText(DataObject dataObject) {
    // A fixed text wins over the attribute; without either, attributeId stays Short.MAX_VALUE
    // until config sets it.
    return text == null ? formatValue(dataObject.getSubobject(attributeId)) : text;
  }
  
  /** {@inheritDoc} */
  @Override
  public final void config(ConfigNode config, ClassObject clazz) throws Exception {
    // The attribute id comes from the textAttribute name looked up in the given class.
    attributeId = clazz.getAttributeId(config.getValue("textAttribute"));
  }
}
