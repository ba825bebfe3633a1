package prirotor.server.impl;

import java.awt.Graphics;
import java.awt.Point;

import prirotor.map.geoobjects.CustomGeoObject;
import prirotor.map.geoobjects.CustomSymbol;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;

/**
 * Places custom symbols in a grid so that they don't overlap, and draws them.
 * <p />
 * A symbol whose cell is occupied is moved to the first free cell found by a
 * spiral search around its original cell.
 *
 * @see #placeSymbol(CustomSymbol, int, int, int, int, int, int)
 */

public final class SymbolPlacer {
    /**
     * Symbol matrix storing the placed symbols.
     */
    public CustomSymbol[][] symbolGrid;
    public int gridWidth;
    public int gridHeight;
    /**
     * Width in pixels of a cell in `symbolGrid`.
     */
    public int cellWidth = 25;
    /**
     * Height in pixels of a cell in `symbolGrid`.
     */
    public int cellHeight = 25;
    /**
     * Defines if leader lines should be drawn from the original position of
     * the symbols or not.
     */
    public boolean showLeaderLines = false;
    /**
     * Color of the leader lines if `showLeaderLines` is <code>true</code>.
     */
    public ColorSpec leaderLineColor = null;
    public boolean clipToView = false;
    /**
     * The x in pixels of the origin of the symbol matrix.
     */
    public int originX = -1;
    /**
     * The y in pixels of the origin of the symbol matrix.
     */
    public int originY = -1;
    public int placedCount;
    /**
     * Symbols handled by
     * {@link #placeSymbol(CustomSymbol, int, int, int, int, int, int) placeSymbol()}
     * are stored in this list.
     */
    public final ObjectArray placedSymbols = new ObjectArray();
    public final CustomSymbol probeSymbol = new CustomSymbol();

    public CoordinateTransformer transformer;
    public int[] boundsMin = new int[2];
    public int[] boundsMax = new int[2];


    /**
     * Checks if the display bounds of an object overlap the given view bounds.
     *
     * @param go Object to check.
     * @param vmin Minimum corner of the view in pixels.
     * @param vmax Maximum corner of the view in pixels.
     * @return true if the bounds overlap.
     */
    public boolean isWithinView(CustomGeoObject go, int vmin[], int vmax[]) {
      // Calculate display bounds from geographic coordinates
      go.displayBounds(boundsMin,boundsMax,transformer);
      return boundsOverlap(boundsMin,boundsMax,vmin,vmax);
    }

    /**
     * a and b are the minimum and maximum corners of one box, c and d of the other; boxes that
     * only touch along an edge count as overlapping.
     */
    public static boolean boundsOverlap(int a[], int b[],int c[],int d[]) {
      if ((a[0] <= d[0]) &&
          (a[1] <= d[1]) &&
          (b[0] >= c[0]) &&
          (b[1] >= c[1]))
        return true;
      else 
        return false;
    }

    public void drawSymbol(Graphics g, CustomSymbol symbol, int x, int y) {
        if (showLeaderLines) {
          // Leader lines
          g.setColor(leaderLineColor.color);
          int pos[] = new int[2];
          double wpos[] = { symbol.getPositionX(), symbol.getPositionY() };
          transformer.geo2display(wpos,pos);
        
          // Retrieve symbol offset
          symbol.displayBounds(boundsMin,boundsMax,transformer);
          
          // Draw from snapped position to original position
          g.drawLine(pos[0],pos[1],x+(boundsMin[0]+boundsMax[0])/2,y+(boundsMin[1]+boundsMax[1])/2);
        }
        symbol.drawSnappedSymbol(g, transformer, x, y);
    }

    
    
   /**
    * Places a symbol in the symbol grid.
    * <p />
    * Starting at cell <code>[xi, yi]</code>, the grid is walked in a spiral until
    * a free cell inside the grid is found, where the symbol is stored. The
    * spiral starts towards the cell edge nearest to the pixel position
    * <code>[x, y]</code>.
    *
    * @param symbol Symbol to be placed
    * @param xi Column of the start cell.
    * @param yi Row of the start cell.
    * @param sw Width of the grid, in cells.
    * @param sh Height of the grid, in cells.
    * @param x X of the symbol in pixels.
    * @param y Y of the symbol in pixels.
    */
    public void placeSymbol(CustomSymbol symbol, int xi, int yi, int sw, int sh, int x, int y) {
      // Position in pixels inside the start cell
      int stepX = x-originX-xi*cellWidth;
      int stepY = y-originY-yi*cellHeight;
      // Distances to the far edges of the cell
      int upDown = cellHeight-stepY;
      int leftRight = cellWidth-stepX;

      // Distances to the nearest vertical and horizontal cell edges
      int cornerX = Math.min(stepX, leftRight);
      int cornerY = Math.min(stepY, upDown);

      // Determine start direction and turning direction of the spiral
      int direction;
      boolean clockwise;
      // The spiral starts towards the nearer edge, and clockwise chooses whether it turns clockwise
      // (direction increases) or anticlockwise.
      if (cornerX < cornerY) {
	// Start horizontally, towards the nearest edge
	direction = (cornerX == leftRight) ? 1 : 3;
        clockwise = (direction == 1) ? (cornerY == upDown) : (cornerY == stepY);
      } else {
        // Start vertically, towards the nearest edge
	direction = (cornerY == stepY) ? 0 : 2;
        clockwise = (direction == 0) ? (cornerX == leftRight) : (cornerX == stepX);
      }
      Options opt = new Options(direction, clockwise);

	// Search for symbol placement
	Point diff;
	// Record the symbol in the list of placed symbols
	placedSymbols.add(symbol);
	// The first step is taken before any cell is tested, so the start cell itself is never used
	// even when free.
	do {
          diff = new Point(0, 0);
	  // Spiral legs run 1, 1, 2, 2, 3, 3, …: the leg length grows after every second turn, toggled
	  // by secondLeg.
	  opt.stepsLeft--;
	  if (opt.stepsLeft == 0) {
	    opt.direction += opt.clockwise ? 1 : -1;
		if (opt.direction == 4) opt.direction = 0;
		if (opt.direction == -1) opt.direction = 3;
	      if (opt.secondLeg) {
	        opt.secondLeg = false;
	        opt.legLength++;
	      } else {
	        opt.secondLeg = true;
	      }
	      opt.stepsLeft = opt.legLength;
	    }
	    switch (opt.direction) {
	      case 0: // Up
	        diff.y = -1;
	        break;
	      case 1: // Right
	        diff.x = 1;
	        break;
	      case 2: // Down
	        diff.y = 1;
	        break;
	      case 3: // Left
	        diff.x = -1;
		break;
	      default:
	        break;
	    } // End switch
	    xi += diff.x;
	    yi += diff.y;
	  }
        // The loop ends only at a free cell inside the grid; with no free cell left it never ends.
        while ((xi < 0) || (yi < 0) ||
               (xi >= sw) || (yi >= sh) ||
	       (symbolGrid[xi][yi] != null));
	symbolGrid[xi][yi] = symbol;
    }

}
