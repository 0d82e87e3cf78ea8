/*
 * The static initializer builds ModeSwitchMap's table, which maps Mode3 ordinals for LEGACY and
 * MODERN to their switch case numbers.
 */
package com.prisarel.antibot;

class SwitchMapHolderB {
   private static int firstCase;
   private static int secondCase;

   static {
      ModeSwitchMap.firstCase = (262144 >>> 18 | 262144 << ~18 + 1) & ~0;
      ModeSwitchMap.secondCase = Integer.reverse(1073741824);
      // maps each Mode3 ordinal to its switch case number
      ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode3 = new int[Mode3.values().length];

      // A NoSuchFieldError for a constant absent at run time is swallowed. That slot stays 0, and
      // the other entry is still filled.
      try {
         ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode3[Mode3.LEGACY.ordinal()] = ModeSwitchMap.firstCase;
      } catch (NoSuchFieldError e) {
      }

      try {
         ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode3[Mode3.MODERN.ordinal()] = ModeSwitchMap.secondCase;
      } catch (NoSuchFieldError e) {
      }

   }
}
