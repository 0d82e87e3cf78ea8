/*
 * Exposes two int constants, each fixed at class load as a 32-bit right rotation of a literal.
 */
package com.prisarel.antibot;

public class FlagConstants {

	/**
	 * Java takes int shift counts mod 32, so each shift pair rotates right; the & ~0 keeps every
	 * bit.
	 */
	private static int primaryBase = (0x5000 >>> 108 | 0x5000 << -108) & ~0;
	private static int secondaryBase = 1056964677 >>> 183 | 1056964677 << -183;
	public static final int PRIMARY_FLAG = primaryBase;
	public static final int SECONDARY_FLAG = secondaryBase;

}
