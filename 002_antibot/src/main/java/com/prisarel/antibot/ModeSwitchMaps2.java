package com.prisarel.antibot;

// Ordinal slot values used by an enum switch mapping.
class ModeSwitchMaps2 {
   /**
    * Values are set once at class load and never reassigned in this class.
    */
   private static int flagA = 1 >>> 224 | 1 << ~224 + 1;
   private static int flagB = Integer.reverse(1073741824);
}
