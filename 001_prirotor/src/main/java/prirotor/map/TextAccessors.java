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
import prirotor.server.impl.StringUtil;
import prirotor.server.impl.ViewUtils;

/**
 * The text accessors of the label layers: the text of an attribute or a fixed text, as it is, in
 * upper case or in mixed case.
 */
public final class TextAccessors {

  /**
   * Only holds the nested accessor classes.
   */
  private TextAccessors() {
  }

  /** Generally useful basic functionality of a TextAccessor. */
  public static abstract class DefaultTextAccessor extends TextAccessor {

    // true once the metrics have been calculated
    private boolean metricsValid = false;

    // store fonts as attribute -> FontEntry
    private final AttributeTable fontMap;   // attribute->font map

    /**
     * Default constructor.
     */
    public DefaultTextAccessor() {
      // Every object uses this default entry until setDefaultFont replaces it or a font attribute
      // picks another entry.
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
      // The new entry has no metrics yet, so calculateMetrics must run again.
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
      // A null font keeps the current default.
      if(font != null) {
        setDefaultFont(font);
      }

      // Unless both the attribute name and the class are given, every object gets the default
      // font.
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
          // The metrics belong to the Graphics of the first measurement and are kept after that.
          fent.metrics = g.getFontMetrics(fent.font.font);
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
      return ent.font.font;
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
        // Without stored metrics, each call measures again and nothing is cached.
        FontMetrics m = Toolkit.getDefaultToolkit().getFontMetrics(fent.font.font);
        array[0] = m.stringWidth(text);
        // The height is the font's maximum ascent, not the full line height, so descenders are left
        // out.
        array[1] = m.getMaxAscent();
        return;
      }

      // Width and maximum ascent, the same measures as the toolkit path above.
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
            // Always the lowercase words true and false.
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
        // metrics stays null until calculateMetrics fills it in.
        font = argFont;
      }

    };

  }

  /**
   * Puts out a mixed-case text, taken from an attribute or from a fixed String.
   */
  public static final class MixedTextAccessor extends DefaultTextAccessor {
    // An attribute
    private short attributeId;

    // A fixed text used instead of the attribute (can be null)
    private String text;

    public MixedTextAccessor(short id) {
      attributeId = id;
    }

    public MixedTextAccessor(String s) {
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

  /**
   * Puts out the text of an attribute or a fixed String.
   */
  public static final class StringAttributeAccessor extends DefaultTextAccessor {
    // An attribute
    private short attributeId = Short.MAX_VALUE;

    // A fixed text used instead of the attribute (can be null)
    private String text;

    /**
     * Until config runs, attributeId stays Short.MAX_VALUE.
     */
    public StringAttributeAccessor() {
    }

    public StringAttributeAccessor(short id) {
      attributeId = id;
    }

    public StringAttributeAccessor(String s) {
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

  /** 
   * Class to convert labels to upper case.
   */
  public static final class UpperTextAccessor extends DefaultTextAccessor {
    // a attribute
    private short attributeId;

    // A fixed text used instead of the attribute (can be null)
    private String text;

    private final StringBuffer buf;

    public UpperTextAccessor(short id) {
      attributeId = id;
      // The initial capacity of 20 characters grows for longer texts.
      buf = new StringBuffer(20);
    }

    public UpperTextAccessor(String s) {
      text = s;
      buf = new StringBuffer(20);
    }

    /** {@inheritDoc} */
    public final String getText(DataObject dataObject) {
      int i;
      // A fixed text wins over the attribute.
      String s = text != null ? text : formatValue(dataObject.getSubobject(attributeId));

      int len = s.length();
      // The buffer is reused for every call, so getText on one instance must not run on two threads
      // at once.
      buf.setLength(0);

      for (i = 0; i < len; i++) {
        // Characters outside the Basic Multilingual Plane come as surrogate halves and are left
        // unchanged.
        char ch = s.charAt(i);

        // Each character is upper-cased on its own, so changes that lengthen a string do not happen
        // here.
        buf.append(Character.toUpperCase(ch));
      }
      // The text is copied out of the buffer, so the next call does not alter a string already
      // returned.
      return new String(buf);
    }
  }
}
