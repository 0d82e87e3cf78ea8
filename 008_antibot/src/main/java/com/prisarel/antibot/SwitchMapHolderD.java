/*
 * Maps UserState ordinals to case numbers: REGISTERED 1, SPAWNED 2, FORCE_LOGIN 3, all others 0.
 */
package com.prisarel.antibot;

class SwitchMapHolderD {

    static final int[] STATE_MAPPING = new int[UserState.values().length];

    static {
        // Separate try blocks mean a constant absent at runtime leaves only its own slot at 0.
        try {
            STATE_MAPPING[UserState.REGISTERED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            STATE_MAPPING[UserState.SPAWNED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            STATE_MAPPING[UserState.FORCE_LOGIN.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
