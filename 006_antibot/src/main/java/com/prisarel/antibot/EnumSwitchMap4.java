package com.prisarel.antibot;

class EnumSwitchMap4 {
    private static int firstCode;
    static final int[] $SwitchMap$com$prisarel$antibot$State;
    private static int secondCode = (268435456 >>> 60 | 268435456 << -60) & ~0;
    private static int thirdCode;
    private static int fourthCode;

    static {
        firstCode = Integer.reverse(1073741824);
        thirdCode = (402653184 >>> 91 | 402653184 << -91) & ~0;
        fourthCode = 32768 >>> 141 | 32768 << -141;
        // Entries are indexed by ordinal: b gets 1 (2^28 rotated right by 60 mod 32), c gets 2, d
        // gets 3 and e gets 4. Any other constant keeps 0.
        $SwitchMap$com$prisarel$antibot$State = new int[State.values().length];
        // A constant missing at runtime is skipped
        try {
            $SwitchMap$com$prisarel$antibot$State[State.b.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$State[State.c.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$State[State.d.ordinal()] = thirdCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$State[State.e.ordinal()] = fourthCode;
        } catch (NoSuchFieldError e) {}
    }
}
