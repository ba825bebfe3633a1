/*
 * Stores 2D points as interleaved x,y doubles in one growable array, with pointCount marking how
 * many points are in use; the array's capacity can exceed that count. Point index i maps to
 * offsets 2i and 2i+1 throughout. Growth goes through resize, which calls reserve to enlarge the
 * array by about one and a half times, so repeated add calls do not reallocate each time.
 * Shrinking only lowers the count and keeps the array.
 */
package prirotor.geometry;

/**
 * A list of 2D points (double)
 */
public final class PointArray2D {
  private double[] coords;
  private int pointCount;

  /**
   * Shared by every empty instance; any growth replaces it with a new array, so writes never land
   * in it.
   */
  private static double[] EMPTY_COORDS = new double[0];

  public PointArray2D() {
    pointCount = 0;
    coords = EMPTY_COORDS;
  }

  public PointArray2D(double[] coords) {
    // An odd-length input drops its trailing value: a length of 5 gives 2 points and copies 4
    // doubles.
    this.pointCount = coords.length / 2;
    this.coords = new double[pointCount << 1];
    System.arraycopy(coords, 0, this.coords, 0, pointCount << 1);

  }

  public PointArray2D(double x0, double y0) {
    pointCount = 1;
    coords = new double[pointCount << 1];
    set(0, x0, y0);
  }

  public PointArray2D(double x0, double y0, double x1, double y1) {
    pointCount = 2;
    coords = new double[pointCount << 1];
    set(0, x0, y0);
    set(1, x1, y1);
  }

  /*
   * Return the number of points in the seq.
   */
  public final int size() {
    return pointCount;
  }

  /*
   * Resize the seq to hold size points
   */
  public final void resize(int size) {
    // Grows only when capacity is short, to size*3/2+2 points: resize(4) on a 3-point array
    // reserves 8 points (16 doubles). Shrinking keeps the array and its stale values past size.
    if ((size << 1) > coords.length) {
      reserve(size * 3 / 2 + 2);
    }
    pointCount = size;
  }

  public final void reserve(int size) {
    // Requests below the current count are ignored, and capacity never shrinks; only the first
    // pointCount points are carried over, so new slots start at 0.0.
    if (size < pointCount) {
      return;
    }
    if ((size << 1) > coords.length) {
      double[] newCoords = new double[size << 1];
      System.arraycopy(coords, 0, newCoords, 0, pointCount << 1);
      coords = newCoords;
    }
  }


  /**
   * Returns a new two-element array, so writing to it does not change the stored point.
   */
  public final double[] get(int i) {
    double[] coord;
    coord = new double[2];
    coord[0] = coords[i << 1];
    coord[1] = coords[(i << 1) + 1];
    return coord;
  }

  public final void set(int i, double x, double y) {
    coords[i << 1] = x;
    coords[(i << 1) + 1] = y;
  }

  /**
   * Takes a PointArray2D rather than Object, so it does not override Object.equals; with !=
   * comparison, NaN never matches and 0.0 matches -0.0.
   */
  public final boolean equals(PointArray2D other) {
    if (size() != other.size()) {
      return false;
    }
    int coordsSize = size() << 1;
    for (int i = 0; i < coordsSize; i++) {
      if (coords[i] != other.coords[i]) {
        return false;
      }
    }
    return true;
  }

  public final void copy(PointArray2D source, int src_index, int range, int dest_index) {
    // Point indices are doubled into array offsets; growing first keeps the write within capacity,
    // and the size is never lowered here.
    if (size() < dest_index + range) {
      resize(dest_index + range);
    }
    System.arraycopy(source.coords, 2 * src_index, coords, 2 * dest_index, range << 1);
  }

  public final void copy(PointArray2D source) {
    copy(source, 0, source.size(), 0);
  }

  public final void add(double x, double y) {
    // Resizing first makes size()-1 the index of the new point.
    resize(size() + 1);
    setX(size() - 1, x);
    setY(size() - 1, y);
  }

  public final void remove(int i) {
    // Shifts every later coordinate two slots left over point i, then drops the last point;
    // capacity is unchanged.
    for (int j = i << 1; j < ((size() - 1) << 1); j++) {
      coords[j] = coords[j + 2];
    }

    resize(size() - 1);

  }

  public final double getX(int i) {
    return coords[i * 2];
  }

  public final void setX(int i, double x) {
    coords[i * 2] = x;
  }

  public final double getY(int i) {
    return coords[i * 2 + 1];
  }

  public final void setY(int i, double y) {
    coords[i * 2 + 1] = y;
  }

  /**
   * Leaves mins and maxs untouched when empty; index 0 of each holds x and index 1 holds y.
   */
  public final void bounds(double[] mins, double[] maxs) {
    int size;
    if ((size = size()) == 0) {
      return;
    }
    mins[0] = getX(0);
    maxs[0] = getX(0);
    mins[1] = getY(0);
    maxs[1] = getY(0);
    for (int i = 1; i < size; i++) {
      mins[0] = Math.min(mins[0], getX(i));
      maxs[0] = Math.max(maxs[0], getX(i));
      mins[1] = Math.min(mins[1], getY(i));
      maxs[1] = Math.max(maxs[1], getY(i));
    }
  }

}
