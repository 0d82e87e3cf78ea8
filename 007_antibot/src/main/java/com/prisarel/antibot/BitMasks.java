/*
 * Computes two integer constants once, in a static initializer, and publishes them through public
 * final fields.
 */
package com.prisarel.antibot;

public class BitMasks {

  public static final int HIGH_BITS;
  public static final int LOW_BITS;

  private static int highBits;
  private static int lowBits;

  static {
    highBits = Integer.rotateRight(0b10100000, 197);
    lowBits = Integer.reverse(2119237632);

    HIGH_BITS = highBits;
    LOW_BITS = lowBits;
  }
}
