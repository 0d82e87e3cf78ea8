/*
 * Builds, once when the class is initialized, one int lookup table for each of TriState,
 * PentaState, BiState and QuadState, indexed by constant ordinal. Stored case numbers start at 1
 * within each table. Any slot that no assignment fills keeps the array default of 0.
 */
package com.prisarel.antibot;

// Maps each enum constant's ordinal to its case index for switches over these enums;
// a constant missing at runtime is skipped.
class SwitchMapConstants {
    /**
     * Indexed by BiState ordinal. FIRST holds 1, SECOND holds 2, and any other slot holds 0.
     */
    static final int[] $SwitchMap$com$prisarel$antibot$BiState;
    static final int[] $SwitchMap$com$prisarel$antibot$QuadState;
    static final int[] $SwitchMap$com$prisarel$antibot$TriState;
    static final int[] $SwitchMap$com$prisarel$antibot$PentaState;

    static {
        // Sized from values() at runtime, so every constant present has a slot and no ordinal
        // indexes past the end.
        $SwitchMap$com$prisarel$antibot$TriState = new int[TriState.values().length];
        // Each store sits in its own try, so a NoSuchFieldError for one missing constant leaves
        // the remaining entries filled. For example, if FIRST were absent, SECOND and THIRD would
        // still receive 2 and 3.
        try {
            $SwitchMap$com$prisarel$antibot$TriState[TriState.FIRST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$TriState[TriState.SECOND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$TriState[TriState.THIRD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Numbering restarts at 1 for each enum. PentaState.FIFTH maps to 5 whatever its ordinal
        // is, because the case number lands at the slot its ordinal names.
        $SwitchMap$com$prisarel$antibot$PentaState = new int[PentaState.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$PentaState[PentaState.FIRST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$PentaState[PentaState.SECOND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$PentaState[PentaState.THIRD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$PentaState[PentaState.FOURTH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$PentaState[PentaState.FIFTH.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prisarel$antibot$BiState = new int[BiState.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$BiState[BiState.FIRST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$BiState[BiState.SECOND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // QuadState is filled last and numbers FIRST through FOURTH as 1 to 4, following the order
        // of the assignments below.
        $SwitchMap$com$prisarel$antibot$QuadState = new int[QuadState.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$QuadState[QuadState.FIRST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$QuadState[QuadState.SECOND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$QuadState[QuadState.THIRD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$QuadState[QuadState.FOURTH.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
