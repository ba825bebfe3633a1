package prirotor.server.impl;

import gnu.trove.list.array.TLongArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class Grid {
  /**
   * Cells are ordered by squared distance only. Both values are non-negative squares, so the
   * difference cannot overflow.
   */
  public static final class GridCell implements Comparable {
    long key;
    long dist;
    
    @Override
    public final int compareTo(@NonNull Object o) {
      GridCell other = (GridCell)o;
      final long d = dist - other.dist; 
      return d < 0 ? -1 : d > 0 ? 1 : 0;
    }
    
    public GridCell(long key, long dist) {
      this.key = key;
      this.dist = dist;
    }
  }
  
  public final double originX, cellWidth, cellHeight;
  public final int rows;
  
  @Nullable
  GridCell cellAt(int x, int y) {
    // Returns null both outside the grid and for a cell that holds no point.
    return x < 0 || y < 0 || x >= columns || y >= rows ? null : cells[x + columns * y];
  }
  
  /**
   * The longer side (width scaled by the cosine of the middle latitude) gets countCells cells, and
   * the other side proportionally fewer, at least one. Example: 0..2 east, 50..51 north and 10
   * cells give 10 columns and 8 rows.
   */
  public Grid(final double west, final double south, final double east, final double north, 
      final double originLon, final double originLat, int countCells) {
    final double midLat = GeoUtils.cosDeg((south + north) / 2);
    final double eps = 1e-8;
    final double width = (east - west), height = north - south;
    // small margin so that points on the border fall inside the grid
    final double margin;
    if (midLat * width > height) {
      margin = width * eps;
      columns = Math.max(1, countCells);
      rows = Math.max(1, (int)Math.ceil((height + margin) / (midLat * (width + margin)) * countCells));
    } else {
      margin = height * eps;
      rows = Math.max(1, countCells);
      columns = Math.max(1, (int)Math.ceil(midLat * (width + margin) / (height + margin) * countCells));
    }
    
    cells = new GridCell[columns * rows];
    // Packed origin; each cell keeps the point with the largest squared distance from it.
    key = GeoUtils.pack(originLat, originLon);

    originX = west - margin;
    originY = south - margin;
    cellWidth = (width + margin * 2) / columns;
    cellHeight = (height + margin * 2) / rows;
  }
  
  /**
   * Moves a packed point by offX degrees of longitude and offY of latitude in direction dx.
   * Direction 0 is east, counting counterclockwise in 45-degree steps, and diagonals use √2/2 of
   * each offset.
   */
  static long offsetCell(long cell, int dx, double offX, double offY) {
    return GeoUtils.pack(GeoUtils.latitude(cell) + offY * dirSin[dx], GeoUtils.longitude(cell) + offX * dirCos[dx]);
  }

  /** Puts a point into its cell, which keeps the point farthest from the origin. */
  public final void add(long point) {
    // Points outside the box are clamped into the edge cells.
    final int x = Math.min(columns - 1, Math.max(0, (int)((GeoUtils.longitude(point) - originX) / cellWidth)));
    final int y = Math.min(rows - 1, Math.max(0, (int)((GeoUtils.latitude(point) - originY) / cellHeight)));
    final GridCell cell = new GridCell(point, GeoUtils.squaredDistance(point, key));
    final GridCell old = cells[x + columns * y];
    // On equal distance the earlier point stays.
    if (old == null || old.compareTo(cell) < 0) {
      cells[x + columns * y] = cell;
    }
  }

  /**
   * The outline of the cells that hold points, traced counterclockwise from the first of them in
   * the lowest row: the point of each cell on the way, moved half a cell towards an empty
   * neighbour. Empty when no cell holds a point.
   */
  @NonNull
  public final TLongArrayList border() {
    final TLongArrayList result = new TLongArrayList();
    int start = 0;
    // With no point at all, start reaches cells.length and the loop below never runs.
    while (start < cells.length && cells[start] == null) {
      start++;
    }
    int x = start % columns, y = start / columns;
    // the neighbour the search around a cell begins after: empty, below the first cell
    int back = 6;
    int firstMove = -1;
    // The step limit ends the trace if it never returns to the first cell.
    for (int steps = 0; start < cells.length && steps <= 4 * cells.length; steps++) {
      int move = -1;
      // Scans the other seven neighbours counterclockwise, starting after back. A lone cell finds
      // none and yields a single point.
      for (int i = 1; i < 8 && move < 0; i++) {
        final int d = (back + i) % 8;
        if (cellAt(x + neighborDx[d], y + neighborDy[d]) != null) {
          move = d;
        }
      }
      // back at the first cell, leaving it the same way again: the outline is closed
      if (firstMove >= 0 && x + columns * y == start && move == firstMove) {
        break;
      }
      // The point is moved half a cell towards back, which is an empty neighbour.
      result.add(offsetCell(cells[x + columns * y].key, back, cellWidth / 2, cellHeight / 2));
      if (move < 0) {
        break;
      }
      if (firstMove < 0) {
        firstMove = move;
      }
      x += neighborDx[move];
      y += neighborDy[move];
      // the empty neighbour looked at just before the move, seen from the new cell
      back = (move + 6 - (move & 1)) % 8;
    }
    return result;
  }
    
  final GridCell[] cells;
  final int columns;
  final long key;
  final double originY;
    
  /**
   * Eight neighbours counterclockwise from east, with y growing northwards. The indices must match
   * dirCos and dirSin.
   */
  static final int[] neighborDx = new int[] { 1, 1, 0, -1, -1, -1, 0, 1 };
  static final int[] neighborDy = new int[] { 0, 1, 1, 1, 0, -1, -1, -1 };
  private final static double sqrt2div2 = Math.sqrt(2) / 2;
  private static final double dirCos[] = new double[] { 1, sqrt2div2, 0, -sqrt2div2, -1, -sqrt2div2, 0, sqrt2div2 },
      dirSin[] = new double[] { 0, sqrt2div2, 1, sqrt2div2, 0, -sqrt2div2, -1, -sqrt2div2 };
}
