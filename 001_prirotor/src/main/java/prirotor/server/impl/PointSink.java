/*
 * Receiver for drawn geometry: multi-lines, single lines with a width, and sized points, each with
 * a label.
 */
package prirotor.server.impl;

import java.util.ArrayList;

public interface PointSink {
  void writeMultiLine(ArrayList<double[]> lons, ArrayList<double[]> lats, String label);
  void writeLine(double[] lons, double[] lats, double width, String label);
  void writePoint(double lon, double lat, double size, String label);
}
