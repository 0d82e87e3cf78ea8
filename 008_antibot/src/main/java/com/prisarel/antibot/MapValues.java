/*
 * Builds a lookup table from SwitchedKind ordinals to the case numbers 1, 2 and 3, for switch
 * statements over that enum. Any constant not assigned below keeps 0, which matches no case.
 */
package com.prisarel.antibot;

class MapValues {
    static final int[] $SwitchMap$com$prisarel$antibot$SwitchedKind;
    static int secondIndex;
    static int firstIndex = Integer.reverse(Integer.MIN_VALUE);
    static int thirdIndex;

    static {
        // Case numbers 2 and 3 written as bit rotations; firstIndex is 1
        secondIndex = (2097152 >>> 52 | 2097152 << ~52 + 1) & ~0;
        thirdIndex = (24 >>> 67 | 24 << ~67 + 1) & ~0;
        // The table is sized from values(), so it always matches the enum's current number of
        // constants.
        $SwitchMap$com$prisarel$antibot$SwitchedKind = new int[SwitchedKind.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.PRIMARY.ordinal()] = firstIndex;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.SECONDARY.ordinal()] = secondIndex;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.TERTIARY.ordinal()] = thirdIndex;
        } catch (NoSuchFieldError e) {}
    }
}
