/*
 * Holds package-level static state: an int array and two private ints.
 */
package com.prisarel.antibot;

class SharedState2 {
  static int[] buffer;
  private static int counter;
  private static int limit;
}
