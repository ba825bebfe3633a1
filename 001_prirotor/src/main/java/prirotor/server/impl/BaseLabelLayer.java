/*
 * Configures and draws a map layer of text labels. The constructor and applyConfig read colors,
 * priority, placement, antialiasing and the text source from a ConfigNode, and create picks the
 * concrete subclass from the node name and the rotated flag. Label text comes from textAccessor,
 * which is either a class named in a TextAccessor sub node or one built from a static text or a
 * text attribute with a case mode. setProperties runs applyConfig again on a later node, where
 * most settings default to their current values. Drawing happens only while labelRenderer is set:
 * draw hands it to drawIterator, and resetFilterSource then drops it.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.awt.Color;
import java.awt.Graphics;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import prirotor.RaveException;
import prirotor.labeler.Labeler;
import prirotor.map.MapResources;
import prirotor.map.TextAccessors;
import prirotor.misc.ConfigNode;

public abstract class BaseLabelLayer extends AbstractGeoLayer {
  private static final Logger logger = Logger.get("prirotor.map.LabelLayer");

  /** priority of this layer's labels. */
  short priority = 10;

  /**
   * Name of the attribute that gives a label its sub priority; empty means none, which updateLevel
   * turns into 32767.
   */
  private String subPriorityAttributeName = "";
  /** sub priority relative to this layers <code>priority</code>. */
  double subPriorityFactor = 1.0d;

  public TextAccessors.DefaultTextAccessor textAccessor;
  LabelStyle placement = LabelStyle.CORNER;

  private ColorSpec textColor = ViewUtils.defaultColor;
  private ColorSpec shieldColor = null;
  private ColorSpec haloColor = null;

  final Labeler labeler;
  /**
   * Set from outside before a draw; draw does nothing while this is null, and resetFilterSource
   * clears it after each draw.
   */
  public BaseLabelFilter labelRenderer;
  /**
   * antialiasingSet records that the config named antialiasing at all, so a false antialiasing
   * value can be told apart from one that was never configured.
   */
  public boolean antialiasingSet = false;
  public boolean antialiasing = false;

  private String caseMode = "";
  private String staticText = null;
  private String textAttribute = "";
  /**
   * True once a TextAccessor sub node supplied the accessor; applyConfig then never replaces it
   * with an attribute based accessor, though a staticText still does.
   */
  private boolean hasCustomAccessor = false;

  BaseLabelLayer(ConfigNode n, MapResources r) throws Exception {
    super(n, r);
    setPickable(n.getValue("pickable", false));
    setIntermediateVisible(n.getValue("intermediateVisible",
      n.getValue("visibleDuringInteraction", false)));
    labeler = r.getLabeler();
    ConfigNode customTextAccessor = n.getSubNode("TextAccessor");
    if (customTextAccessor != null) {
      String className = customTextAccessor.getValue("class");
      ClassLoader cl = getClass().getClassLoader();

      // With no class loader the default accessor stays and hasCustomAccessor stays false.
      if (cl == null) {
        logger.error("Can not load TextAccessor class " + className
            + ". Using default. This feature is not available in Java 1.1.");
      } else {
        Class accCls = cl.loadClass(className);
        textAccessor = (TextAccessors.DefaultTextAccessor) accCls.newInstance();
        // this.className is the layer's field, since the local className holds the accessor class
        // name; the accessor is configured with its sub node and the data class the layer draws.
        textAccessor.config(customTextAccessor, dataset.classObjectByName(this.className));
        hasCustomAccessor = true;
      }
    }
    // Runs after any custom accessor is set, so applyConfig sees hasCustomAccessor.
    applyConfig(n, r);
  }

  private void applyConfig(ConfigNode n, MapResources r) throws ConfigException {
    textColor = ViewUtils.getColorSpec(n, "textColor", r, textColor);
    // The default "X" only tells an absent key from an empty one: shieldColor="" turns the shield
    // off (null), while an absent key passes the current color to getColorSpec as its default.
    shieldColor = n.getValue("shieldColor", "X").length() == 0 ? null : ViewUtils.getColorSpec(n,
      "shieldColor", r, shieldColor);
    haloColor = n.getValue("haloColor", "X").length() == 0 ? null : ViewUtils.getColorSpec(n,
      "haloColor", r, haloColor);
    // The int value is narrowed to short, so values outside -32768..32767 wrap.
    priority = (short) n.getValue("priority", priority);
    subPriorityFactor = n.getValue("subPriorityFactor", subPriorityFactor);
    subPriorityAttributeName = n.getValue("subPriorityAttribute", "");

    // Each name selects one preset; any other string fails the whole config with a
    // ConfigException.
    if (n.hasValue("placementPreferences")) {
      String p = n.getValue("placementPreferences");
      if (p.equals("CORNER")) {
        placement = LabelStyle.CORNER;
      } else if (p.equals("CENTER")) {
        placement = LabelStyle.CENTER;
      } else if (p.equals("CENTER_AVERAGE")) {
        placement = LabelStyle.CENTER_AVERAGE;
      } else if (p.equals("CENTER_FIX")) {
        placement = LabelStyle.CENTER_FIX;
      } else {
        throw new ConfigException("Unknown placementPreferences: " + p);
      }
    }
    // Repeat distance and point distance default to the values of the preset chosen just above, so
    // placementPreferences must be read first; for example, CENTER with no labelRepeatDistance
    // keeps CENTER's own distance.
    int repeatDistance = n.getValue("labelRepeatDistance", placement.labelRepeatDistance);
    byte pointDistance = (byte) n.getValue("pointDistance", placement.pointDistance);
    boolean rotateReadable = n.getValue("rotateReadable", true);
    int breakLineAt = n.getValue("breakLineAt", -1);
    placement = placement.withLabelRepeatDistance(repeatDistance).withPointDistance(pointDistance)
        .withRotateReadable(rotateReadable).withBreakLineAt(breakLineAt);
    if (n.hasValue("antialiasing")) {
      antialiasingSet = true;
      this.antialiasing = n.getValue("antialiasing", this.antialiasing);
    }

    // A blank staticText counts as none.
    staticText = ViewUtils.nonBlankOrNull(n.getValue("staticText", staticText));
    // A static text takes precedence over textAttribute, which is cleared so getProperty reports
    // no attribute.
    if (staticText != null) {
      textAttribute = "";
      // The accessor is rebuilt only when this node names case or the text source, so a later
      // setProperties node with neither key keeps the current accessor and case mode.
      if (n.hasValue("case") || n.hasValue("staticText")) {
        final String staticText = this.staticText;
        // mixedCase=true wins over any case value; case is matched ignoring letter case, and
        // anything other than MIXED or UPPER gives ASIS.
        if (n.getValue("mixedCase", false)
            || n.getValue("case", "").equalsIgnoreCase("MIXED")) {
          caseMode = "MIXED";
          textAccessor = new TextAccessors.MixedTextAccessor(staticText);
        } else if (n.getValue("case", "").equalsIgnoreCase("UPPER")) {
          caseMode = "UPPER";
          textAccessor = new TextAccessors.UpperTextAccessor(staticText);
        } else {
          caseMode = "ASIS";
          textAccessor = new TextAccessors.StringAttributeAccessor(staticText);
        }
      }
    } else {
      textAttribute = n.getValue("textAttribute", textAttribute);
      if (n.hasValue("case") || n.hasValue("textAttribute")) {
        final String textAttribute = this.textAttribute;
        if (!hasCustomAccessor) {
          // The attribute name is looked up once here, and the accessor holds its id rather than
          // the name.
          short ai = dataset.classObjectByName(this.className).getAttributeId(textAttribute);
          if (n.getValue("mixedCase", false)
              || n.getValue("case", "").equalsIgnoreCase("MIXED")) {
            caseMode = "MIXED";
            textAccessor = new TextAccessors.MixedTextAccessor(ai);
          } else if (n.getValue("case", "").equalsIgnoreCase("UPPER")) {
            caseMode = "UPPER";
            textAccessor = new TextAccessors.UpperTextAccessor(ai);
          } else {
            caseMode = "ASIS";
            textAccessor = new TextAccessors.StringAttributeAccessor(ai);
          }
        }
      }
    }
  }

  @Override
  public String getProperty(String key) {
    // Returns each setting as a string under the same key the config uses; unknown keys go to the
    // superclass.
    if ("textAttribute".equals(key))
      return textAttribute;
    else if ("textColor".equals(key))
      return textColor.toString();
    else if ("shieldColor".equals(key))
      return ViewUtils.asString(shieldColor);
    else if ("haloColor".equals(key))
      return ViewUtils.asString(haloColor);
    else if ("priority".equals(key))
      return "" + priority;
    else if ("subPriorityAttribute".equals(key))
      return "" + subPriorityAttributeName;
    else if ("subPriorityFactor".equals(key))
      return "" + subPriorityFactor;
    else if ("placementPreferences".equals(key))
      return placement.name;
    else if ("antialiasing".equals(key))
      return "" + this.antialiasing;
    else if ("labelRepeatDistance".equals(key))
      return "" + placement.labelRepeatDistance;
    else if ("pointDistance".equals(key))
      return "" + placement.pointDistance;
    else if ("rotateReadable".equals(key))
      return "" + placement.rotateReadable;
    else if ("breakLineAt".equals(key))
      return "" + placement.breakLineAt;
    else if ("case".equals(key))
      return caseMode;
    else if ("staticText".equals(key))
      return ViewUtils.asString(staticText);
    else
      return super.getProperty(key);
  }

  @Override
  protected void setProperties(ConfigNode n) throws ConfigException {
    // Label settings are applied before the superclass ones.
    applyConfig(n, null);
    super.setProperties(n);
  }

  /**
   * A LabelLayer node gives LabelLayer. When rotated is set, it gives RotatedLabelLayer, loaded by
   * name through reflection if PlatformSpecifics reports it available, and HersheyLabelLayer
   * otherwise. Any other node name gives HersheyLabelLayer.
   */
  public static BaseLabelLayer create(ConfigNode n, MapResources r) throws Exception {
    boolean rotatedLayer = n.getValue("rotated", false);
    try {
      if (n.getName().equals("LabelLayer")) {
        if (rotatedLayer) {
          if (PlatformSpecifics.isAvailable()) {
            Class cls = Class.forName("prirotor.map.RotatedLabelLayer");
            Constructor c = cls.getConstructor(constructorArgTypes);
            return (BaseLabelLayer) c.newInstance(new Object[] {n, r});
          } else {
            return new HersheyLabelLayer(n, r);
          }
        } else {
          return new LabelLayer(n, r);
        }
      } else {
        return new HersheyLabelLayer(n, r);
      }
    } catch (InvocationTargetException e) {
      // Reflection wraps constructor failures, so the cause is rethrown as the Error or Exception
      // it was, letting callers see what a direct constructor call would throw; only a cause that
      // is neither becomes a RuntimeException.
      Throwable cause = e.getTargetException();
      if (cause != null && cause instanceof Error) throw (Error) cause;
      if (cause != null && cause instanceof Exception) throw (Exception) cause;
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Parameter types of the (ConfigNode, MapResources) constructor that create looks up by
   * reflection.
   */
  private static final Class constructorArgTypes[] = new Class[] {ConfigNode.class, MapResources.class};

  @Override
  public void draw(Graphics g) {
    if (labelRenderer == null) return;
    try {
      // The renderer is handed to drawIterator as the iterator of objects to draw; a RaveException
      // is logged rather than thrown, and the renderer is reset afterwards.
      this.drawIterator(g, labelRenderer);
    } catch (RaveException e) {
      logger.error("could not draw", e);
    }
    resetFilterSource();
  }

  @Override
  public final void resetFilterSource() {
    super.resetFilterSource();
    if (labelRenderer != null) {
      // hasNextLabel is called once before the renderer is dropped, so later draws do nothing
      // until a new renderer is set.
      labelRenderer.hasNextLabel();
      labelRenderer = null;
    }
  }

  /**
   * Gives the sub priority attribute id in the layer's data class, or 32767 when no attribute is
   * named.
   */
  protected final short updateLevel() {
    // 32767: no sub priority attribute configured
    if (subPriorityAttributeName.length() == 0)
      return 32767;
    else
      return dataset.classObjectByName(className).getAttributeId(subPriorityAttributeName);
  }

  public final Color getShieldColor() {
    // null when no shield color is set, so callers must check before drawing a shield.
    if (shieldColor == null)
      return null;
    else
      return shieldColor.color;
  }

  public final Color getHaloColor() {
    if (haloColor == null)
      return null;
    else
      return haloColor.color;
  }

  public final Color getTextColor() {
    return textColor.color;
  }

}
