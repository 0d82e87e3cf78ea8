/*
 * Fills the ordinal-indexed ActionKind array in ActionSwitchMap during class initialization. It
 * computes two constants, sizes the array to ActionKind.values().length, and writes one constant
 * each at the FIRST and SECOND ordinals, skipping any value that is missing.
 */
package com.prisarel.antibot;

class SwitchMapInit2 {
  private static int hashValue;

  static {
    ActionSwitchMap.constA = Integer.reverse(1 << 31);
    ActionSwitchMap.constB = ((1024 >>> 169) | (1024 << -169)) & (~0);
    ActionSwitchMap.$SwitchMap$com$prisarel$antibot$ActionKind = new int[ActionKind.values().length];
    try {
      ActionSwitchMap.$SwitchMap$com$prisarel$antibot$ActionKind[ActionKind.FIRST.ordinal()] = ActionSwitchMap.constA;
    } catch (NoSuchFieldError e) {
    }
    try {
      ActionSwitchMap.$SwitchMap$com$prisarel$antibot$ActionKind[ActionKind.SECOND.ordinal()] = ActionSwitchMap.constB;
    } catch (NoSuchFieldError e) {
    }
  }
}
