package prirotor.map;

import prirotor.DataObject;

/** 
 * Class to convert labels to upper case.
 */
public final class TextAccessors$UpperTextAccessor extends TextAccessors$DefaultTextAccessor {
  // a attribute
  private short attributeId;
  
  // A fixed text used instead of the attribute (can be null)
  private String text;
  
  private final StringBuffer buf;

  public TextAccessors$UpperTextAccessor(short id) {
    attributeId = id;
    buf = new StringBuffer(20);
  }
  
  public TextAccessors$UpperTextAccessor(String s) {
    text = s;
    buf = new StringBuffer(20);
  }

  /** {@inheritDoc} */
  public final String getText(DataObject dataObject) {
    int i;
    String s = text != null ? text : formatValue(dataObject.getSubobject(attributeId));
    
    int len = s.length();
    // The buffer is reused for every call, so getText on one instance must not run on two threads
    // at once.
    buf.setLength(0);
      
    for (i = 0; i < len; i++) {
      char ch = s.charAt(i);
      
      // Each character is upper-cased on its own, so changes that lengthen a string do not happen
      // here.
      buf.append(Character.toUpperCase(ch));
    }
    return new String(buf);
  }
}
