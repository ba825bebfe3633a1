/*
 * Collects label filters, then lays them all out at once, placing each greedily in sorted order
 * against those already placed. reset clears the lists and raises needsLayout; computeLayout runs
 * only while it is raised, first calling layout on every label, then sorting batches and calling
 * tryPlace on each unsuppressed one. With a border, corner, side and top/bottom regions are placed
 * before the center. The public helpers for conflicts, duplicates and replacement all work on the
 * shared labels and placedLabels lists.
 */
package prirotor.labeler;

import java.util.Arrays;

import prirotor.GeoIterator;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;
import prirotor.misc.PointFunctions;
import prirotor.server.impl.AbstractLabel;
import prirotor.server.impl.BaseLabelFilter;
import prirotor.server.impl.LabelFilter;
import prirotor.server.impl.LabelStyle;

public class QuickLabeler extends Labeler {

  /**
   * list of labels
   */
  public final ObjectArray labels = new ObjectArray();

  /**
   * list of labels that have an assigned position
   */
  public final ObjectArray placedLabels = new ObjectArray();

  // set to true when a complete re-layout of labels is needed
  private boolean needsLayout = true;

  /**
   * View rectangle in the same integer coordinates as label positions; it bounds the border
   * regions, the duplicate distance and the outside tests.
   */
  public int viewMinX;
  public int viewMinY;
  public int viewMaxX;
  public int viewMaxY;

  /**
   * view optimization; always on when strictlyInside is set. defaults to true
   */
  public boolean viewOptimization = true;

  /**
   * defaults to false
   */
  public boolean strictlyInside = false;

  /**
   * A borderWidth above zero turns on region-ordered placement; borderHeight is only read in that
   * case.
   */
  private int borderWidth = 0;
  private int borderHeight = 0;

  /**
   * Set to placedLabels.size() after each border batch, and to 0 before the center batch.
   */
  public int placedCount = 0;

  /**
   * number of labels in the current placement batch
   */
  public int batchSize = 0;

  /**
   * placement strategy passed to each label. defaults to 5
   */
  public int tryMode = 5;

  @Override
  public final void configure(ConfigNode cfg) {
    super.configure(cfg);
    // Each current field value is the fallback, so keys that are not set keep their defaults.
    this.tryMode = cfg.getValue("tryMode", tryMode);
    this.viewOptimization = cfg.getValue("viewOptimization", viewOptimization);
    this.strictlyInside = cfg.getValue("strictlyInside", strictlyInside);
    // strictlyInside forces viewOptimization on, whatever that key said.
    if (strictlyInside) {
      this.viewOptimization = true;
    }
    this.borderWidth = cfg.getValue("borderWidth", borderWidth);
    this.borderHeight = cfg.getValue("borderHeight", borderHeight);
  }

  // moves unplaced labels overlapping the rectangle to the front of dest, the rest to the back
  private int collectInRect(int x0, int y0, int x1, int y1, Comparable[] dest) {
    // Partitions labels into dest: matches fill from the front, all others from the back in
    // reverse. With A(match), B, C(match), D of length 4: A goes to 0, B to 3, C to 1, D to 2,
    // giving A,C,D,B and returning 2.
    int k = 0;
    int len = labels.size();
    for (int i = 0; i < len; i++) {
      AbstractLabel label = (AbstractLabel) labels.get(i);
      if (!label.placed && label.overlaps(x0, y0, x1, y1)) {
        dest[k++] = label;
      } else {
        dest[len - (i - k) - 1] = label;
      }
    }
    return k;
  }

  private void updatePlacedCount() {
    placedCount = placedLabels.size();
  }

  private void sortAndPlaceLabels(Comparable[] filters, int size) {
    // Sorts only the first size entries, then copies all of dest back into labels, so index i
    // passed to tryPlace is the label's position in labels.
    Arrays.sort(filters, 0, size);
    System.arraycopy(filters, 0, labels.getArray(), 0, labels.size());
    for (int i = 0; i < size; i++) {
      AbstractLabel label = ((AbstractLabel) labels.get(i));
      if (!label.suppressed) {
        label.tryPlace(i, this, tryMode);
      }
    }
  }

  /**
   * clears the label lists and requests a complete re-layout, unless one is
   * already pending
   */
  public final void reset() {
    // Does nothing while a layout is already pending, so labels added between two resets are kept.
    if (!needsLayout) {
      labels.clear();
      placedLabels.clear();
      needsLayout = true;
    }
  }

  /**
   * places all labels if a re-layout is needed. with a border, the border
   * regions are placed before the center.
   */
  public final void computeLayout() {

    if (!needsLayout) {
      return;
    }

    placedCount = 0;
    placedLabels.clear();

    if (labels.size() != 0) {

      // layout runs on every label before any sorting or region collection.
      for (int i = 0; i < labels.size(); i++) {
        AbstractLabel f = (AbstractLabel) labels.get(i);
        f.layout(this);
      }

      Comparable[] sorted = new Comparable[labels.size()];

      if (borderWidth > 0) {

        // Each margin is capped at a quarter of the view span: a view 400 wide with borderWidth 60
        // gives w=60 and sx=120.
        int w = Math.min((viewMaxX - viewMinX) / 4, borderWidth);
        int h = Math.min((viewMaxY - viewMinY) / 4, borderHeight);

        int sx = borderWidth + w;
        int sy = borderHeight + h;

        // A1
        batchSize = collectInRect(viewMinX, viewMinY, viewMinX + sx, viewMinY + sy, sorted);
        sortAndPlaceLabels(sorted, batchSize);
        updatePlacedCount();
        // A2
        batchSize = collectInRect(viewMaxX - sx, viewMinY, viewMaxX, viewMinY + sy, sorted);
        sortAndPlaceLabels(sorted, batchSize);
        updatePlacedCount();
        // A3
        batchSize = collectInRect(viewMinX, viewMaxY - sy, viewMinX + sx, viewMaxY, sorted);
        sortAndPlaceLabels(sorted, batchSize);
        updatePlacedCount();
        // A4
        batchSize = collectInRect(viewMaxX - sx, viewMaxY - sy, viewMaxX, viewMaxY, sorted);
        sortAndPlaceLabels(sorted, batchSize);
        updatePlacedCount();
        // B1
        batchSize = collectInRect(viewMinX, viewMinY + sy, viewMinX + sx, viewMaxY - sy, sorted);
        sortAndPlaceLabels(sorted, batchSize);
        updatePlacedCount();
        // B2
        batchSize = collectInRect(viewMaxX - sx, viewMinY + sy, viewMaxX, viewMaxY - sy, sorted);
        sortAndPlaceLabels(sorted, batchSize);
        updatePlacedCount();
        // C1
        batchSize = collectInRect(viewMinX + sx, viewMinY, viewMaxX - sx, viewMinY + sy, sorted);
        sortAndPlaceLabels(sorted, batchSize);
        updatePlacedCount();
        // C2
        batchSize = collectInRect(viewMinX + sx, viewMaxY - sy, viewMaxX - sx, viewMaxY, sorted);
        sortAndPlaceLabels(sorted, batchSize);
        // D
        placedCount = 0;
        int centerCount = collectInRect(viewMinX + sx, viewMinY + sy, viewMaxX - sx, viewMaxY - sy, sorted);
        batchSize = labels.size();
        sortAndPlaceLabels(sorted, centerCount);
      } else {
        // Without a border every label forms one batch, starting in insertion order before
        // sorting.
        System.arraycopy(labels.getArray(), 0, sorted, 0, labels.size());
        batchSize = labels.size();
        sortAndPlaceLabels(sorted, labels.size());
      }

      //also hide labels that had no chance to be placed
      for (int i = 0; i < labels.size(); i++) {
        AbstractLabel f = (AbstractLabel) labels.get(i);
        if (!f.placed) {
          f.suppressed = true;
        }
      }
    }

    // Cleared even when there were no labels, so further calls do nothing until reset.
    needsLayout = false;
  }


  
  /**
   * Both segments are widened by half their height plus one, and layer-1 segments are also pulled
   * in at each x end by that amount: height 10 gives 6, so x 100..200 is tested as 106..194.
   */
  public static boolean labelsConflict(AbstractLabel f1, AbstractLabel f2) {
    int offset = 1;
    int extrude1 = offset + f1.height / 2; 
    int extrude2 = offset + f2.height / 2; 

    int offset1 = f1.layer == 1 ? extrude1 : 0;
    int offset2 = f2.layer == 1 ? extrude2 : 0;

    return PointFunctions.extendedSegmentsOverlap(f1.startX + offset1, f1.startY, f1.endX - offset1, f1.endY, extrude1, f1.layer, f2.startX + offset2, f2.startY, f2.endX
        - offset2, f2.endY, extrude2, f2.layer);
  }

  /**
   * Linear scan, so its cost grows with the number of placed labels.
   */
  public final boolean overlapsPlaced(AbstractLabel label) {
    for (int j = 0; j < placedLabels.size(); j++) {
      if (labelsConflict(label, (AbstractLabel) placedLabels.get(j))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Does no conflict check itself; overlapsPlaced is the separate test for that.
   */
  public final void addPlacedLabel(AbstractLabel l) {

    l.placed = true;
    placedLabels.add(l);

  }

  public final void hideDuplicateLabels(int index, String name) {

    AbstractLabel current = (AbstractLabel) labels.get(index);

    int max_viewport_edge = Math
        .max(viewMaxX - viewMinX, viewMaxY - viewMinY);

    // Only labels after index are checked. A later label with the same text is skipped if its box
    // lies within min(labelRepeatDistance) of the current one. It is also skipped if that margin
    // reaches the longer view edge.
    for (int i = index + 1; i < labels.size(); i++) {

      AbstractLabel f = (AbstractLabel) labels.get(i);

      if (!f.text.equals(name)) {
        continue;
      }

      // The smaller repeat distance wins: 50 and 80 give a margin of 50 around the current label's
      // box.
      int overlap = Math.min(current.style.labelRepeatDistance, f.style.labelRepeatDistance);

      // Each box's y extent spans both endpoints plus half the height; a margin at least as long
      // as the longer view edge suppresses every later label with the same text.
      if (overlap >= max_viewport_edge
          || PointFunctions.overlap(current.startX - overlap, Math.min(current.startY, current.endY) - current.height / 2 - overlap,
              current.endX + overlap, Math.max(current.startY, current.endY) + current.height / 2+ overlap, f.startX, Math.min(f.startY, f.endY) - f.height / 2,
              f.endX, Math.max(f.startY, f.endY) + f.height / 2)) {

        f.suppressed = true;
      }
    }
  }

  /**
   * Points on the view boundary count as outside because every comparison is inclusive.
   */
  public final boolean isOutsideView(int x, int y) {
    return x <= viewMinX || x >= viewMaxX || y <= viewMinY || y >= viewMaxY;
  }

  /**
   * Each edge is tested only against its own side, x0 and y0 against the minimums and x1 and y1
   * against the maximums: 10..50 in a 0..100 view is inside, x0=0 is outside.
   */
  public final boolean isRectOutsideView(int x0, int y0, int x1, int y1) {
    return x0 <= viewMinX || x1 >= viewMaxX || y0 <= viewMinY || y1 >= viewMaxY;
  }

  @Override
  public final BaseLabelFilter createLabel(GeoIterator iterator,
      TextAccessor text, LabelStyle style, short attrKey,
      CoordinateTransformer transformer, boolean usePixels, short sortOrder, double rotation) throws Exception {
    // Every label here is a LabelFilter owned by this labeler.
    return new LabelFilter(iterator, this, text, style, attrKey, transformer, usePixels, sortOrder, rotation);
  }

  /**
   * Finds f by identity, puts newLabel in its slot and moves f to origIndex: with f at 5 and
   * origIndex 2, newLabel ends at 5 and f at 2. A missing label raises an Error.
   */
  public final void replaceLabel(AbstractLabel f, AbstractLabel newLabel, int origIndex,
      boolean wasPlaced) {

    // replace label in labels list
    int pos = -1;
    for (int i = 0, len = labels.size(); i < len; i++) {
      if (labels.get(i) == f) {
        pos = i;
        break;
      }
    }
    if (pos == -1) {
      throw new Error("Internal Error: Label not found in labels list.");
    }
    labels.set(pos, newLabel);
    labels.set(origIndex, f);

    // replace label in placed list
    if (!wasPlaced) {
      return;
    }

    pos = -1;
    for (int i = 0; i < placedLabels.size(); i++) {
      if (placedLabels.get(i) == f) {
        pos = i;
        break;
      }
    }
    if (pos == -1) {
      throw new Error("Internal Error: Label not found in placed labels list.");
    }
    placedLabels.set(pos, newLabel);

  }

}
