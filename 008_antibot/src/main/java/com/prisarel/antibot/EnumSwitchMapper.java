/*
 * Maps each CheckMode ordinal to a switch case number: PRIMARY to 1 and SECONDARY to 2, while
 * unmapped ordinals stay 0. A NoSuchFieldError while mapping skips that constant, so the class
 * still loads.
 */
package com.prisarel.antibot;

class EnumSwitchMapper {
   static int secondCase;
   static final int[] $SwitchMap$com$prisarel$antibot$CheckMode;
   static int firstCase = Integer.reverse(Integer.MIN_VALUE);

   static {
      secondCase = Integer.reverse(1073741824);
      $SwitchMap$com$prisarel$antibot$CheckMode = new int[CheckMode.values().length];
      try {
         $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.PRIMARY.ordinal()] = firstCase;
      } catch (NoSuchFieldError e) {
         // constant absent, no mapping
      }
      try {
         $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.SECONDARY.ordinal()] = secondCase;
      } catch (NoSuchFieldError e) {
         // constant absent, no mapping
      }
   }
}
