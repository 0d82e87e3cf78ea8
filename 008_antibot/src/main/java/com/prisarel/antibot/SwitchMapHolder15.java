/*
 * Fills a static table indexed by Mode ordinal, where PRIMARY maps to 1, SECONDARY to 2, and any
 * other Mode stays 0.
 */
package com.prisarel.antibot;

// Maps Mode ordinals to switch case numbers
class SwitchMapHolder15 {

    private static int bitTwo;

    private static int bitOne;

    static {
        // Reversing bit 31 gives bit 0, so bitOne is 1; reversing 0x40000000, bit 30, gives 2.
        SwitchMapHolder15.bitOne = Integer.reverse(Integer.MIN_VALUE);
        SwitchMapHolder15.bitTwo = Integer.reverse(0x40000000);
        SwitchMapHolder15.lookup = new int[Mode.values().length];
        // If a constant is absent at run time, NoSuchFieldError is swallowed and that slot keeps
        // 0.
        try {
            SwitchMapHolder15.lookup[Mode.PRIMARY.ordinal()] = SwitchMapHolder15.bitOne;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SwitchMapHolder15.lookup[Mode.SECONDARY.ordinal()] = SwitchMapHolder15.bitTwo;
        } catch (NoSuchFieldError ignored) {
        }
    }

    static int[] lookup;
}
