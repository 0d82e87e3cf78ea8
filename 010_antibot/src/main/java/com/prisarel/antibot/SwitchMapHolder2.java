/*
 * Builds four int tables, one each for Mode, Stage, Toggle and Category. Each is sized to its
 * enum's constant count, indexed by ordinal, and holds a label derived from a literal by rotation
 * or Integer.reverse. Everything is filled once in the static initialiser.
 */
package com.prisarel.antibot;

// Case labels used by switch statements over the enums, indexed by constant ordinal.
class SwitchMapHolder2 {
	/**
	 * A slot whose constant is not assigned below keeps the default 0.
	 */
	static final int[] $SwitchMap$com$prisarel$antibot$Mode;
	static final int[] $SwitchMap$com$prisarel$antibot$Stage;
	static final int[] $SwitchMap$com$prisarel$antibot$Toggle;
	static final int[] $SwitchMap$com$prisarel$antibot$Category;
	/**
	 * Fields without initialisers are set in the static block, which Java runs after the field
	 * initialisers above it (codeF, codeI, codeA, codeB), in textual order.
	 */
	private static int codeE;
	private static int codeF = (393216 >>> 145 | 393216 << -145) & ~0;
	private static int codeI = 64 >>> 166 | 64 << ~166 + 1;
	private static int codeH;
	private static int codeM;
	private static int codeL;
	private static int codeK;
	private static int codeC;
	private static int codeN;
	private static int codeD;
	private static int codeG;
	private static int codeJ;
	private static int codeA = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
	private static int codeB = 4194304 >>> 117 | 4194304 << -117;

	static {
		// Every label is assigned before any table is filled; moving a fill above these lines
		// would store 0 for the affected constants.
		codeC = 786432 >>> 146 | 786432 << -146;
		// codeD and codeK share one expression, as do codeE and codeJ, so each pair holds equal
		// values.
		codeD = Integer.reverse(Integer.MIN_VALUE);
		codeE = Integer.reverse(1073741824);
		codeG = (268435456 >>> 122 | 268435456 << ~122 + 1) & ~0;
		codeH = Integer.reverse(-1610612736);
		codeJ = Integer.reverse(1073741824);
		codeK = Integer.reverse(Integer.MIN_VALUE);
		codeL = 4194304 >>> 85 | 4194304 << ~85 + 1;
		codeM = Integer.reverse(-1073741824);
		codeN = Integer.MIN_VALUE >>> 93 | Integer.MIN_VALUE << -93;
		// The length comes from values() at run time, so every ordinal of the loaded enum fits.
		$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
		// If the loaded Mode class lacks FIRST, the access throws NoSuchFieldError. Catching it
		// leaves that slot at 0 and lets the remaining entries still fill; every assignment below
		// follows the same pattern.
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = codeA;
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = codeB;
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$com$prisarel$antibot$Mode[Mode.THIRD.ordinal()] = codeC;
		} catch (NoSuchFieldError ignored) {}
		$SwitchMap$com$prisarel$antibot$Stage = new int[Stage.values().length];
		try {
			$SwitchMap$com$prisarel$antibot$Stage[Stage.FIRST.ordinal()] = codeD;
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$com$prisarel$antibot$Stage[Stage.SECOND.ordinal()] = codeE;
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$com$prisarel$antibot$Stage[Stage.THIRD.ordinal()] = codeF;
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$com$prisarel$antibot$Stage[Stage.FOURTH.ordinal()] = codeG;
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$com$prisarel$antibot$Stage[Stage.FIFTH.ordinal()] = codeH;
		} catch (NoSuchFieldError ignored) {}
		$SwitchMap$com$prisarel$antibot$Toggle = new int[Toggle.values().length];
		try {
			$SwitchMap$com$prisarel$antibot$Toggle[Toggle.FIRST.ordinal()] = codeI;
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$com$prisarel$antibot$Toggle[Toggle.SECOND.ordinal()] = codeJ;
		} catch (NoSuchFieldError ignored) {}
		$SwitchMap$com$prisarel$antibot$Category = new int[Category.values().length];
		try {
			$SwitchMap$com$prisarel$antibot$Category[Category.FIRST.ordinal()] = codeK;
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$com$prisarel$antibot$Category[Category.SECOND.ordinal()] = codeL;
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$com$prisarel$antibot$Category[Category.THIRD.ordinal()] = codeM;
		} catch (NoSuchFieldError ignored) {}
		try {
			$SwitchMap$com$prisarel$antibot$Category[Category.FOURTH.ordinal()] = codeN;
		} catch (NoSuchFieldError ignored) {}
	}
}
