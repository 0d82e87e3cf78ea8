/*
 * Holds ten private integer constants, A through J, and publishes each one as a public final field
 * of the same value.
 */
package com.prisarel.antibot;

public final class ConstantValues {

	private static final int A = 0xF;
	private static final int B = (0 >>> 28 | 0 << 4) & 0xFFFFFFFF;
	private static final int C = 1<<1;
	private static final int D = 23;
	private static final int E = 1;
	private static final int F = 9;
	private static final int G = 1<<3;
	private static final int H = 11;
	private static final int I = (0 >>> 4 | 0 << -4) & 0xFFFFFFFF;
	/**
	 * Reversing the bits of 0x80000000 moves the top bit to the bottom, giving 1.
	 */
	private static final int J = Integer.reverse(0x80000000);

	public static final int exportedA = A;
	public static final int exportedB = B;
	public static final int exportedC = C;
	public static final int exportedD = D;
	public static final int exportedE = E;
	public static final int exportedF = F;
	public static final int exportedG = G;
	public static final int exportedH = H;
	public static final int exportedI = I;
	public static final int exportedJ = J;
}
