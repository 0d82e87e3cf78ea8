/*
 * Builds, at class load, an array indexed by SwitchedType ordinal that holds the case labels for
 * PRIMARY and SECONDARY; any other ordinal stays zero.
 */
package com.prisarel.antibot;

class SwitchMapHolder4 {
  private static int eValue;
  private static int fValue = (1024 >>> 170 | 1024 << -170) & ~0;
  // Maps enum ordinals to the case labels of a switch over SwitchedType.
  static final int[] $SwitchMap$com$prisarel$antibot$SwitchedType;

  static {
    eValue = Integer.reverse(1073741824);
    $SwitchMap$com$prisarel$antibot$SwitchedType = new int[SwitchedType.values().length];
    // NoSuchFieldError is swallowed, so a constant missing at run time leaves its slot zero
    // instead of failing class load.
    try {
      $SwitchMap$com$prisarel$antibot$SwitchedType[SwitchedType.PRIMARY.ordinal()] = fValue;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$SwitchedType[SwitchedType.SECONDARY.ordinal()] = eValue;
    } catch (NoSuchFieldError e) {}
  }
}
