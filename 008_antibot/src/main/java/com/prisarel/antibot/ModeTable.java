/*
 * A static initializer maps the FIRST and SECOND Mode ordinals to case numbers, in an array sized
 * to Mode.values(). It skips any constant that is absent at runtime.
 */
package com.prisarel.antibot;

class ModeTable {

    static int[] switchTable;
    private static int bitFlags = 0;

    // fills the ordinal-to-case table used by switches on Mode
    static {
        ModeSwitchMap.firstCase = Integer.reverse(Integer.MIN_VALUE);
        ModeSwitchMap.secondCase = 128 >>> 198 | 128 << ~198 + 1;
        // Mode constants other than the two mapped below keep the default 0.
        ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = ModeSwitchMap.firstCase;
        } catch (NoSuchFieldError e) {
        }
        try {
            ModeSwitchMap.$SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = ModeSwitchMap.secondCase;
        } catch (NoSuchFieldError e) {
        }
    }

}
