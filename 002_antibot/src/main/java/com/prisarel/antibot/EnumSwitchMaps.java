package com.prisarel.antibot;

// Ordinal slot values used by an enum switch mapping.
class EnumSwitchMaps {
   /**
    * Values are set once at class load and never reassigned in this class.
    */
   private static int highBit = Integer.reverse(1073741824);
   private static int lowBit = 50331648 >>> 56 | 50331648 << -56;
   private static int minBit = Integer.reverse(Integer.MIN_VALUE);
}
