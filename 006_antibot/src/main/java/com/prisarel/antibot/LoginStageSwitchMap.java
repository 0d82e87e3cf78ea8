/*
 * Maps each LoginStage ordinal to a case number: HELLO 1, ENCRYPTION 2, SUCCESS 3.
 */
package com.prisarel.antibot;

// Ordinal-to-case table used by switch statements over LoginStage.
class LoginStageSwitchMap {

    static final int[] $SwitchMap$com$prisarel$antibot$LoginStage;

    static {
        // Sizing from values() means every stage's ordinal is a valid index, and unlisted stages
        // default to 0.
        $SwitchMap$com$prisarel$antibot$LoginStage = new int[LoginStage.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$LoginStage[LoginStage.HELLO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$LoginStage[LoginStage.ENCRYPTION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$LoginStage[LoginStage.SUCCESS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }

}
