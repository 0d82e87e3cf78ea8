/*
 * Fills the shared ordinal-to-case table that switches over StateKind read, once at class load,
 * mapping SECOND, FOURTH and FIFTH to case numbers kept in MapValues.
 */
package com.prisarel.antibot;

class SwitchMaps {
  static {
    // The case numbers are set first because the table entries below copy them.
    MapValues.switchOffsetA = Integer.reverse(1 << 31);
    MapValues.switchOffsetB = (1 << 21) >>> 52 | (1 << 21) << ~52 + 1;
    MapValues.switchOffsetC = (1 << 4) + (1 << 3) >>> 67 | (1 << 4) + (1 << 3) << ~67 + 1;
    // ordinal-to-case table for switches over StateKind
    MapValues.$SwitchMap$com$prisarel$antibot$StateKind = new int[StateKind.values().length];
    // Each entry is set in its own try so that, if a constant is absent at runtime, the
    // NoSuchFieldError is swallowed and only that entry stays 0.
    try {
      MapValues.$SwitchMap$com$prisarel$antibot$StateKind[StateKind.SECOND.ordinal()] = MapValues.switchOffsetA;
    } catch (NoSuchFieldError e) {
    }
    try {
      MapValues.$SwitchMap$com$prisarel$antibot$StateKind[StateKind.FOURTH.ordinal()] = MapValues.switchOffsetB;
    } catch (NoSuchFieldError e) {
    }
    try {
      MapValues.$SwitchMap$com$prisarel$antibot$StateKind[StateKind.FIFTH.ordinal()] = MapValues.switchOffsetC;
    } catch (NoSuchFieldError e) {
    }
  }

  private static int firstFlag;

  private static int secondFlag;

  private static int thirdFlag;

  static int[] indexTable;
}
