package com.prisarel.antibot;

// Maps Action constants to the case numbers used by switch statements.
class ActionSwitchMap {
    private static int thirdCode;
    private static int fourthCode;
    static final int[] $SwitchMap$com$prisarel$antibot$Action;
    private static int secondCode;
    private static int firstCode;

    static {
        firstCode = 32768 >>> 143 | 32768 << ~143 + 1 & ~0;
        secondCode = 131072 >>> 176 | 131072 << ~176 + 1;
        thirdCode = 12288 >>> 204 | 12288 << -204;
        fourthCode = Integer.reverse(536870912);
        $SwitchMap$com$prisarel$antibot$Action = new int[Action.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Action[Action.FIRST.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Action[Action.SECOND.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Action[Action.THIRD.ordinal()] = thirdCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Action[Action.FOURTH.ordinal()] = fourthCode;
        } catch (NoSuchFieldError e) {}
    }
}
