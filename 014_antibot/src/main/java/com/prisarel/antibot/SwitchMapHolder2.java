package com.prisarel.antibot;

// Maps enum ordinals to the case labels of a switch
class SwitchMapHolder2 {
   private static int caseForFirst = (512 >>> 201 | 512 << ~201 + 1) & ~0;
   private static int caseForThird;
   static final int[] $SwitchMap$com$prisarel$antibot$SwitchedState;
   private static int caseForSecond = (8388608 >>> 86 | 8388608 << ~86 + 1) & ~0;
   private static int caseForFourth;

   static {
      caseForThird = Integer.reverse(-1073741824);
      caseForFourth = Integer.reverse(536870912);
      $SwitchMap$com$prisarel$antibot$SwitchedState = new int[SwitchedState.values().length];
      try {
         $SwitchMap$com$prisarel$antibot$SwitchedState[SwitchedState.FIRST.ordinal()] = caseForFirst;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$prisarel$antibot$SwitchedState[SwitchedState.SECOND.ordinal()] = caseForSecond;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$prisarel$antibot$SwitchedState[SwitchedState.THIRD.ordinal()] = caseForThird;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$prisarel$antibot$SwitchedState[SwitchedState.FOURTH.ordinal()] = caseForFourth;
      } catch (NoSuchFieldError e) {
      }
   }
}
