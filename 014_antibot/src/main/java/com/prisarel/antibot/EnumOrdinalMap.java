/*
 * Sets three private static ints once at class load: bit reversal and rotation give
 * secondMappedValue 1, firstMappedValue 2 and thirdMappedValue 3.
 */
package com.prisarel.antibot;

class EnumOrdinalMap {
	 private static int secondMappedValue;
	 private static int firstMappedValue;
	 private static int thirdMappedValue;
static {
  secondMappedValue = Integer.reverse(Integer.MIN_VALUE);
  firstMappedValue = 4096 >>> 203 | 4096 << -203;
  thirdMappedValue = Integer.reverse( -1073741824);
}
}
