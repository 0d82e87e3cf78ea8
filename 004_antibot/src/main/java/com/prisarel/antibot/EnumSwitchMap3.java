/*
 * Gives each StorageType ordinal a case number, 1 for PRIMARY and 2 for SECONDARY, so a switch can
 * branch on a plain int; any other constant stays 0.
 */
package com.prisarel.antibot;

// ordinal-to-case lookup used by switches over StorageType
class EnumSwitchMap3 {

    static final int[] $SwitchMap$com$prisarel$antibot$StorageType = new int[StorageType.values().length];

    static {
        // Each slot is filled in its own try, so a NoSuchFieldError for one constant leaves just
        // that slot at 0 instead of failing class initialisation.
        try {
            $SwitchMap$com$prisarel$antibot$StorageType[StorageType.PRIMARY.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }

        try {
            $SwitchMap$com$prisarel$antibot$StorageType[StorageType.SECONDARY.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
    }
}
