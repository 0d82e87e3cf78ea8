/*
 * The static initializer fills IpSwitchMap's lookup table, which maps the blocked, failed and
 * tried constants of EnumSwitchMap2 by ordinal to case numbers for switches over that enum.
 */
package com.prisarel.antibot;

class SwitchMapHolderA {
   private static int thirdCase;
   private static int secondCase;
   static int[] ipBuffer;
   private static int firstCase;

   static {
      // The case numbers are assigned first, so the table entries below read values that are
      // already set.
      IpSwitchMap.firstCase = 2 >>> 161 | 2 << ~161 + 1;
      IpSwitchMap.secondCase = (128 >>> 70 | 128 << ~70 + 1) & ~0;
      IpSwitchMap.thirdCase = 1572864 >>> 211 | 1572864 << ~211 + 1;
      // maps each EnumSwitchMap2 ordinal to its switch case number
      IpSwitchMap.$SwitchMap$com$prisarel$antibot$EnumSwitchMap2 = new int[EnumSwitchMap2.values().length];

      // Each entry sits in its own try block. If a constant is missing from the enum at run time,
      // the NoSuchFieldError leaves just that slot at its default 0 instead of failing the class
      // load.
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
