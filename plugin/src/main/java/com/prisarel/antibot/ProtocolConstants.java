/*
 * Exposes two public constants copied in the static block from private fields set by
 * Integer.reverse of literals.
 */
package com.prisarel.antibot;

public class ProtocolConstants {
   private static int limitFlag;
   public static final int defaultFlag;
   private static int baseFlag;
   public static final int defaultLimit;

   static {
      baseFlag = Integer.reverse(2119237632);
      limitFlag = Integer.reverse(-1610612736);
      defaultFlag = baseFlag;
      defaultLimit = limitFlag;
   }
}
