/*
 * On first initialisation, sets the two Mode case labels in SwitchMapHolder21 and records them at
 * the ordinals of Mode.FIRST and Mode.SECOND, leaving any other Mode at 0.
 */
package com.prisarel.antibot;

class FlagHolder2 {

    private static int flagA;

    private static int flagB;

    static int[] lookupTable;

    static {
        // Case labels and ordinal table for switches over Mode
        SwitchMapHolder21.CODE_A = (262144 >>> 18 | 262144 << ~18 + 1) & ~0;
        SwitchMapHolder21.CODE_B = Integer.reverse(1073741824);
        SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = SwitchMapHolder21.CODE_A;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = SwitchMapHolder21.CODE_B;
        } catch (NoSuchFieldError e) {}
    }

}
