/*
 * Holds ten int constants. Each is computed once when the class loads, either by a 32-bit rotation
 * of a literal (a paired unsigned right shift and left shift, whose counts Java reduces mod 32) or
 * by Integer.reverse. The result is then republished through a public static final field.
 */
package com.prisarel.antibot;

public final class BitFlags {
	/**
	 * The trailing & ~0 keeps all 32 bits, so it leaves the rotated value unchanged.
	 */
	private static int maskI = (32768 >>> 15 | 32768 << -15) & ~0;
	private static int maskD = 576 >>> 198 | 576 << ~198 + 1;
	private static int maskJ = Integer.reverse(1073741824);
	private static int maskB = Integer.reverse(Integer.MIN_VALUE);
	private static int maskE = (2883584 >>> 210 | 2883584 << ~210 + 1) & ~0;
	private static int maskG = Integer.reverse(-402653184);
	private static int maskH = 0 >>> 142 | 0 << ~142 + 1;
	private static int maskF = Integer.reverse(-268435456);
	private static int maskC = Integer.reverse(268435456);
	private static int maskA = Integer.reverse(0);
	/**
	 * These finals are set from non-constant fields, so they are not compile-time constants and
	 * callers read them at run time instead of inlining them.
	 */
	public static final int MASK_I = maskI;
	public static final int MASK_D = maskD;
	public static final int MASK_C = maskC;
	public static final int MASK_J = maskJ;
	public static final int MASK_E = maskE;
	public static final int MASK_B = maskB;
	public static final int MASK_G = maskG;
	public static final int MASK_H = maskH;
	public static final int MASK_F = maskF;
	public static final int MASK_A = maskA;
}
