/*
 * Fills a table indexed by Mode ordinal at class load, writing through ModeSwitchTable's fields:
 * NORMAL gets 1 and STRICT gets 2, the values of Integer.reverse(Integer.MIN_VALUE) and
 * Integer.reverse(1073741824). Each write catches NoSuchFieldError, so a missing constant leaves
 * its slot at 0.
 */
package com.prisarel.antibot;

class ModeSwitchMap {
    private static int maxMode;
    private static int minMode;
    static int[] modeMap;

    static {
        ModeSwitchTable.minMode = Integer.reverse(Integer.MIN_VALUE);
        ModeSwitchTable.maxMode = Integer.reverse(1073741824);
        ModeSwitchTable.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            ModeSwitchTable.$SwitchMap$com$prisarel$antibot$Mode[Mode.NORMAL.ordinal()] = ModeSwitchTable.minMode;
        } catch (NoSuchFieldError e) {}
        try {
            ModeSwitchTable.$SwitchMap$com$prisarel$antibot$Mode[Mode.STRICT.ordinal()] = ModeSwitchTable.maxMode;
        } catch (NoSuchFieldError e) {}
    }
}
