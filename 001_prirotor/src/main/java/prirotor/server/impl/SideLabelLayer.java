/*
 * Writes text beside each line object, on its left and right sides, taken from up to four
 * attributes: one per side at the start of the line and one per side at the end. The constructor
 * resolves each configured attribute to an id and a type, leaving 32767 for sides that are not
 * configured. For every object, drawIterator reads the four texts with readText and, per side,
 * draws one text at the middle of the line when the start and end texts are equal, or a start text
 * and an end text when they differ. Positions come from textStyle, whose anchor calls take the
 * line and this layer and must come before the draw calls for that position.
 */
package prirotor.server.impl;

import java.awt.Font;
import java.awt.Graphics;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class SideLabelLayer extends AbstractGeoLayer {
  private ColorSpec color = ViewUtils.defaultColor;
  // 32767 marks an attribute that is not configured
  private short fromLeftAttributeId = 32767;
  private short toLeftAttributeId = 32767;
  private short fromRightAttributeId = 32767;
  private short toRightAttributeId = 32767;
  /**
   * The types are read together with the ids and decide how readText formats a value.
   */
  private short fromLeftType, fromRightType, toLeftType, toRightType;
  /**
   * One instance serves all draws; loadStyle changes its offsets and font in place.
   */
  private final TextStyle textStyle = new TextStyle(new FontSpec("SansSerif-PLAIN-8",
      new Font("SansSerif", Font.PLAIN, 8)), 7, 4);

  public SideLabelLayer(ConfigNode n, MapResources r) throws Exception {
    super(n, r);
    connected = true;
    loadStyle(n, r);
    // Each side is optional; a configured attribute name is looked up in the layer's data class
    // once, here.
    if (n.hasValue("fromLeftAttribute")) {
      this.fromLeftAttributeId = dataset.classObjectByName(className).getAttributeId(n.getValue("fromLeftAttribute"));
      this.fromLeftType = ServerUtil.getAttributeType(dataset.classObjectByName(className),
          fromLeftAttributeId);
    }
    if (n.hasValue("toLeftAttribute")) {
      this.toLeftAttributeId = dataset.classObjectByName(className).getAttributeId(n.getValue("toLeftAttribute"));
      this.toLeftType = ServerUtil.getAttributeType(dataset.classObjectByName(className), toLeftAttributeId);
    }
    if (n.hasValue("fromRightAttribute")) {
      this.fromRightAttributeId = dataset.classObjectByName(className).getAttributeId(n.getValue("fromRightAttribute"));
      this.fromRightType = ServerUtil.getAttributeType(dataset.classObjectByName(className),
          fromRightAttributeId);
    }
    if (n.hasValue("toRightAttribute")) {
      this.toRightAttributeId = dataset.classObjectByName(className).getAttributeId(n.getValue("toRightAttribute"));
      this.toRightType = ServerUtil.getAttributeType(dataset.classObjectByName(className), toRightAttributeId);
    }
  }

  private void loadStyle(ConfigNode n, MapResources r) throws ConfigException {
    // Every style key defaults to its current value, so setProperties with a partial node changes
    // only what that node names.
    color = ViewUtils.getColorSpec(n, "color", r, color);
    textStyle.verticalOffset = n.getValue("verticalOffset", textStyle.verticalOffset);
    textStyle.horizontalOffset = n.getValue("horizontalOffset", textStyle.horizontalOffset);
    // pixel width of the horizontal offset, measured again on the next draw
    textStyle.horizontalOffsetWidth = -1;
    textStyle.font = ViewUtils.getFontSpec(n, "font", r, textStyle.font);
  }

  @Override
  public final String getProperty(String key) {
    if ("color".equals(key)) {
      return color.toString();
    } else if ("verticalOffset".equals(key))
      return "" + textStyle.verticalOffset;
    else if ("horizontalOffset".equals(key))
      return "" + textStyle.horizontalOffset;
    else if ("font".equals(key))
      return textStyle.font.toString();
    else if ("fromLeftAttribute".equals(key))
      return dataset.classObjectByName(className).getAttributeName(fromLeftAttributeId);
    else if ("toLeftAttribute".equals(key))
      return dataset.classObjectByName(className).getAttributeName(toLeftAttributeId);
    else if ("fromRightAttribute".equals(key))
      return dataset.classObjectByName(className).getAttributeName(fromRightAttributeId);
    else if ("toRightAttribute".equals(key))
      return dataset.classObjectByName(className).getAttributeName(toRightAttributeId);
    else
      return super.getProperty(key);
  }

  @Override
  protected final void setProperties(ConfigNode n) throws ConfigException {
    loadStyle(n, null);
    super.setProperties(n);
  }

  @Override
  public final void drawIterator(Graphics g, GeoIterator iter) throws RaveException {
    // prepare readies the text style on this Graphics before any text is drawn, and antialiasing
    // is switched on for the text.
    textStyle.prepare(g);
    g.setColor(color.color);
    GeoObject o = iter.createGeoObject();
    PointArray l = new PointArray();
    PlatformSpecifics.setAntialias(g, true);
    while (iter.next(o)) {
      o.lineGeometry(l);
      // Objects with no points are skipped, since there is no line to anchor text to.
      if (l.size() == 0) continue;
      final String fromLeft = readText(o, fromLeftAttributeId, fromLeftType);
      final String fromRight = readText(o, fromRightAttributeId, fromRightType);
      final String toLeft = readText(o, toLeftAttributeId, toLeftType);
      final String toRight = readText(o, toRightAttributeId, toRightType);
      // Unconfigured sides read as "" and so count as equal. For example, with only fromLeft=10
      // and toLeft=12 configured, rightEqual is true and drawRightAndSplitLeft draws 10 at the
      // start and 12 at the end on the left, and nothing on the right.
      final boolean leftEqual = fromLeft.equals(toLeft);
      final boolean rightEqual = fromRight.equals(toRight);
      if (leftEqual && rightEqual) {
        drawLeftAndRight(g, l, fromLeft, fromRight);
      } else if (leftEqual) {
        drawLeftAndSplitRight(g, l, fromLeft, fromRight, toRight);
      } else if (rightEqual) {
        drawRightAndSplitLeft(g, l, fromRight, fromLeft, toLeft);
      } else {
        drawAll(g, l, fromLeft, fromRight, toLeft, toRight);
      }
    }
  }

  private void drawLeftAndRight(Graphics g, PointArray l, String fromLeft, String fromRight) {
    // Both empty means nothing to draw; otherwise both texts are drawn at one middle anchor, even
    // if one of them is empty.
    if (fromLeft.length() == 0 && fromRight.length() == 0) return;
    this.textStyle.anchorMiddle(l, this);
    this.textStyle.drawLeftMiddle(g, fromLeft);
    this.textStyle.drawRightMiddle(g, fromRight);
  }

  private void drawLeftAndSplitRight(Graphics g, PointArray l, String left, String fromRight,
      String toRight) {
    // Each text is drawn only when it is not empty, and each position gets its own anchor call
    // before its draw.
    if (left.length() > 0) {
      this.textStyle.anchorMiddle(l, this);
      this.textStyle.drawLeftMiddle(g, left);
    }
    if (fromRight.length() > 0) {
      this.textStyle.anchorStart(l, this);
      this.textStyle.drawRightStart(g, fromRight);
    }
    if (toRight.length() > 0) {
      this.textStyle.anchorEnd(l, this);
      this.textStyle.drawRightEnd(g, toRight);
    }
  }

  private void drawRightAndSplitLeft(Graphics g, PointArray l, String right, String fromLeft,
      String toLeft) {
    if (right.length() > 0) {
      this.textStyle.anchorMiddle(l, this);
      this.textStyle.drawRightMiddle(g, right);
    }
    if (fromLeft.length() > 0) {
      this.textStyle.anchorStart(l, this);
      this.textStyle.drawLeftStart(g, fromLeft);
    }
    if (toLeft.length() > 0) {
      this.textStyle.anchorEnd(l, this);
      this.textStyle.drawLeftEnd(g, toLeft);
    }
  }

  private void drawAll(Graphics g, PointArray l, String fromLeft, String fromRight, String toLeft,
      String toRight) {
    // The object is skipped only when all four texts are empty; otherwise all four are drawn,
    // empty ones included, at the start and end anchors.
    if (fromLeft.length() == 0 && fromRight.length() == 0 && toLeft.length() == 0 && toRight.length() == 0) return;
    this.textStyle.anchorStart(l, this);
    this.textStyle.drawLeftStart(g, fromLeft);
    this.textStyle.drawRightStart(g, fromRight);
    this.textStyle.anchorEnd(l, this);
    this.textStyle.drawLeftEnd(g, toLeft);
    this.textStyle.drawRightEnd(g, toRight);
  }

  /**
   * Turns an attribute value of an object into label text; an id of 32767 means no attribute and
   * yields "".
   */
  private static final String readText(GeoObject o, short attr, short attrType) {
    if (attr == 32767) return "";
    final String str = ServerUtil.attributeToString(o, attr, attrType);
    // for attribute types 0, 2 and 4 a value of "0" is shown as no text
    if ((attrType == 0 || attrType == 2 || attrType == 4)
        && str.equals("0")) return "";
    return str;
  }

  /**
   * Converts the x and y arrays from dataset to display coordinates through toDisplay.
   */
  public final void datasetToDisplay(int[] x, int[] y) {
    toDisplay(x, y);
  }
}
