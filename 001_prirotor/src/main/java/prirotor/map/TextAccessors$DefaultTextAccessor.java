package prirotor.map;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoObject;
import prirotor.labeler.TextAccessor;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.AttributeTable;
import prirotor.server.impl.FontSpec;
import prirotor.server.impl.ViewUtils;

/** Generally useful basic functionality of a TextAccessor. */
public abstract class TextAccessors$DefaultTextAccessor extends TextAccessor {

  // true once the metrics have been calculated
  private boolean metricsValid = false;

  // store fonts as attribute -> FontEntry
  private final AttributeTable fontMap;   // attribute->font map

  /**
   * Default constructor.
   */
  public TextAccessors$DefaultTextAccessor() {
    fontMap = new AttributeTable(new FontEntry(ViewUtils.defaultFont));
  }

  /**
   * Adds a new font.
   *
   * @param attributeValue an attribute value to be text rendered with
   * @param font the font used
   * @throws Exception if font creation fails
   */
  public final void addFont(String attributeValue, FontSpec font) throws Exception {
    fontMap.setValueByKey(attributeValue, new FontEntry(font));
    // Marks the metrics stale so the next calculateMetrics measures the new entry.
    metricsValid = false;
  }

  /**
   * Sets the default font.
   *
   * @param font the default font
   */
  public final void setDefaultFont(FontSpec font) {
    fontMap.defaultValue = new FontEntry(font);
    metricsValid = false;
  }

  /**
   * Initializes the TextAccessor.
   *
   * @param classObject the ClassObject with the font attribute
   * @param font the default font
   * @param fontAttributeName the attribute whose value will decide font choice
   */
  public final void init(ClassObject classObject, FontSpec font, String fontAttributeName) {
    if(font != null) {
      setDefaultFont(font);
    }

    if(fontAttributeName != null) {
      if(classObject != null) {
        fontMap.bindAttribute(classObject, fontAttributeName);
      }
    }
  }
  
  /**
   * Precalculates all metrics.
   * This method can be called during a repaint cycle to avoid font metrics to
   * be caclulated each time the font is switched.
   *
   * @param g the Graphics object
   */
  public final void calculateMetrics(Graphics g) {
    if(metricsValid) {
      return;
    }

    // Only entries without metrics are measured, so this runs fully once until a font is added or
    // the default changes.
    for(int row = 0; row < fontMap.size; row++) {
      FontEntry fent = (FontEntry) fontMap.getValue(row);
      // Entries with metrics keep them; only new ones are measured against this Graphics.
      if(fent.metrics == null) {
        fent.metrics = g.getFontMetrics(fent.font.awtFont);
      }
    }
    metricsValid = true;          // metrics are now valid
  }

  /**
   * Gets the font for a Layer drawing routine.
   *
   * @param object the current DataObject
   * @return the font used for the current DataObject
   */
  public final Font getFont(GeoObject object) {
    FontEntry ent = (FontEntry) fontMap.getValueForObject(object);
    return ent.font.awtFont;
  }

  /**
   * Returns the default font.
   *
   * @return the default font
   */
  public final FontSpec getDefaultFont() {
    return ((FontEntry) fontMap.defaultValue).font;
  }

  /**
   * Returns the name of the fontAttribute.
   * 
   * @return the name of the fontAttribute
   */
  public final String getFontAttributeName() {
    return fontMap.attributeName;
  }

  /** 
   * Calculates the dimensions of the text.
   *
   * @param text the text to determine dimensions from
   * @param e the GeoObject
   * @param array the int[] array where the result is stored
   */
  @Override
  public final void textSize(String text, GeoObject e, int[] array) {
    FontEntry fent;

    // A null object uses the default font.
    if(e != null) {
      fent = (FontEntry) fontMap.getValueForObject(e);
    } else {
      fent = (FontEntry) fontMap.defaultValue;
    }

    // without precalculated metrics, ask the default toolkit
    if(fent.metrics == null) {
      FontMetrics m = Toolkit.getDefaultToolkit().getFontMetrics(fent.font.awtFont);
      array[0] = m.stringWidth(text);
      // The height is the font's maximum ascent, not the full line height, so descenders are left
      // out.
      array[1] = m.getMaxAscent();
      return;
    }

    array[0] = fent.metrics.stringWidth(text);
    array[1] = fent.metrics.getMaxAscent();
  }

  /**
   * Formats a (primitive) DataObject to be used in the layer.
   *
   * @param d the DataObject to be formatted
   * @return the String representation of the DataObject
   */
  static String formatValue(DataObject d) {
    ClassObject cls = d.getClassObject();
    if(cls.isString()) {
      // Line breaks become spaces so the label stays on one line.
      return d.getString().replace('\n', ' ');
    } else if(cls.isEnumeration()) {
      return d.getEnumerationString();
    } else if(cls.isPrimitive()) {
      switch(cls.getPrimitiveType()) {
        case 0:
          return Integer.toString(d.getInt());
        case 2:
          return Short.toString(d.getShort());
        case 4:
          return Byte.toString(d.getByte());
        case 6:
          return d.getBoolean() ? "true" : "false";
        case 9:
          return Float.toString(d.getFloat());
        case 10:
          return Double.toString(d.getDouble());
        default:
          // Primitive kinds other than those listed are refused with a ClassCastException, as are
          // classes that are neither string, enumeration nor primitive.
          throw new ClassCastException("Invalid primitive type.");
      }
    }
    throw new ClassCastException("Invalid class.");
  }

  /**
   * Interface method.
   * Override this method if you want to make custom text displays.
   *
   * @param dataObject the DataObject for this text
   * @return the text to be put on the map
   */
  @Override
  public abstract String getText(DataObject dataObject);
  
  /** {@inheritDoc} */
  public void config(ConfigNode config, ClassObject clazz) throws Exception {
  }
  
  /**
   * FontMetric holder class to keep metrics for one font used.
   */
  public final class FontEntry {
    /** the font. */
    public FontSpec font;
    /** the font metric. */
    public FontMetrics metrics;

    /**
     * Default constructor.
     */
    public FontEntry(FontSpec argFont) {
      font = argFont;
    }

  };
    
}
