/*
 * A static initializer builds two lookup arrays that map State and Kind enum ordinals to case
 * numbers. Each array is sized from its enum's values(), so every constant has a slot, and
 * constants that are not listed keep 0. The case numbers come from constant bit expressions that
 * are evaluated once, when the class loads. Each assignment is wrapped so that a constant missing
 * from the enum at runtime raises NoSuchFieldError and leaves its slot at 0, instead of failing
 * class initialization.
 */
package com.prisarel.antibot;

class FlagTable3 {
    private static int thirdKindCase;
    private static int fourthKindCase;
    private static int fifthKindCase;
    private static int secondKindCase;
    private static int firstStateCase;
    private static int thirdStateCase;
    private static int firstKindCase;
    static int[] forwardTable;
    private static int secondStateCase;
    private static int sixthKindCase;
    private static int seventhKindCase;
    static int[] reverseTable;

    // fills the ordinal-to-case tables used by switches on State and Kind
    static {
        // All case numbers are computed first, because the array assignments below read them.
        SwitchMaps.firstStateCase = Integer.reverse(Integer.MIN_VALUE);
        SwitchMaps.secondStateCase = 1 >>> 31 | 1 << -31;
        SwitchMaps.thirdStateCase = Integer.reverse(-1073741824);
        SwitchMaps.firstKindCase = 1024 >>> 74 | 1024 << ~74 + 1;
        SwitchMaps.secondKindCase = 16 >>> 227 | 16 << ~227 + 1;
        SwitchMaps.thirdKindCase = Integer.reverse(-1073741824);
        SwitchMaps.fourthKindCase = Integer.reverse(536870912);
        SwitchMaps.fifthKindCase = Integer.reverse(-1610612736);
        SwitchMaps.sixthKindCase = (25165824 >>> 22 | 25165824 << -22) & ~0;
        SwitchMaps.seventhKindCase = (234881024 >>> 121 | 234881024 << ~121 + 1) & ~0;
        // The array is sized from State.values(), so no ordinal can fall outside it.
        SwitchMaps.$SwitchMap$com$prisarel$antibot$State = new int[State.values().length];
        try {
            // Each mapping has its own try, so one missing constant does not stop the later
            // mappings from being set.
            SwitchMaps.$SwitchMap$com$prisarel$antibot$State[State.SECOND.ordinal()] = SwitchMaps.firstStateCase;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$State[State.THIRD.ordinal()] = SwitchMaps.secondStateCase;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$State[State.FOURTH.ordinal()] = SwitchMaps.thirdStateCase;
        } catch (NoSuchFieldError ignored) {
        }
        // The Kind array follows the same rule as the State array: one slot per constant, and
        // unmapped constants stay 0.
        SwitchMaps.$SwitchMap$com$prisarel$antibot$Kind = new int[Kind.values().length];
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$Kind[Kind.NINTH.ordinal()] = SwitchMaps.firstKindCase;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$Kind[Kind.THIRTY_SEVENTH.ordinal()] = SwitchMaps.secondKindCase;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$Kind[Kind.FIFTEENTH.ordinal()] = SwitchMaps.thirdKindCase;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$Kind[Kind.SEVENTH.ordinal()] = SwitchMaps.fourthKindCase;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$Kind[Kind.THIRTY_FIRST.ordinal()] = SwitchMaps.fifthKindCase;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$Kind[Kind.THIRTY_THIRD.ordinal()] = SwitchMaps.sixthKindCase;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // This is the last mapping. Kind constants not named in this block keep the value 0.
            SwitchMaps.$SwitchMap$com$prisarel$antibot$Kind[Kind.TENTH.ordinal()] = SwitchMaps.seventhKindCase;
        } catch (NoSuchFieldError ignored) {
        }
    }

}
