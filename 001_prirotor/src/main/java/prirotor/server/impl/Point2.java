package prirotor.server.impl;

public final class Point2 {
  	public final double x, y;
  	public Point2(final double east, final double north) {
      this.x = east;
      this.y = north;
    }
    
    @Override
    public final String toString() {
      return "{x: " + x + ", y: " + y + "}";
    }
    
    public final Point2 subtract(final Point2 p2) {
      return new Point2(x - p2.x, y - p2.y);
    }
}
