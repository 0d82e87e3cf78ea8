/*
 * Holds a package-visible int array and private int fields, with no methods.
 */
package com.prisarel.antibot;

class ConstantTable4 {

  static int[] values;
  private static int typeA;
  private static int typeC;

  private static int typeD;

  private static int reversedMask;
}
