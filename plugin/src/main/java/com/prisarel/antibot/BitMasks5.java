/*
 * Static holder for four private int fields and a package-visible int array, which is null until
 * assigned.
 */
package com.prisarel.antibot;

class BitMasks5 {
   private static int mask;
   private static int shift;
   private static int limit;
   private static int code;
   static int[] table;
}
