/*
 * Maps each StateType ordinal to a case number from 1 to 5 once, on class load; other constants'
 * slots stay 0.
 */
package com.prisarel.antibot;

class StateSwitchMap {

    static int pendingCode;
    /**
     * The only inline initializer; codes 2 to 5 are set in the static block, which runs after it.
     */
    static int loginCode = 1;
    static int sessionCode;
    static int doneCode;
    static int destroyCode;
    static final int[] $SwitchMap$com$prisarel$antibot$StateType;

    static {
        pendingCode = 2;
        sessionCode = 3;
        doneCode = 4;
        destroyCode = 5;
        // Sized by the constant count so each ordinal is in bounds; for example DESTROY's slot
        // gets 5, and a missing constant is skipped via the caught error.
        $SwitchMap$com$prisarel$antibot$StateType = new int[StateType.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$StateType[StateType.LOGIN.ordinal()] = loginCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$StateType[StateType.PENDING.ordinal()] = pendingCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$StateType[StateType.SESSION.ordinal()] = sessionCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$StateType[StateType.DONE.ordinal()] = doneCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$StateType[StateType.DESTROY.ordinal()] = destroyCode;
        } catch (NoSuchFieldError e) {
        }
    }

}
