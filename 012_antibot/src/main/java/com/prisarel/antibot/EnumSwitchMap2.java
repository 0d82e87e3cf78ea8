/*
 * Builds a table from DispatchKind ordinals to case numbers 1 to 4, so that a switch on a
 * DispatchKind can branch on plain ints; an ordinal without an entry stays 0.
 */
package com.prisarel.antibot;

class EnumSwitchMap2 {
   /**
    * Shift distances use five bits, so >>> 90 shifts by 26 and << -90 by 6, giving 2 | 0;
    * secondCase is 2, and in the same way firstCase is 1, thirdCase 3 and fourthCase 4.
    */
   private static int secondCase = 134217728 >>> 90 | 134217728 << ~90 + 1 & -1;
   private static int firstCase = Integer.reverse(-2147483648);
   private static int thirdCase = Integer.reverse(-1073741824);
   private static int fourthCase = 4 >>> 224 | 4 << -224;
   static final int[] $SwitchMap$com$prisarel$antibot$DispatchKind;

   static {
      $SwitchMap$com$prisarel$antibot$DispatchKind = new int[DispatchKind.values().length];
      // Each store is guarded on its own, so a constant missing from DispatchKind at run time
      // skips only its entry and does not fail class initialization.
      try {
         $SwitchMap$com$prisarel$antibot$DispatchKind[DispatchKind.PRIMARY.ordinal()] = firstCase;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$DispatchKind[DispatchKind.SECONDARY.ordinal()] = secondCase;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$DispatchKind[DispatchKind.TERTIARY.ordinal()] = thirdCase;
      } catch (NoSuchFieldError e) {}
      try {
         $SwitchMap$com$prisarel$antibot$DispatchKind[DispatchKind.QUATERNARY.ordinal()] = fourthCase;
      } catch (NoSuchFieldError e) {}
   }
}
