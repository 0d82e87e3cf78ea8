/*
 * Builds four lookup tables, one per enum, that turn an enum constant's ordinal into a case number
 * that a switch over that enum can jump on. The static initializer runs once, when the class is
 * first loaded. It first sets the case-number fields and then copies them into the tables. Each
 * table is sized from values().length, so any ordinal that is not written keeps the default 0.
 */
package com.prisarel.antibot;

/**
 * Switch lookup tables mapping enum ordinals to case numbers; each rotated
 * constant below evaluates to its case number.
 */
class FlagConstants {
    private static int connectionPhaseA;
    /**
     * The field initializers for joinResultA and joinResultB run before the static block, because
     * both come earlier in the class. They therefore already hold their values when the block
     * copies them into the JoinResult table.
     */
    private static int joinResultA = (268435456 >>> 252 | 268435456 << ~252 + 1) & ~0;
    private static int connectionPhaseD;
    private static int filterModeB;
    static final int[] $SwitchMap$com$prisarel$antibot$JoinResult;
    private static int connectionPhaseC;
    static final int[] $SwitchMap$com$prisarel$antibot$CheckResult;
    private static int checkResultB;
    private static int connectionPhaseB;
    private static int joinResultC;
    private static int joinResultB = (262144 >>> 241 | 262144 << ~241 + 1) & ~0;
    private static int filterModeA;
    static final int[] $SwitchMap$com$prisarel$antibot$ConnectionPhase;
    private static int filterModeD;
    private static int filterModeC;
    private static int connectionPhaseE;
    static final int[] $SwitchMap$com$prisarel$antibot$FilterMode;
    private static int checkResultA;

    static {
        // All remaining case numbers are assigned here, before any table write. Each table entry
        // copies the field's value at the moment of the write, so moving an assignment below its
        // use would store 0 instead.
        joinResultC = (402653184 >>> 91 | 402653184 << ~91 + 1) & ~0;
        connectionPhaseA = (268435456 >>> 124 | 268435456 << ~124 + 1) & ~0;
        connectionPhaseB = Integer.MIN_VALUE >>> 158 | Integer.MIN_VALUE << -158;
        connectionPhaseC = (1610612736 >>> 253 | 1610612736 << ~253 + 1) & ~0;
        connectionPhaseD = (4194304 >>> 20 | 4194304 << ~20 + 1) & ~0;
        connectionPhaseE = 327680 >>> 16 | 327680 << ~16 + 1;
        checkResultA = (65536 >>> 16 | 65536 << ~16 + 1) & ~0;
        checkResultB = 16384 >>> 205 | 16384 << ~205 + 1;
        filterModeA = 33554432 >>> 25 | 33554432 << ~25 + 1;
        filterModeB = 2048 >>> 74 | 2048 << ~74 + 1;
        filterModeC = -1073741824 >>> 62 | -1073741824 << -62;
        filterModeD = 1073741824 >>> 28 | 1073741824 << -28;
        // One slot per JoinResult constant. Slots for constants that have no mapping below stay 0.
        $SwitchMap$com$prisarel$antibot$JoinResult = new int[JoinResult.values().length];
        try {
            // Each table write has its own NoSuchFieldError handler. If the enum lacks that
            // constant at run time, only that entry is skipped, its slot keeps 0, and class
            // initialization still completes.
            $SwitchMap$com$prisarel$antibot$JoinResult[JoinResult.a.ordinal()] = joinResultA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$JoinResult[JoinResult.b.ordinal()] = joinResultB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$JoinResult[JoinResult.c.ordinal()] = joinResultC;
        } catch (NoSuchFieldError e) {}
        // Same pattern for ConnectionPhase: five entries, each guarded on its own.
        $SwitchMap$com$prisarel$antibot$ConnectionPhase = new int[ConnectionPhase.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$ConnectionPhase[ConnectionPhase.a.ordinal()] = connectionPhaseA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ConnectionPhase[ConnectionPhase.b.ordinal()] = connectionPhaseB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ConnectionPhase[ConnectionPhase.c.ordinal()] = connectionPhaseC;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ConnectionPhase[ConnectionPhase.d.ordinal()] = connectionPhaseD;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ConnectionPhase[ConnectionPhase.e.ordinal()] = connectionPhaseE;
        } catch (NoSuchFieldError e) {}
        // Same pattern for CheckResult, with two entries.
        $SwitchMap$com$prisarel$antibot$CheckResult = new int[CheckResult.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$CheckResult[CheckResult.a.ordinal()] = checkResultA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CheckResult[CheckResult.b.ordinal()] = checkResultB;
        } catch (NoSuchFieldError e) {}
        // Same pattern for FilterMode, with four entries, after which initialization ends.
        $SwitchMap$com$prisarel$antibot$FilterMode = new int[FilterMode.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$FilterMode[FilterMode.a.ordinal()] = filterModeA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$FilterMode[FilterMode.b.ordinal()] = filterModeB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$FilterMode[FilterMode.c.ordinal()] = filterModeC;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$FilterMode[FilterMode.d.ordinal()] = filterModeD;
        } catch (NoSuchFieldError e) {}
    }
}
