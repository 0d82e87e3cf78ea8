/*
 * The static initializer fills IpSwitchMap's EnumSwitchMap2 table using the same expressions as
 * SwitchMapHolderA. Whichever class loads later replaces the table with a new array that holds
 * equal values.
 */
package com.prisarel.antibot;

class SwitchMapHolderC {
   private static int secondCase;
   static int[] slotC;
   private static int firstCase;

   static {
      IpSwitchMap.firstCase = 2 >>> 161 | 2 << ~161 + 1;
      IpSwitchMap.secondCase = (128 >>> 70 | 128 << ~70 + 1) & ~0;
      IpSwitchMap.thirdCase = 1572864 >>> 211 | 1572864 << ~211 + 1;
      // maps each EnumSwitchMap2 ordinal to its switch case number
      IpSwitchMap.$SwitchMap$com$prisarel$antibot$EnumSwitchMap2 = new int[EnumSwitchMap2.values().length];

      // A separate try for each constant keeps one NoSuchFieldError from skipping the remaining
      // entries.
      try {
         IpSwitchMap.$SwitchMap$com$prisarel$antibot$EnumSwitchMap2[EnumSwitchMap2.BLOCKED_IPS.ordinal()] = IpSwitchMap.firstCase;
      } catch (NoSuchFieldError e) {
      }

      try {
         IpSwitchMap.$SwitchMap$com$prisarel$antibot$EnumSwitchMap2[EnumSwitchMap2.FAILED_IPS.ordinal()] = IpSwitchMap.secondCase;
      } catch (NoSuchFieldError e) {
      }

      try {
         IpSwitchMap.$SwitchMap$com$prisarel$antibot$EnumSwitchMap2[EnumSwitchMap2.TRIED_IPS.ordinal()] = IpSwitchMap.thirdCase;
      } catch (NoSuchFieldError e) {
      }

   }
}
