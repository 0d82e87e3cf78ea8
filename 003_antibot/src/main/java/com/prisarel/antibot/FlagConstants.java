/*
 * Exposes a set of public integer flag constants, each copied from a private static field computed
 * just above it. The private fields are initialised first, in textual order, so each public
 * constant reads an already-set value during class loading.
 */
package com.prisarel.antibot;

public final class FlagConstants {

  private static int aBits = Integer.reverse(268435456);

  private static int bBits = Integer.reverse(-1879048192);

  private static int cBits = (0x2c >>> 0x62 | 0x2c << -0x62) & ~0x0;

  private static int dBits = (0x78 >>> 0xc3 | 0x78 << -0xc3) & ~0x0;

  private static int eBits = Integer.reverse(-402653184);

  private static int fBits = Integer.reverse(0b00000000000000000000000000000);

  private static int gBits = Integer.reverse(Integer.MIN_VALUE);

  private static int hBits = Integer.reverse(1073741824);

  private static int yBits = Integer.reverse(0b00000000000000000000000000000);

  private static int zBits = (0x80 >>> 0x027 | 0x80 << ~0x027 + 1) & ~0x0;

  /**
   * The initialisers here read non-final fields, so these are not compile-time constants: callers
   * read them at run time instead of inlining them. Later changes to the private fields do not
   * reach them.
   */
  public static final int FLAG_A = aBits;

  public static final int FLAG_B = bBits;

  public static final int FLAG_C = cBits;

  public static final int FLAG_D = dBits;

  public static final int FLAG_E = eBits;

  public static final int FLAG_F = fBits;

  public static final int FLAG_G = gBits;

  public static final int FLAG_H = hBits;

  public static final int FLAG_Y = yBits;

  public static final int FLAG_Z = zBits;
}
