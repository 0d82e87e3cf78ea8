/*
 * Builds a CheckMode-indexed table at class load, giving PRIMARY case 1 and SECONDARY case 2; any
 * mode not listed keeps 0.
 */
package com.prisarel.antibot;

// Maps CheckMode ordinals to switch case numbers.
class SwitchMapHolder2 {

    private static int primaryCaseIndex = 1073741824 >>> 222 | 1073741824 << -222;
    private static int secondaryCaseIndex = Integer.reverse(1073741824);
    static final int[] $SwitchMap$com$prisarel$antibot$CheckMode = new int[CheckMode.values().length];

    static {
        // Each NoSuchFieldError is swallowed, so a constant absent at run time leaves its slot at
        // 0 instead of failing class initialization.
        try {
            $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.PRIMARY.ordinal()] = primaryCaseIndex;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$CheckMode[CheckMode.SECONDARY.ordinal()] = secondaryCaseIndex;
        } catch (NoSuchFieldError e) {
        }
    }
}
