/*
 * Holds a position whose x and y are reduced by wrap at construction, while z is kept exactly as
 * given.
 */
package com.prisarel.antibot;

public class WrappedPosition {

  private static int xIndex = (65536 >>> 239 | 65536 << ~239 + 1) & ~0;
  private final double wrappedX;
  private static double period;
  private final double z;
  private final double wrappedY;
  private static int yIndex = 4096 >>> 138 | 4096 << ~138 + 1;

  static {
    period = Double.longBitsToDouble(Long.reverse(1780085320252166146L));
  }

  /**
   * Returns |base| modulo multiplier * period, so the result lies in [0, range) and the sign is
   * lost. For example, with a range of 10, a base of -23 gives 23 - 2*10 = 3. A zero range divides
   * by zero and yields NaN.
   */
  protected double wrap(double base, int multiplier) {
    double range = multiplier * period;
    double abs = Math.abs(base);
    double cycles = Math.floor(abs / range);
    double wrapped = abs - cycles * range;
    return wrapped;
  }

  public WrappedPosition(double x, double y, double z) {
    this.wrappedX = wrap(x, xIndex);
    this.wrappedY = wrap(y, yIndex);
    this.z = z;
  }

  public double getWrappedX() {
    return this.wrappedX;
  }

  public double getZ() {
    return this.z;
  }

  public double getWrappedY() {
    return this.wrappedY;
  }

}
