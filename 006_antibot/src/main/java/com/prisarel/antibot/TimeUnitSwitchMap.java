package com.prisarel.antibot;

class TimeUnitSwitchMap {
    /**
     * Shift distances count mod 32, so the values run 1 to 7 in TimeUnit order. For example,
     * nanosCode is 1, microsCode 2 and millisCode 3.
     */
    private static int nanosCode = (2048 >>> 235 | 2048 << ~235 + 1) & ~0;
    private static int microsCode = 4 >>> 65 | 4 << -65;
    private static int secondsCode = Integer.MIN_VALUE >>> 253 | Integer.MIN_VALUE << -253;
    private static int minutesCode = (160 >>> 101 | 160 << ~101 + 1) & ~0;
    private static int hoursCode = 6 >>> 96 | 6 << ~96 + 1;
    private static int daysCode = Integer.reverse(-536870912);
    private static int millisCode = Integer.reverse(-1073741824);
}
