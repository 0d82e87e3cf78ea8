/*
 * Builds a table from each ProtocolMessage ordinal to a small index: serverKeyFetch gets 1,
 * serverHello 2, serverKeyShare 3 and serverLinkCheck 4, and every other ordinal stays 0.
 */
package com.prisarel.antibot;

class ProtocolSwitchMap {

    static int[] ordinalMap = new int[ProtocolMessage.values().length];
    /**
     * Bit reversal and right rotation give these four values as 1, 2, 3 and 4.
     */
    private static int flagD = Integer.reverse(Integer.MIN_VALUE);
    private static int flagC = 128 >>> 70 | 128 << -70;
    private static int flagB = Integer.reverse(-1073741824);
    private static int flagA = Integer.reverse(536870912);

    static {
        // If a constant is missing at run time, the NoSuchFieldError is ignored, so the class
        // still loads and that entry stays 0.
        try {
            ordinalMap[ProtocolMessage.serverKeyFetch.ordinal()] = flagD;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[ProtocolMessage.serverHello.ordinal()] = flagC;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[ProtocolMessage.serverKeyShare.ordinal()] = flagB;
        } catch (NoSuchFieldError ignored) {}
        try {
            ordinalMap[ProtocolMessage.serverLinkCheck.ordinal()] = flagA;
        } catch (NoSuchFieldError ignored) {}
    }
}
