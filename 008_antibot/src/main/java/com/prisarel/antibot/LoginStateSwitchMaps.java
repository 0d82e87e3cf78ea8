/*
 * Maps HandlerState ordinals to case numbers, LOGIN to 1 and HELLO to 2, leaving every other slot
 * at 0.
 */
package com.prisarel.antibot;

class LoginStateSwitchMaps {

    static final int[] STATE_MAP = new int[HandlerState.values().length];

    static {
        // A constant missing at runtime throws NoSuchFieldError, which is ignored so only that
        // slot stays 0.
        try {
            STATE_MAP[HandlerState.LOGIN.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            STATE_MAP[HandlerState.HELLO.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
