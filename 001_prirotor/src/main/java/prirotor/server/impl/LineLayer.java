/*
 * Draws the line geometry of each object from a GeoIterator after converting it to display
 * coordinates. drawIterator takes one of two paths: plain polylines through Graphics, with points
 * copied into the reused xs and ys arrays, or wide lines through a reused PixelBuffer with a pen
 * size. On either path, a per object color or width is looked up only when a style has values. The
 * Graphics state captured at the start is restored at the end of either path.
 */
package prirotor.server.impl;

import java.awt.Graphics;

import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class LineLayer extends AbstractLineLayer {
  // working variables to reuse
  private final PixelBuffer buffer = new PixelBuffer();
  /**
   * Start at 200 points and grow in ensureCapacity when a longer line arrives.
   */
  private int[] xs = new int[200];
  private int[] ys = new int[200];

  LineLayer(ConfigNode n, MapResources r, boolean shallowClone) throws Exception {
    super(n, r);
  }

  @Override
  public final void drawIterator(Graphics graphics, GeoIterator iter) throws RaveException {
    GraphicsState graphicsState = new GraphicsState(graphics, useAntialiasing());
    graphics.setPaintMode();
    final Graphics g = graphics;
    // scale is fixed point with 256 as 1.0: a default width of 3 at scale 512 gives (3*512)>>8 = 6
    // pixels, and at scale 256 it stays 3.
    int width = (getDefaultWidth() * scale) >> 8;
    graphics.setColor(getDefaultColor());
    // thin lines while interacting, and one pixel wide lines, are drawn as plain polylines
    if ((thinLines && interactive) || !(widthStyle.hasValues() || width > 1)) {
      final GeoIterator fiter = iter;
      GeoObject o = fiter.createGeoObject();
      PointArray l = new PointArray();
      if (colorStyle.hasValues()) {
        while (fiter.next(o)) {
          o.lineGeometry(l);
          toDisplayArray(l);
          g.setColor(getColor(o));

          final int pointCount = l.size();
          // The coordinate arrays only grow and are reused between objects, so only the first
          // pointCount entries are valid for this polyline.
          ensureCapacity(pointCount);
          for (int i = 0; i < pointCount; i++) {
            xs[i] = l.getX(i);
            ys[i] = l.getY(i);
          }
          g.drawPolyline(xs, ys, pointCount);
        }
      } else {
        while (fiter.next(o)) {
          o.lineGeometry(l);
          toDisplayArray(l);

          final int pointCount = l.size();
          ensureCapacity(pointCount);
          for (int i = 0; i < pointCount; i++) {
            xs[i] = l.getX(i);
            ys[i] = l.getY(i);
          }
          g.drawPolyline(xs, ys, pointCount);
        }
      }
      graphicsState.restore();
    } else {
      final GeoIterator fiter = iter;
      GeoObject o = fiter.createGeoObject();
      PointArray l = new PointArray();
      final PixelBuffer buf = buffer;
      buf.graphics = g;
      if (widthStyle.hasValues() || colorStyle.hasValues()) {
        while (fiter.next(o)) {
          o.lineGeometry(l);
          toDisplayArray(l);
          g.setColor(getColor(o));
          // Width is recomputed for each object from its own width style, with the same fixed
          // point scaling.
          width = (getWidth2(o) * scale) >> 8;

          buf.setPenSize(width, width);
          int pointCount = l.size();
          buf.drawPolyline(l, 0, pointCount);
        }
      } else {
        // With no styles, the pen size is set once for all objects.
        buf.setPenSize(width, width);
        while (fiter.next(o)) {
          o.lineGeometry(l);
          toDisplayArray(l);

          int pointCount = l.size();
          buf.drawPolyline(l, 0, pointCount);
        }
      }
      graphicsState.restore();
    }
  }

  /**
   * Grows both arrays to exactly n without copying, since callers refill the entries they use.
   */
  private final void ensureCapacity(int n) {
    if (xs.length < n) {
      xs = new int[n];
      ys = new int[n];
    }
  }
}
