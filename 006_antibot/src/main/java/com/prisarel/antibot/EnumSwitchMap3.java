/*
 * Maps ServerPlatform ordinals to switch case numbers, with WATERDOG as 1, NUKKIT as 2 and every
 * other constant as 0. Each assignment catches NoSuchFieldError, so a missing constant leaves its
 * slot at 0.
 */
package com.prisarel.antibot;

class EnumSwitchMap3 {
    static final int[] $SwitchMap$com$prisarel$antibot$ServerPlatform = new int[ServerPlatform.values().length];

    static {
        try {
            $SwitchMap$com$prisarel$antibot$ServerPlatform[ServerPlatform.WATERDOG.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            $SwitchMap$com$prisarel$antibot$ServerPlatform[ServerPlatform.NUKKIT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
