/*
 * Labeler that hands each label to one of two classic placement classes, chosen by whether pixel
 * coordinates are in use. It passes itself to each placement, so its public fields (time limit,
 * enabled flag, placer and store) are reachable from there. Only maxTileMs is read from
 * configuration.
 */
package prirotor.labeler;

import prirotor.GeoIterator;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.server.impl.BaseLabelFilter;
import prirotor.server.impl.ClassicLabelPlacement;
import prirotor.server.impl.ClassicRuleLabelPlacement;
import prirotor.server.impl.ClassicLabelStore;
import prirotor.server.impl.LabelPlacer;
import prirotor.server.impl.LabelStyle;

public class LabelerClassic extends Labeler {
  /**
   * Default of 400 applies unless the "maxTileMs" key is set; the current value is the fallback.
   */
  public int maxTileMs = 400; 
  
  public boolean enabled = true;
  public LabelPlacer cache;
  public ClassicLabelStore store;
  
  @Override
  public final void configure(ConfigNode cfg) {
    // Keeps any base-class settings handling in effect; the base method currently does nothing.
    super.configure(cfg);
    this.maxTileMs = cfg.getValue("maxTileMs", maxTileMs);
  }

  @Override
  public final BaseLabelFilter createLabel(GeoIterator iterator,
      TextAccessor text, LabelStyle style, short attrKey,
      CoordinateTransformer transformer, boolean usePixels, short sortOrder, double rotation) throws Exception {
    // Pixel coordinates use ClassicLabelPlacement, other coordinates use the rule-based variant.
    // Both get style.labelRepeatDistance > 100 as a flag.
    if (usePixels) {
      // The flag is true only above 100: a repeat distance of 150 gives true, 100 gives false.
      // Only the rule-based variant also receives the whole style.
      return new ClassicLabelPlacement(iterator, this, text, attrKey, style.labelRepeatDistance > 100, transformer);
    } else {
      return new ClassicRuleLabelPlacement(iterator, this, text, style, attrKey, style.labelRepeatDistance > 100, transformer);
    }
  }
}
