/*
 * Fills the CheckMode lookup table at class load, mapping PRIMARY to CODE_A (1) and SECONDARY to
 * CODE_B (2).
 */
package com.prisarel.antibot;

class ReflectionConstants {

  private static int maskHigh;
  private static int maskLow;

  static {
    int computed;
    SwitchMapHolder21.CODE_A = computed = 262144;
    // Rotates 2^18 right by 18 bits, which gives 1.
    computed = computed >>> 18 | computed << ~18 + 1;
    SwitchMapHolder21.CODE_A = computed = computed & ~0;
    SwitchMapHolder21.CODE_B = computed = 1073741824;
    // Reversing bit 30 sets bit 1, which gives 2.
    computed = Integer.reverse(computed);
    SwitchMapHolder21.CODE_B = computed;
    SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$CheckMode = new int[CheckMode.values().length];
    try {
      // The error is swallowed, so a constant missing at runtime leaves its slot at 0.
      SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.PRIMARY.ordinal()] = SwitchMapHolder21.CODE_A;
    } catch (NoSuchFieldError e) {
    }
    try {
      SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.SECONDARY.ordinal()] = SwitchMapHolder21.CODE_B;
    } catch (NoSuchFieldError e) {
    }
  }

  static int[] ordinalMap;
}
