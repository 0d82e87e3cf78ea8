/*
 * Fills a switch lookup table from each Mode constant's ordinal to a case number, FIRST to
 * firstCase and SECOND to secondCase, once at class initialization.
 */
package com.prisarel.antibot;

class ModeSwitchTable {
  private static int index;
  static int[] data;

  static {
    // evaluates to 1
    ModeSwitchMap.firstCase = Integer.reverse(Integer.MIN_VALUE);
    // evaluates to 2
    ModeSwitchMap.secondCase = 128 >>> 198 | 128 << ~198 + 1;
    ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
    // A missing constant raises NoSuchFieldError, which is caught so its slot stays zero.
    try {
      ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = ModeSwitchMap.firstCase;
    } catch (NoSuchFieldError e) {}
    try {
      ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = ModeSwitchMap.secondCase;
    } catch (NoSuchFieldError e) {}
  }
}
