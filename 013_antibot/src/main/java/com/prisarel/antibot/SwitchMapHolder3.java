/*
 * Builds a table from each CheckMode constant's ordinal to a case number for a switch over
 * CheckMode. Slots for constants not assigned here stay 0. Each assignment is guarded, so a
 * NoSuchFieldError, raised when the loaded CheckMode lacks that constant, skips only that entry.
 */
package com.prisarel.antibot;

class SwitchMapHolder3 {
   private static int firstSwitchCase = (134217728 >>> 122 | 134217728 << -122) & (0 | ~0);
   static final int[] $SwitchMap$com$prisarel$antibot$CheckMode;
   private static int secondSwitchCase = Integer.reverse(-1073741824);
   private static int thirdSwitchCase = Integer.reverse(-2147483648);

   // Maps CheckMode constants to their switch case labels
   static {
      // Sized by the run-time count of CheckMode constants, so any ordinal indexes safely.
      $SwitchMap$com$prisarel$antibot$CheckMode = new int[CheckMode.values().length];
      try {
         $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.PRIMARY.ordinal()] = thirdSwitchCase;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.SECONDARY.ordinal()] = firstSwitchCase;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.TERTIARY.ordinal()] = secondSwitchCase;
      } catch (NoSuchFieldError e) {}
   }
}
