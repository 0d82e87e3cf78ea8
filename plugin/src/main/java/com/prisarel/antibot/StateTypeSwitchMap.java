package com.prisarel.antibot;

/**
 * Same layout as ReverseTableLoader: StateType ordinal to case number, unmapped constants stay 0.
 */
class StateTypeSwitchMap {

    static final int[] stateSwitchMap;

    // Case numbers for switch statements over StateType
    static int caseTwo = 128 >>> 70 | 128 << -70;
    static int caseOne = Integer.reverse(Integer.MIN_VALUE);
    static int caseThree = Integer.reverse(-1073741824);
    static int caseFour = Integer.reverse(536870912);

    static {
        // The case fields above are initialised first, so they hold their values when this block
        // reads them.
        stateSwitchMap = new int[StateType.values().length];
        try {
            stateSwitchMap[StateType.SECOND.ordinal()] = caseOne;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateSwitchMap[StateType.THIRD.ordinal()] = caseTwo;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateSwitchMap[StateType.FOURTH.ordinal()] = caseThree;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateSwitchMap[StateType.FIFTH.ordinal()] = caseFour;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
