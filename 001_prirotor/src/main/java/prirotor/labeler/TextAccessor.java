package prirotor.labeler;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoObject;
import prirotor.misc.ConfigNode;

/**
 * Gives the label text of an object and the size the text takes on the map. A label layer may
 * name its own subclass in a <code>&lt;TextAccessor class="..."&gt;</code> element.
 */
public abstract class TextAccessor {

  /** The text to put on the map for the object; an empty text means no label. */
  public abstract String getText(DataObject dataObject);

  /**
   * Measures a text as drawn for the object.
   *
   * @param text the text
   * @param object the object the text belongs to, or null for the default font
   * @param size receives the width and the height in pixels
   */
  public abstract void textSize(String text, GeoObject object, int[] size);

  /**
   * Configures the accessor from its configuration element.
   *
   * @param config the TextAccessor element
   * @param clazz the class of the objects labelled
   * @throws Exception if the configuration is not valid
   */
  public abstract void config(ConfigNode config, ClassObject clazz) throws Exception;
}
