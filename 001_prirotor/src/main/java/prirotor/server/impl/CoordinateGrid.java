/*
 * Holds the coordinate bounds for a length unit type. Unit types 0, 1 and 2 each get fixed X and Y
 * ranges, and each axis scale is that range divided by 32768.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Coordinate ranges and grid scales for a length unit.
 */
public final class CoordinateGrid {
  final double rangeX;
  final double rangeY;
  final double scaleX;
  final double scaleY;
  @NonNull
  final DistanceUnit units;
  
  public CoordinateGrid(int unitType) {
    this.units = new DistanceUnit(unitType);
    switch (unitType) {
      case 0:
        this.rangeX = 180.0;
        this.rangeY = 90.0;
        break;
      case 1:
        this.rangeX = 1E07;
        this.rangeY = 1E07;
        break;
      case 2:
        this.rangeX = 3E07;
        this.rangeY = 3E07;
        break;
      default: throw new IllegalArgumentException("Unknown length unit: " + unitType);
    }
    // For example, unit type 0 gives scaleX = 180 / 32768 ≈ 0.0055.
    this.scaleX = rangeX / 32768.0;
    this.scaleY = rangeY / 32768.0;
  }
  
  static int floorToInt(final double x) {
    if (x >= 0)
      return (int)x;
    // A cast truncates toward zero, so negative values need Math.floor: -1.5 becomes -2, not -1.
    return (int)Math.floor(x); 
  }
}
