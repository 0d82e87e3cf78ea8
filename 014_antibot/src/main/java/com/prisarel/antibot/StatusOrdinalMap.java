/*
 * At class load, bit reversal sets firstStatusValue to 1 and secondStatusValue to 2.
 */
package com.prisarel.antibot;

class StatusOrdinalMap {
	 private static int firstStatusValue;
	 private static int secondStatusValue;
static {
  firstStatusValue = Integer.reverse(Integer.MIN_VALUE);
  secondStatusValue = Integer.reverse(1073741824);
}
}
