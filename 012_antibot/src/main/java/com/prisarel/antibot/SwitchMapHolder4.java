/*
 * Builds a lookup table from each Mode constant's ordinal to a small nonzero case number, which
 * other code can use to pick a switch branch. The case numbers are computed in static fields from
 * bit reversals and shift pairs, and then each is stored at the slot of its Mode constant.
 */
package com.prisarel.antibot;

// Switch map for Mode; the case numbers 1 to 9 are written as bit tricks.
class SwitchMapHolder4 {
	/**
	 * Static initializers run in text order, so bit30 and minValueBits are already set when the
	 * static block below reads them.
	 */
	private static int bit30 = Integer.reverse(1073741824);
	private static int bit28;
	private static int bitNeg30;
	private static int bitNeg28;
	private static int minValueBits = Integer.reverse(Integer.MIN_VALUE);
	private static int shiftedZero;
	private static int shiftedOne;
	private static int shiftedTwo;
	private static int shiftedFour;
	static final int[] $SwitchMap$com$prisarel$antibot$Mode;

	static {
		bitNeg30 = Integer.reverse(-1073741824);
		// Java keeps only the low five bits of an int shift count, and ~n + 1 equals -n, so each
		// of these lines joins a right and a left shift of the same value into a rotation.
		shiftedOne = 65536 >>> 78 | 65536 << ~78 + 1;
		bitNeg28 = Integer.reverse(-1610612736);
		shiftedZero = (48 >>> 131 | 48 << ~131 + 1) & ~0;
		shiftedFour = (448 >>> 70 | 448 << 0 + -70) & ~0;
		bit28 = Integer.reverse(268435456);
		shiftedTwo = 36 >>> 2 | 36 << ~2 + 1;
		// The array is sized from Mode.values(), so every ordinal has a slot, and any slot not
		// assigned below stays 0.
		$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
		// Each store catches NoSuchFieldError, so a constant missing from Mode at run time leaves
		// its slot at 0 rather than failing class initialization.
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = minValueBits;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.THIRD.ordinal()] = bit30;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.FOURTH.ordinal()] = bitNeg30;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.FIFTH.ordinal()] = shiftedOne;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.SIXTH.ordinal()] = bitNeg28;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.SEVENTH.ordinal()] = shiftedZero;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.EIGHTH.ordinal()] = shiftedFour;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.NINTH.ordinal()] = bit28;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.TENTH.ordinal()] = shiftedTwo;
		} catch (NoSuchFieldError e) {}
	}
}
