/*
 * Holds two public constants copied from private fields during class initialization; the field
 * initializers run first because they come before the static block in the source.
 */
package com.prisarel.antibot;

public class ProtocolVersions {

   public static final int ATTRIBUTE_MAX;
   private static int rawLow = Integer.reverse(2119237632);
   private static int rawHigh = Integer.reverse(-1610612736);
   public static final int ATTRIBUTE_MIN;


   static {
      ATTRIBUTE_MIN = rawLow;
      ATTRIBUTE_MAX = rawHigh;
   }
}
