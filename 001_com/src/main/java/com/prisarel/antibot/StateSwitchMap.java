package com.prisarel.antibot;

class StateSwitchMap {

    private static int primaryCode = Integer.reverse(Integer.MIN_VALUE);

    private static int secondaryCode = Integer.reverse(1073741824);

    static final int[] $SwitchMap$com$prisarel$antibot$State;

    static {
        $SwitchMap$com$prisarel$antibot$State = new int[State.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$State[State.PRIMARY.ordinal()] = primaryCode;
        } catch (NoSuchFieldError e) {
            // constant absent at runtime; leave unmapped
        }
        try {
            $SwitchMap$com$prisarel$antibot$State[State.SECONDARY.ordinal()] = secondaryCode;
        } catch (NoSuchFieldError e) {
        }
    }
}
