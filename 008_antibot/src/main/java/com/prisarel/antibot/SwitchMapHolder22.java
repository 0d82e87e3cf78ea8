/*
 * On first initialisation, sets the two Mode case labels in SwitchMapHolder5 and writes them at
 * the ordinals of Mode.FIRST and Mode.SECOND. Other Mode constants stay 0, and a constant missing
 * at run time is skipped through NoSuchFieldError.
 */
package com.prisarel.antibot;

class SwitchMapHolder22 {

    static int[] lookupTable;

    private static int cacheB;

    private static int cacheA;

    static {
        // Case labels and ordinal table for switches over Mode
        SwitchMapHolder5.firstCode = Integer.reverse(Integer.MIN_VALUE);
        SwitchMapHolder5.secondCode = Integer.reverse(1073741824);
        SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = SwitchMapHolder5.firstCode;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = SwitchMapHolder5.secondCode;
        } catch (NoSuchFieldError e) {}
    }
}
