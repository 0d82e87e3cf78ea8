/*
 * Maps each SwitchMode ordinal to a case number for switches over that enum: PRIMARY to 1,
 * SECONDARY to 2, other ordinals stay 0.
 */
package com.prisarel.antibot;

class SwitchMapHolder {

    /**
     * Evaluates to 2: 2^20 >>> 19 is 2, and the left shift by 13 overflows to 0.
     */
    private static int secondCase = 1048576>>>51|1048576<<~51+1 & ~0;
    static final int[] $SwitchMap$com$prisarel$antibot$SwitchMode;
    private static int firstCase = Integer.reverse(Integer.MIN_VALUE);

    static {
        $SwitchMap$com$prisarel$antibot$SwitchMode = new int[SwitchMode.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$SwitchMode[SwitchMode.PRIMARY.ordinal()] = firstCase;
        } catch (NoSuchFieldError e) {
            // constant absent at runtime, no case mapped
        }
        try {
            $SwitchMap$com$prisarel$antibot$SwitchMode[SwitchMode.SECONDARY.ordinal()] = secondCase;
        } catch (NoSuchFieldError e) {
            // constant absent at runtime, no case mapped
        }
    }

}
