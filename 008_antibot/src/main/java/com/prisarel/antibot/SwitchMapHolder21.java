/*
 * Maps each Mode constant's ordinal to a case number: CODE_A is 2^18 rotated right by 18, giving
 * 1, and CODE_B is bit 30 reversed to bit 1, giving 2.
 */
package com.prisarel.antibot;

/* package */ class SwitchMapHolder21 {

    static int CODE_A = Integer.rotateRight(262144, 18);
    static final int[] $SwitchMap$com$prisarel$antibot$Mode;
    static int CODE_B = Integer.reverse(1073741824);

    static {
        // Ordinals left unset keep 0; the catches let class loading continue if a constant is
        // missing.
        $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.PRIMARY.ordinal()] = CODE_A;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SECONDARY.ordinal()] = CODE_B;
        } catch (NoSuchFieldError e) {}
    }

}
