/*
 * Fills EnumSwitchMap11's switch table for Mode when this class initializes. It sets the limit and
 * mask fields, sizes the table to Mode.values(), and stores limit at SECONDARY's ordinal and mask
 * at PRIMARY's. If a constant is missing, its NoSuchFieldError is ignored and that slot stays
 * zero.
 */
package com.prisarel.antibot;

class SwitchMapHolder13 {
   private static int firstOrdinalValue;
   private static int secondOrdinalValue;
   static int[] switchMap;

   static {
      EnumSwitchMap11.limit = 1048576 >>> 20 | 1048576 << -20;
      EnumSwitchMap11.mask = (1024 >>> 41 | 1024 << -41) & ~0;
      EnumSwitchMap11.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
      try {
         EnumSwitchMap11.$SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = EnumSwitchMap11.limit;
      } catch (NoSuchFieldError e) {
         // constant not present in the loaded enum
      }
      try {
         EnumSwitchMap11.$SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = EnumSwitchMap11.mask;
      } catch (NoSuchFieldError e) {
         // constant not present in the loaded enum
      }
   }
}
