/*
 * Holds ten int flags. Each one is copied from a package-private field that is computed with
 * shifts, rotations or Integer.reverse when the class initializes. The FLAG fields are final, but
 * the mask fields stay writable, and changing a mask later does not change its FLAG.
 */
package com.prisarel.antibot;

public final class BitValues {
  /**
   * Any shift of zero yields zero, so maskA and maskE are 0 whatever the shift counts are.
   */
  static int maskA = (0 >>> (32 - 45) | (0 << (32 - 45))) & (~0);
  static int maskB = (1 << 30) >>> 126 | (1 << 30) << -126;
  static int maskC = (11 << 22) >>> 150 | (11 << 22) << -150;
  static int maskD = Integer.reverse(0xE8000000);
  static int maskE = (0 >>> (32 - 48) | (0 << (32 - 48))) & (~0);
  static int maskF = (1 << 28) >>> 187 | (1 << 28) << -187;
  static int maskG = Integer.reverse(1 << 31);
  static int maskH = (1 << 23) >>> 180 | (1 << 23) << -180;
  static int maskI = Integer.reverse(0x90000000);
  static int maskJ = (15 << 25) >>> 25 | (15 << 25) << -25;

  /**
   * Static fields initialize in textual order, so every mask is set before the FLAG that copies
   * it.
   */
  public static final int FLAG_A = BitValues.maskA;
  public static final int FLAG_B = BitValues.maskB;
  public static final int FLAG_C = BitValues.maskC;
  public static final int FLAG_D = BitValues.maskD;
  public static final int FLAG_E = BitValues.maskE;
  public static final int FLAG_F = BitValues.maskF;
  public static final int FLAG_G = BitValues.maskG;
  public static final int FLAG_H = BitValues.maskH;
  public static final int FLAG_I = BitValues.maskI;
  public static final int FLAG_J = BitValues.maskJ;
}
