/*
 * Holds a point whose x and y are folded into the range from zero up to a per-axis period, while z
 * is kept unchanged; each period is wrapPeriod times that axis's scale.
 */
package com.prisarel.antibot;

public class WrappedCoordinates {

  private static double wrapPeriod =
      Double.longBitsToDouble(Long.reverse(1780085320252166146L));
  private static int scaleX = Integer.reverse(1073741824);
  private static int scaleY = Integer.MIN_VALUE >>> 61 | Integer.MIN_VALUE << ~61 + 1;
  private final double x;

  public double getZ() {
    return this.z;
  }

  /**
   * Drops the sign, then subtracts whole periods: with a period of 10, -25 becomes 25 - 2 * 10 =
   * 5. A zero period yields NaN.
   */
  protected double wrap(double value, int variable) {
    double period = variable * wrapPeriod;
    double absoluteValue = Math.abs(value);
    return absoluteValue - (Math.floor(absoluteValue / period) * period);
  }

  public double getY() {
    return this.y;
  }

  public double getX() {
    return this.x;
  }

  private final double y;
  private final double z;

  public WrappedCoordinates(double x, double y, double z) {
    this.x = wrap(x, scaleX);
    this.y = wrap(y, scaleY);
    this.z = z;
  }
}
