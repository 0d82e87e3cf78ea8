/*
 * Fills a static array, sized to State.values(), that maps each State ordinal to a fixed number;
 * any slot not set keeps its default 0.
 */
package com.prisarel.antibot;

class StateMaskTable {
    private static int caseTwo;
    private static int caseOne;
    private static int caseThree;
    private static int caseFour;
    private static int caseFive;
    static int[] ordinalMap;

    // Switch case numbers for State, indexed by ordinal; the shift expressions evaluate to 1 through 5.
    static {
        // Java uses only the low five bits of a shift distance, so 89 becomes 25 and -89 becomes
        // 7: 2^25 >>> 25 is 1 while 2^25 << 7 overflows to 0.
        caseOne = (33554432 >>> 89 | 33554432 << -89) & ~0;
        caseTwo = 134217728 >>> 218 | 134217728 << -218;
        caseThree = (25165824 >>> 183 | 25165824 << ~183 + 1) & ~0;
        caseFour = 4096 >>> 106 | 4096 << ~106 + 1;
        caseFive = (5 >>> 192 | 5 << ~192 + 1) & ~0;
        ordinalMap = new int[State.values().length];
        // NoSuchFieldError means the State loaded at runtime lacks this constant, and it is
        // swallowed.
        try {
            ordinalMap[State.IDLE.ordinal()] = caseOne;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[State.LOGIN.ordinal()] = caseTwo;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[State.PENDING.ordinal()] = caseThree;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[State.KICK.ordinal()] = caseFour;
        } catch (NoSuchFieldError e) {}
        try {
            ordinalMap[State.DONE.ordinal()] = caseFive;
        } catch (NoSuchFieldError e) {}
    }
}
