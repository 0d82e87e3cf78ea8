/*
 * Maps each HandshakeState ordinal to a case number, 1 for STATUS and 2 for LOGIN, and any other
 * ordinal keeps the default 0.
 */
package com.prisarel.antibot;

// Ordinal-to-case table used by switch statements over HandshakeState.
class HandshakeStateSwitchMap {

    static final int[] $SwitchMap$com$prisarel$antibot$HandshakeState = new int[HandshakeState.values().length];

    static {
        // If the constant is absent at run time, the NoSuchFieldError is swallowed and that slot
        // stays 0.
        try {
            $SwitchMap$com$prisarel$antibot$HandshakeState[HandshakeState.STATUS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$HandshakeState[HandshakeState.LOGIN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }

}
