package com.prisarel.antibot;

public class BitConstants2 {
   private static int secondary;
   private static int primary;
   public static final int PRIMARY;

   static {
      primary = Integer.reverse(2119237632);
      secondary = Integer.reverse(-1610612736);
      PRIMARY = primary;
      SharedBitConstants.SECONDARY = secondary;
   }
}
