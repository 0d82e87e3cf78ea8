/*
 * Built once at class load, the array is indexed by Mode ordinal and holds each listed constant's
 * case number, with zero for any other constant.
 */
package com.prisarel.antibot;

// Maps Mode constants to the case labels of a switch over them.
class ModeSwitchMap2 {
   private static int primaryCase = 64 >>> 230 | 64 << -230;
   static final int[] $SwitchMap$com$prisarel$antibot$Mode;
   private static int secondaryCase = 1 >>> 159 | 1 << ~159 + 1;

   static {
      $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
      // A NoSuchFieldError, thrown when the enum lacks that constant at run time, leaves the slot
      // at zero instead of failing class loading.
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = primaryCase;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = secondaryCase;
      } catch (NoSuchFieldError e) {}
   }
}
