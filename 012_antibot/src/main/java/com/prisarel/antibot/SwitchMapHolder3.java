/*
 * Builds a lookup from ProtectionMode ordinals to switch case numbers for three modes; any
 * constant not assigned here keeps zero.
 */
package com.prisarel.antibot;

class SwitchMapHolder3 {
  private static int modeA = (8192 >>> 173 | 8192 << -173) & ~0;
  private static int modeC;
  private static int modeB = (1073741824 >>> 61 | 1073741824 << -61) & ~0;
  static final int[] $SwitchMap$com$prisarel$antibot$ProtectionMode;

  static {
    modeC = Integer.reverse(-1073741824);
    $SwitchMap$com$prisarel$antibot$ProtectionMode = new int[ProtectionMode.values().length];
    // Each assignment is guarded on its own, so a mode missing at runtime raises NoSuchFieldError,
    // leaves its slot at zero and does not stop the other assignments.
    try {
      $SwitchMap$com$prisarel$antibot$ProtectionMode[ProtectionMode.SECOND.ordinal()] = modeA;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$ProtectionMode[ProtectionMode.THIRD.ordinal()] = modeB;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$prisarel$antibot$ProtectionMode[ProtectionMode.FOURTH.ordinal()] = modeC;
    } catch (NoSuchFieldError e) {}
  }
}
