/*
 * Fills the switch table held in FlagHolder, not this class's own table field, when the class is
 * first initialized, giving each ProtocolMode ordinal its case number; a constant missing at run
 * time is skipped by catching NoSuchFieldError.
 */
package com.prisarel.antibot;

class EnumSwitchMap9 {
   static int[] table;
   private static int flag;

   // Maps ProtocolMode ordinals to their switch case labels.
   static {
      FlagHolder.limit = 1048576 >>> 20 | 1048576 << ~20 + 1;
      FlagHolder.mask = (1024 >>> 41 | 1024 << -41) & ~0;
      // Sized from values(), so every ordinal has a slot; any constant not assigned below keeps
      // the default 0.
      FlagHolder.switchMap = new int[ProtocolMode.values().length];
      try {
         FlagHolder.switchMap[ProtocolMode.FIRST_CASE.ordinal()] = FlagHolder.limit;
      } catch (NoSuchFieldError e) {
      }
      try {
         FlagHolder.switchMap[ProtocolMode.SECOND_CASE.ordinal()] = FlagHolder.mask;
      } catch (NoSuchFieldError e) {
      }
   }
}
