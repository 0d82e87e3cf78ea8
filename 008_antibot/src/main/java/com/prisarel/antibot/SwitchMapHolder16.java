/*
 * Its static initializer builds SwitchMapHolder21's PlayerState switch table at class load and
 * maps the FIRST and SECOND ordinals to computed case numbers.
 */
package com.prisarel.antibot;

class SwitchMapHolder16 {

    static {
        // Evaluates to 1. 262144 >>> 18 is 1, and the shift by -18 acts as a shift by 14, which
        // pushes bit 18 past bit 31 and leaves 0.
        SwitchMapHolder21.firstIndex = (262144 >>> 18 | 262144 << ~18 + 1) & ~0;
        // Reversing 2^30 moves bit 30 to bit 1, which gives 2.
        SwitchMapHolder21.secondIndex = Integer.reverse(1073741824);
        SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$PlayerState = new int[PlayerState.values().length];
        // Each guarded write lets a missing constant leave its slot at 0 instead of failing class
        // initialization.
        try {
            SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$PlayerState[PlayerState.FIRST.ordinal()] = SwitchMapHolder21.firstIndex;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
        try {
            SwitchMapHolder21.$SwitchMap$com$prisarel$antibot$PlayerState[PlayerState.SECOND.ordinal()] = SwitchMapHolder21.secondIndex;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime
        }
    }

    private static int firstIndex;
    static int[] switchMap;
    private static int secondIndex;

}
