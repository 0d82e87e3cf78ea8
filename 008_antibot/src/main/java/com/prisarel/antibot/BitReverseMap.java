/*
 * Sets SwitchMapHolder5's two codes and its CheckMode-ordinal array at class load, leaving a slot
 * at 0 if that constant is absent.
 */
package com.prisarel.antibot;

class BitReverseMap {

    private static int secondBit;
    private static int lowBit;
    static int[] reverseMap;

    static {
        // reversing the top bits gives the switch codes 1 and 2
        SwitchMapHolder5.firstCode = Integer.reverse(0x80000000);
        // Integer.reverse mirrors bit 30 onto bit 1, so 0x40000000 becomes 2.
        SwitchMapHolder5.secondCode = Integer.reverse(0x40000000);
        SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$CheckMode = new int[CheckMode.values().length];
        try {
            SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.FIRST.ordinal()] = SwitchMapHolder5.firstCode;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapHolder5.$SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.SECOND.ordinal()] = SwitchMapHolder5.secondCode;
        } catch (NoSuchFieldError e) {}
    }
}
