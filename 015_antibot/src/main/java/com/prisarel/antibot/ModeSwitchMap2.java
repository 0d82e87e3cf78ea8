/*
 * Holds one case number for each Mode constant, indexed by ordinal, in an array sized from
 * Mode.values(). The static initializer computes the three case values before it fills the array.
 */
package com.prisarel.antibot;

class ModeSwitchMap2 {
   private static int secondaryCase;
   private static int primaryCase = (8 >>> 35 | 8 << ~35 + 1) & ~0;
   private static int tertiaryCase;
   static final int[] $SwitchMap$com$prisarel$antibot$Mode;

   static {
      secondaryCase = (8192 >>> 204 | 8192 << ~204 + 1) & ~0;
      tertiaryCase = Integer.reverse(-1073741824);
      $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
      // Each store sits in its own try so that a constant missing at runtime only leaves its entry
      // at zero and the other stores still run.
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = primaryCase;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = secondaryCase;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$Mode[Mode.TERTIARY.ordinal()] = tertiaryCase;
      } catch (NoSuchFieldError e) {}
   }
}
