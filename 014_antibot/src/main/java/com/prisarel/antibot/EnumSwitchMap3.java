/*
 * Builds a table, once at class load, indexed by MappedType ordinal, that a switch on MappedType
 * reads to pick its case; a slot left unset stays zero.
 */
package com.prisarel.antibot;

// Maps MappedType constants to their switch case numbers.
class EnumSwitchMap3 {
    private static int secondCaseNumber;
    /**
     * Field initializers and the static block run in textual order, so both case numbers are set
     * before the table is filled.
     */
    private static int firstCaseNumber = Integer.reverse(0x80000000);
    static final int[] $SwitchMap$com$prisarel$antibot$MappedType;

    static {
        secondCaseNumber = (0x4000000 >>> 185 | 0x4000000 << ~185 + 1) & ~0x0;
        $SwitchMap$com$prisarel$antibot$MappedType = new int[MappedType.values().length];
        // Each store has its own try, so a constant missing at run time leaves only its own slot
        // at zero.
        try {
            $SwitchMap$com$prisarel$antibot$MappedType[MappedType.FIRST_CASE.ordinal()] = firstCaseNumber;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$MappedType[MappedType.SECOND_CASE.ordinal()] = secondCaseNumber;
        } catch (NoSuchFieldError e) {
        }
    }

}
