/*
 * Holds a point whose x and y are folded into fixed ranges when it is built, while depth is kept
 * as given; all three fields are final.
 */
package com.prisarel.antibot;

public class WrappedPoint {

  private static double wrapPeriod = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
  /**
   * The x and y axes take separate period counts, so each axis can wrap over its own range.
   */
  private static int xPeriods = Integer.reverse(1073741824), yPeriods = Integer.reverse(536870912);
  private final double wrappedX;
  private final double wrappedY;
  private final double depth;

  public double getDepth() {
    return depth;
  }

  // Maps the magnitude of a coordinate into [0, wrapCount * wrapPeriod).
  protected double wrapCoordinate(double coordinate, int wrapCount) {
    double period = wrapCount * wrapPeriod;
    coordinate = Math.abs(coordinate);
    // For a period of 10, -23 becomes 23 and then 23 - floor(2.3) * 10 = 3, so -23 and 23 map to
    // the same value.
    return coordinate - Math.floor(coordinate / period) * period;
  }

  public double getWrappedY() {
    return wrappedY;
  }

  public double getWrappedX() {
    return wrappedX;
  }

  public WrappedPoint(double x, double y, double d) {
    wrappedX = wrapCoordinate(x, xPeriods);
    wrappedY = wrapCoordinate(y, yPeriods);
    depth = d;
  }
}
