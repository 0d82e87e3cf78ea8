/*
 * Holds two lookup tables that map the ordinals of Stage and Feature to fixed case numbers, 1 to 4
 * for Stage and 1 to 6 for Feature. Both tables are filled once, when the class first loads.
 */
package com.prisarel.antibot;

class EnumSwitchMaps2 {

    static final int[] $SwitchMap$com$prisarel$antibot$Feature;
    static final int[] $SwitchMap$com$prisarel$antibot$Stage;

    static {
        // Sized by values().length so every ordinal has a slot; a slot that is never assigned
        // stays 0, which matches no case number.
        $SwitchMap$com$prisarel$antibot$Stage = new int[Stage.values().length];

        // Each entry sits in its own try, so a constant missing at run time raises
        // NoSuchFieldError for that entry only; its slot stays 0 and the other entries are still
        // filled.
        try {
            $SwitchMap$com$prisarel$antibot$Stage[Stage.INITIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}

        try {
            // PENDING's slot gets 2 whatever its ordinal is, so reordering the enum does not
            // change the case number.
            $SwitchMap$com$prisarel$antibot$Stage[Stage.PENDING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}

        try {
            $SwitchMap$com$prisarel$antibot$Stage[Stage.ACTIVE.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}

        try {
            $SwitchMap$com$prisarel$antibot$Stage[Stage.FINISHED.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}

        $SwitchMap$com$prisarel$antibot$Feature = new int[Feature.values().length];

        try {
            $SwitchMap$com$prisarel$antibot$Feature[Feature.INPUT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}

        try {
            $SwitchMap$com$prisarel$antibot$Feature[Feature.OUTPUT.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}

        try {
            $SwitchMap$com$prisarel$antibot$Feature[Feature.GENERAL.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}

        try {
            $SwitchMap$com$prisarel$antibot$Feature[Feature.GLOBAL.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {}

        try {
            $SwitchMap$com$prisarel$antibot$Feature[Feature.INTERNAL.ordinal()] = 5;
        } catch (NoSuchFieldError ex) {}

        try {
            $SwitchMap$com$prisarel$antibot$Feature[Feature.JOIN.ordinal()] = 6;
        } catch (NoSuchFieldError ex) {}
    }
}
