package com.prisarel.antibot;

class CommandModeSwitchMap {
    static final int[] $SwitchMap$com$prisarel$antibot$CommandMode;
    private static int secondCase;
    private static int thirdCase;
    private static int firstCase = Integer.reverse(Integer.MIN_VALUE);

    static {
        secondCase = Integer.reverse(1073741824);
        thirdCase = 49152 >>> 14 | 49152 << -14;
        // Sized from CommandMode.values() so every ordinal has a slot; a constant missing at run
        // time is skipped by its NoSuchFieldError catch and keeps 0.
        $SwitchMap$com$prisarel$antibot$CommandMode = new int[CommandMode.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$CommandMode[CommandMode.LOGIN.ordinal()] = firstCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CommandMode[CommandMode.REGISTER.ordinal()] = secondCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CommandMode[CommandMode.DISABLE.ordinal()] = thirdCase;
        } catch (NoSuchFieldError e) {}
    }
}
