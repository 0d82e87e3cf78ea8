/*
 * Two int masks, each computed once at class load with Integer.reverse.
 */
package com.prisarel.antibot;

public class FlagConstants4 {


  static int lowValue = Integer.reverse(2119237632);
  static int highValue = Integer.reverse(-1610612736);
  /**
   * Assigned from non-constant fields, so javac does not inline these into other classes.
   */
  public static final int LOW_MASK = lowValue;
  public static final int HIGH_MASK = highValue;
}
