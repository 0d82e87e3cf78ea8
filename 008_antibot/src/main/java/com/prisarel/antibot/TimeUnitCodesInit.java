/*
 * At class load, sets the seven TimeUnitCodes constants and fills the TimeUnit ordinal table, so
 * each unit maps to its case code.
 */
package com.prisarel.antibot;

import java.util.concurrent.TimeUnit;

class TimeUnitCodesInit {
	private static int millisCache;
	private static int secondsCache;
	private static int daysCache;
	static int[] codeTable;
	private static int microsCache;
	private static int nanosCache;
	static {
		// The codes come out as 1 to 7 in TimeUnit order. For example, for micro, 192 mod 32 is 0,
		// so both shifts leave 2. For minute, reversing 0xa0000000 moves bits 31 and 29 to bits 0
		// and 2, giving 5. For day, 0x000e0000 >>> 17 is 7, and the left shift by 15 overflows to
		// 0.
		TimeUnitCodes.nanoCode = Integer.reverse(Integer.MIN_VALUE);
		TimeUnitCodes.microCode = (0x00000002 >>> 192 | 0x00000002 << -192)&~0;
		TimeUnitCodes.milliCode = 0x03000000 >>> 56 | 0x03000000 << ~56 + 1;
		TimeUnitCodes.secondCode = Integer.reverse(0x20000000);
		TimeUnitCodes.minuteCode = Integer.reverse(0xa0000000);
		TimeUnitCodes.hourCode = 0x00018000 >>> 174 | 0x00018000 << -174;
		TimeUnitCodes.dayCode = (0x000e0000 >>> 209 | 0x000e0000 << ~209 + 1)&~0;
		// Ordinal-to-case lookup table for switches over TimeUnit
		TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit = new int[TimeUnit.values().length];
		// Each assignment is guarded separately, so a constant missing at run time only leaves its
		// own slot at 0.
		try {
			TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.NANOSECONDS.ordinal()] = TimeUnitCodes.nanoCode;
		} catch (NoSuchFieldError e) {}
		try {
			TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MICROSECONDS.ordinal()] = TimeUnitCodes.microCode;
		} catch (NoSuchFieldError e) {}
		try {
			TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MILLISECONDS.ordinal()] = TimeUnitCodes.milliCode;
		} catch (NoSuchFieldError e) {}
		try {
			TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.SECONDS.ordinal()] = TimeUnitCodes.secondCode;
		} catch (NoSuchFieldError e) {}
		try {
			TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.MINUTES.ordinal()] = TimeUnitCodes.minuteCode;
		} catch (NoSuchFieldError e) {}
		try {
			TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.HOURS.ordinal()] = TimeUnitCodes.hourCode;
		} catch (NoSuchFieldError e) {}
		try {
			TimeUnitCodes.$SwitchMap$java$util$concurrent$TimeUnit[TimeUnit.DAYS.ordinal()] = TimeUnitCodes.dayCode;
		} catch (NoSuchFieldError e) {}
	}
}
