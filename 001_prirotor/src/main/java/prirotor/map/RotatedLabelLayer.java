package prirotor.map;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import prirotor.GeoIterator;
import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.server.impl.AbstractLabelLayer;
import prirotor.server.impl.LabelData;
import prirotor.server.impl.PlatformSpecifics;

/**
 * A label layer showing rotated labels.
 */
public final class RotatedLabelLayer extends AbstractLabelLayer {
  /**
   * Constructs a LabelLayer from the configuration.
   * 
   * @param config the configuration
   * @param resources the MapResources of the map to which this layer belongs
   * @throws Exception if construction fails
   */
  public RotatedLabelLayer(ConfigNode config, MapResources resources) throws Exception {
    super(config, resources);
  }
  
  /**
   * Always returns true.
   */
  @Override
  protected final boolean isRotated() {
    return true;
  }

  /**
   * Draws rotated labels on the Graphics object.
   * 
   * @param g the Graphics object
   * @param features the data
   * @throws RaveException if drawing fails
   */
  @Override
  public final void drawIterator(Graphics g, GeoIterator features) throws RaveException {
    g.setColor(getTextColor());
    g.setPaintMode();

    // Metrics are filled once per font before any label is drawn, so font switches inside the loop
    // need no new metrics.
    textAccessor.calculateMetrics(g);

    // The current antialias state is saved so it can be put back after drawing, when this layer
    // changed it.
    boolean oldRendering = PlatformSpecifics.isAntialiased(g);
    
    // set rendering hints
    if(antialiasingSet) {
      PlatformSpecifics.setAntialias(g, antialiasing);
    }

    // cast the Graphics context to a Graphics2D context
    // note: the methods of Graphics2D do the same as those of Graphics except
    // for the rotating methods
    Graphics2D g2 = (Graphics2D) g;

    // draw the labels
    int x, y;
    LabelData labelData;
    while(labelRenderer.hasNextLabel()) {
      // get the next label
      labelData = labelRenderer.getLabel();

      // suppressed labels are skipped
      if(labelData.suppressed) {
        continue;
      }

      // set the respective font
      g2.setFont(textAccessor.getFont(labelData.geoObject));
      
      // calculate the draw coordinates of the label
      x = labelData.anchorX - labelData.width / 2;
      // The text baseline sits half the label height below the anchor and the left edge half the
      // width to its left, so the label is centred on the anchor; a 40x10 label at anchor (100,50)
      // starts at (80,54).
      y = labelData.anchorY + labelData.height / 2 - 1;

      // draw the label plain or suppressed
      String text = labelData.text;
      // This branch never runs, since suppressed labels were skipped above.
      if(labelData.suppressed) {
        g.setColor(Color.lightGray);
      }
      
      // the angle is given in tenths of a degree
      double radAngle = Math.PI * -labelData.offset / 1800.0;
      // Rotating about the anchor keeps the centred label on its anchor point; the matching rotate
      // below undoes it so the next label starts unrotated.
      g2.rotate(radAngle, labelData.anchorX, labelData.anchorY);
      if(getHaloColor() != null) {
        g.setColor(getHaloColor());
        // The halo is the text drawn one pixel off in each of the four directions, under the final
        // text drawn in the text colour.
        g2.drawString(text, x - 1, y); 
        g2.drawString(text, x + 1, y); 
        g2.drawString(text, x, y - 1); 
        g2.drawString(text, x, y + 1);
        g.setColor(getTextColor());
      }
      g2.drawString(text, x, y);
      g2.rotate(-radAngle, labelData.anchorX, labelData.anchorY);
      if(labelData.suppressed) {
        g.setColor(getTextColor());
      }
    }
    
    // reset old rendering hints
    if(antialiasingSet) {
      // Restores the antialias state saved before the loop, so later layers draw as before.
      PlatformSpecifics.setAntialias(g, oldRendering);
    }
  }
  
}
