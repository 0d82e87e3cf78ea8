/*
 * Fills the ordinal-indexed lookup arrays in EnumSwitchMaps4 for OptionKind and EntryKind once,
 * when the class is initialized. It first computes ten int constants with shifts, bit rotations
 * and Integer.reverse and stores them in EnumSwitchMaps4. It then sizes each array and writes one
 * constant at the ordinal of each listed enum value, so the constants must be set before the
 * stores that read them.
 */
package com.prisarel.antibot;

class EnumSwitchMapsInit {
  private static int last;
  private static int first;
  private static int next;
  private static int current;
  private static int previous;
  static int[] table;
  static int[] lookup;
  private static int mark;
  private static int base;

  static {
    // Integer.reverse mirrors the bit order, moving bit k to bit 31 minus k.
    EnumSwitchMaps4.constA = Integer.reverse(1 << 31);
    EnumSwitchMaps4.constB = (1 >>> -31) | (1 << -31);
    EnumSwitchMaps4.constC = Integer.reverse(3 << 30);
    // Java keeps only the low five bits of an int shift distance, so 74 acts as 10 and -74 acts as
    // 22, which makes this a right rotation by 10.
    EnumSwitchMaps4.constD = (1024 >>> 74) | (1024 << -74);
    EnumSwitchMaps4.constE = (16 >>> 227) | (16 << -227);
    EnumSwitchMaps4.constF = Integer.reverse(3 << 30);
    EnumSwitchMaps4.constG = Integer.reverse(1 << 29);
    EnumSwitchMaps4.constH = Integer.reverse(5 << 29);
    // ANDing with ~0 keeps every bit, so the result is just the rotation.
    EnumSwitchMaps4.constI = ((24 << 20) >>> 22 | (24 << 20) << -22) & ~0;
    EnumSwitchMaps4.constJ = ((7 << 25) >>> 121 | (7 << 25) << -121) & ~0;
    // The array is sized from values().length, so every ordinal has a slot, and values not written
    // below keep 0.
    EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$OptionKind = new int[OptionKind.values().length];
    // NoSuchFieldError is caught so that an enum value absent at run time skips its entry instead
    // of failing class initialization.
    try {
      EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$OptionKind[OptionKind.FIRST.ordinal()] = EnumSwitchMaps4.constA;
    } catch (NoSuchFieldError e) {
    }
    try {
      EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$OptionKind[OptionKind.SECOND.ordinal()] = EnumSwitchMaps4.constB;
    } catch (NoSuchFieldError e) {
    }
    try {
      EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$OptionKind[OptionKind.THIRD.ordinal()] = EnumSwitchMaps4.constC;
    } catch (NoSuchFieldError e) {
    }
    EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$EntryKind = new int[EntryKind.values().length];
    try {
      EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$EntryKind[EntryKind.FIRST.ordinal()] = EnumSwitchMaps4.constD;
    } catch (NoSuchFieldError e) {
    }
    try {
      EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$EntryKind[EntryKind.SECOND.ordinal()] = EnumSwitchMaps4.constE;
    } catch (NoSuchFieldError e) {
    }
    try {
      EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$EntryKind[EntryKind.THIRD.ordinal()] = EnumSwitchMaps4.constF;
    } catch (NoSuchFieldError e) {
    }
    try {
      EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$EntryKind[EntryKind.FOURTH.ordinal()] = EnumSwitchMaps4.constG;
    } catch (NoSuchFieldError e) {
    }
    try {
      EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$EntryKind[EntryKind.FIFTH.ordinal()] = EnumSwitchMaps4.constH;
    } catch (NoSuchFieldError e) {
    }
    try {
      EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$EntryKind[EntryKind.SIXTH.ordinal()] = EnumSwitchMaps4.constI;
    } catch (NoSuchFieldError e) {
    }
    try {
      EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$EntryKind[EntryKind.SEVENTH.ordinal()] = EnumSwitchMaps4.constJ;
    } catch (NoSuchFieldError e) {
    }
  }
}
