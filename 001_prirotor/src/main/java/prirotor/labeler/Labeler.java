/*
 * Abstract base for labeling strategies: subclasses turn geometry, text and style into a label
 * filter through createLabel, and may read settings in configure, which by default does nothing.
 */
package prirotor.labeler;

import prirotor.GeoIterator;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.server.impl.BaseLabelFilter;
import prirotor.server.impl.LabelStyle;

public abstract class Labeler {

  public abstract BaseLabelFilter createLabel(GeoIterator iterator,
      TextAccessor text, LabelStyle style, short attrKey,
      CoordinateTransformer transformer, boolean usePixels, short sortOrder, double rotation)
      throws Exception;

  public void configure(ConfigNode cfg) {}

}
