/*
 * Builds four int tables, one each for the Phase, Result, Toggle and Level enums, indexed by a
 * constant's ordinal and holding a fixed 1-based case number. A switch on one of these enums can
 * branch on table[value.ordinal()], so its case numbers stay stable even if the enum's constants
 * are reordered. All tables are filled once, in the static block, from the code fields declared
 * above it.
 */
package com.prisarel.antibot;

// Lookup tables that map enum ordinals to switch case labels.
class EnumSwitchMaps {

    /**
     * One slot per enum constant; any slot left unassigned keeps the default 0, which matches none
     * of the codes 1 and up.
     */
    static final int[] $SwitchMap$com$prisarel$antibot$Phase;
    static final int[] $SwitchMap$com$prisarel$antibot$Result;
    static final int[] $SwitchMap$com$prisarel$antibot$Toggle;
    static final int[] $SwitchMap$com$prisarel$antibot$Level;

    /**
     * These must be declared before the static block, because static initializers run in textual
     * order and the block reads them.
     */
    private static int phaseCodeA = 1;
    private static int phaseCodeB = 2;
    private static int phaseCodeC = 3;

    private static int resultCodeA = 1;
    private static int resultCodeB = 2;
    private static int resultCodeC = 3;
    private static int resultCodeD = 4;
    private static int resultCodeE = 5;

    private static int toggleCodeA = 1;
    private static int toggleCodeB = 2;

    private static int levelCodeA = 1;
    private static int levelCodeB = 2;
    private static int levelCodeC = 3;
    private static int levelCodeD = 4;

    static {
        // Sized from values().length, so Phase with three constants yields a three-slot table.
        $SwitchMap$com$prisarel$antibot$Phase = new int[Phase.values().length];
        // If a named constant is missing from the enum at runtime, NoSuchFieldError skips only
        // that slot, and the remaining slots are still filled.
        try {
            $SwitchMap$com$prisarel$antibot$Phase[Phase.START.ordinal()] = phaseCodeA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Phase[Phase.RUNNING.ordinal()] = phaseCodeB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Phase[Phase.END.ordinal()] = phaseCodeC;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prisarel$antibot$Result = new int[Result.values().length];
        try {
            // Whatever ordinal SUCCESS has, its slot receives 1; FAILURE's slot receives 2, and so
            // on through SKIPPED with 5.
            $SwitchMap$com$prisarel$antibot$Result[Result.SUCCESS.ordinal()] = resultCodeA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Result[Result.FAILURE.ordinal()] = resultCodeB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Result[Result.TIMEOUT.ordinal()] = resultCodeC;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Result[Result.BLOCKED.ordinal()] = resultCodeD;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Result[Result.SKIPPED.ordinal()] = resultCodeE;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prisarel$antibot$Toggle = new int[Toggle.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Toggle[Toggle.ON.ordinal()] = toggleCodeA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Toggle[Toggle.OFF.ordinal()] = toggleCodeB;
        } catch (NoSuchFieldError e) {}
        // Level follows the same scheme, mapping LOW through MAXIMUM to 1 through 4.
        $SwitchMap$com$prisarel$antibot$Level = new int[Level.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Level[Level.LOW.ordinal()] = levelCodeA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Level[Level.MEDIUM.ordinal()] = levelCodeB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Level[Level.HIGH.ordinal()] = levelCodeC;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Level[Level.MAXIMUM.ordinal()] = levelCodeD;
        } catch (NoSuchFieldError e) {}
    }
}
