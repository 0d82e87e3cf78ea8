/*
 * Maps each SwitchKind constant's ordinal to a fixed case number, so a switch over SwitchKind can
 * index this array by ordinal and branch on the stored number.
 */
package com.prisarel.antibot;

class EnumSwitchMap {

    static final int[] $SwitchMap$com$prisarel$antibot$SwitchKind;
    private static int firstCase = 0, secondCase = 0;

    static {
        firstCase = Integer.reverse(Integer.MIN_VALUE);
        secondCase = Integer.reverse(1 << 30);

        // Sized to the runtime enum so every ordinal is a valid index; entries never assigned stay
        // 0.
        $SwitchMap$com$prisarel$antibot$SwitchKind = new int[SwitchKind.values().length];
        // constants missing at runtime are skipped
        try {
            $SwitchMap$com$prisarel$antibot$SwitchKind[SwitchKind.PRIMARY.ordinal()] = firstCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchKind[SwitchKind.SECONDARY.ordinal()] = secondCase;
        } catch (NoSuchFieldError e) {}
    }

}
