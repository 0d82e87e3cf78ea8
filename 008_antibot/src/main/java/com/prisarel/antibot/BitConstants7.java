/*
 * Loading the class runs a static block that stores bit-reversed int constants into four static
 * fields of FlagConstants4. Its own three static fields stay at zero.
 */
package com.prisarel.antibot;

public class BitConstants7 {

   public static int highMask;
   private static int signMask;
   private static int lowMask;

   static {
      FlagConstants4.lowValue = Integer.reverse(2119237632);
      FlagConstants4.highValue = Integer.reverse(-1610612736);
      // Each mask gets the value that was just assigned, so lowMask equals lowValue and highMask
      // equals highValue.
      FlagConstants4.lowMask = FlagConstants4.lowValue;
      FlagConstants4.highMask = FlagConstants4.highValue;
   }
}
