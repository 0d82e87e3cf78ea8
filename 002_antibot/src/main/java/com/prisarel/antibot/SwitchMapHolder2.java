/*
 * Builds a table from each Level constant's ordinal to the case number that switches on Level use.
 */
package com.prisarel.antibot;

class SwitchMapHolder2 {
    static final int[] $SwitchMap$com$prisarel$antibot$Level;
    private static int firstKey = (4 >>> 98 | 4 << -98) & ~0;
    private static int secondKey = Integer.reverse(0x40000000);
    private static int thirdKey = (0x0C000000 >>> 218 | 0x0C000000 << -218) & ~0;

    // Case numbers that switches on Level use for each constant
    static {
        // The table is sized from values(), so every ordinal has a slot, and a slot that gets no
        // assignment stays 0.
        $SwitchMap$com$prisarel$antibot$Level = new int[Level.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Level[Level.LOW.ordinal()] = firstKey;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Level[Level.MEDIUM.ordinal()] = secondKey;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Level[Level.HIGH.ordinal()] = thirdKey;
        } catch (NoSuchFieldError e) {}
    }
}
