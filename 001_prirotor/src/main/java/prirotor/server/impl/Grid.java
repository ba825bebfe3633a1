package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class Grid {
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
    return x < 0 || y < 0 || x >= columns || y >= rows ? null : cells[x + columns * y];
  }
  
  public Grid(final double west, final double south, final double east, final double north, 
      final double originLon, final double originLat, int countCells) {
    final double midLat = GeoUtils.cosDeg((west + east) / 2);
    final double eps = 1e-8;
    final double width = (east - west), height = north - south;
    // small margin so that points on the border fall inside the grid
    final double margin;
    if (width > midLat * height) {
      margin = width * eps;
      rows = Math.max(1, countCells);
      columns = Math.max(1, (int)Math.ceil(midLat * (height + margin) / (width + margin) * countCells));
    } else {
      margin = midLat * height * eps;
      columns = Math.max(1, countCells);
      rows = Math.max(1, (int)Math.ceil((width + margin) / (midLat * (height + margin)) * countCells));
    }
    
    cells = new GridCell[columns * rows];
    key = GeoUtils.pack(originLat, originLon);

    originX = west - margin;
    originY = south - margin;
    cellWidth = (height + margin * 2) / columns;
    cellHeight = (width + margin * 2) / rows;
  }
  
  static long offsetCell(long cell, int dx, double offX, double offY) {
    return GeoUtils.pack(GeoUtils.latitude(cell) + offX * dirCos[dx], GeoUtils.longitude(cell) + offY * dirSin[dx]);
  }
    
  final GridCell[] cells;
  final int columns;
  final long key;
  final double originY;
    
  static final int[] neighborDx = new int[] { 1, 1, 0, -1, -1, -1, 0, 1 };
  static final int[] neighborDy = new int[] { 0, 1, 1, 1, 0, -1, -1, -1 };
  private final static double sqrt2div2 = Math.sqrt(2) / 2;
  private static final double dirCos[] = new double[] { 1, sqrt2div2, 0, -sqrt2div2, -1, -sqrt2div2, 0, sqrt2div2 },
      dirSin[] = new double[] { 0, sqrt2div2, 1, sqrt2div2, 0, -sqrt2div2, -1, -sqrt2div2 };
}
