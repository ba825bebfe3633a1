/*
 * Immutable 2D vector with x as east and y as north; subtract returns a new vector of the
 * differences.
 */
package prirotor.server.impl;

public final class Vec2D {
  	public final double x, y;
  	public Vec2D(final double east, final double north) {
      this.x = east;
      this.y = north;
    }
    
    @Override
    public final String toString() {
      return "{x: " + x + ", y: " + y + "}";
    }
    
    public final Vec2D subtract(final Vec2D p2) {
      return new Vec2D(x - p2.x, y - p2.y);
    }
}
