/*
 * At class load, fills MapValues' SwitchKind ordinal table, giving the three constants case
 * numbers.
 */
package com.prisarel.antibot;

class MapValuesInit {
	static int[] table;
	private static int maskB;
	private static int maskA;
	static {
		// The three expressions evaluate to 1, 2 and 3. For example, 0x00200000 >>> 52 shifts by
		// 52 mod 32 = 20 to give 2, and the left shift overflows to 0.
		MapValues.switchOffsetA = Integer.reverse(Integer.MIN_VALUE);
		MapValues.switchOffsetB = (0x00200000 >>> 52 | 0x00200000 << ~52 + 1)&~0;
		MapValues.switchOffsetC = (0x00000018 >>> 67 | 0x00000018 << ~67 + 1)&~0;
		// Ordinal-to-case lookup table for switches over SwitchKind
		MapValues.$SwitchMap$com$prisarel$antibot$SwitchKind = new int[SwitchKind.values().length];
		// If a constant is missing at run time, the NoSuchFieldError is swallowed and its entry
		// stays 0.
		try {
			MapValues.$SwitchMap$com$prisarel$antibot$SwitchKind[SwitchKind.PRIMARY.ordinal()] = MapValues.switchOffsetA;
		} catch (NoSuchFieldError e) {}
		try {
			MapValues.$SwitchMap$com$prisarel$antibot$SwitchKind[SwitchKind.SECONDARY.ordinal()] = MapValues.switchOffsetB;
		} catch (NoSuchFieldError e) {}
		try {
			MapValues.$SwitchMap$com$prisarel$antibot$SwitchKind[SwitchKind.TERTIARY.ordinal()] = MapValues.switchOffsetC;
		} catch (NoSuchFieldError e) {}
	}
}
