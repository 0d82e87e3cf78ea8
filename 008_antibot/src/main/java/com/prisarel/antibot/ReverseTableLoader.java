/*
 * Builds two lookup tables that map the ordinals of ModeType and ActionType constants to case
 * numbers, so a switch can run on a plain int. Each store sits in its own try block that catches
 * NoSuchFieldError. If one constant is missing at run time, only its slot stays 0 and the other
 * entries are still filled. Slots for constants not named here also keep 0.
 */
package com.prisarel.antibot;

class ReverseTableLoader {

    /**
     * Indexed by ActionType ordinal; filled in the static block below.
     */
    static int[] actionSwitchMap;
    /**
     * Indexed by ModeType ordinal; only the SECOND slot is set.
     */
    static int[] modeSwitchMap;

    // Case numbers for switch statements over ModeType and ActionType
    private static int modeCaseOne = Integer.reverse(Integer.MIN_VALUE);
    /**
     * In Java an int shift uses only the low five bits of its distance, so 247 acts as 23. Also,
     * ~247 + 1 equals -247, and & ~0 leaves the value unchanged. These fields are declared above
     * the static block, so they are set before the block reads them.
     */
    private static int actionCaseOne = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
    private static int actionCaseTwo = Integer.reverse(1073741824);
    private static int actionCaseThree = 3145728 >>> 244 | 3145728 << -244;
    private static int actionCaseFour = 1048576 >>> 242 | 1048576 << -242;
    private static int actionCaseFive = (640 >>> 231 | 640 << -231) & ~0;
    private static int actionCaseSix = Integer.reverse(1610612736);
    private static int actionCaseSeven = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
    private static int actionCaseEight = (2097152 >>> 50 | 2097152 << -50) & ~0;
    private static int actionCaseNine = Integer.reverse(-1879048192);

    static {
        // Sizing by values().length gives every ordinal a slot, so no store can go out of range.
        modeSwitchMap = new int[ModeType.values().length];
        try {
            modeSwitchMap[ModeType.SECOND.ordinal()] = modeCaseOne;
        } catch (NoSuchFieldError ignored) {
        }
        actionSwitchMap = new int[ActionType.values().length];
        try {
            actionSwitchMap[ActionType.SECOND.ordinal()] = actionCaseOne;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            actionSwitchMap[ActionType.THIRD.ordinal()] = actionCaseTwo;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            actionSwitchMap[ActionType.FOURTH.ordinal()] = actionCaseThree;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            actionSwitchMap[ActionType.FIFTH.ordinal()] = actionCaseFour;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            actionSwitchMap[ActionType.SIXTH.ordinal()] = actionCaseFive;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            actionSwitchMap[ActionType.SEVENTH.ordinal()] = actionCaseSix;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            actionSwitchMap[ActionType.EIGHTH.ordinal()] = actionCaseSeven;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            actionSwitchMap[ActionType.NINTH.ordinal()] = actionCaseEight;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            actionSwitchMap[ActionType.TENTH.ordinal()] = actionCaseNine;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
