package com.prisarel.antibot;

/**
 * Holder for computed enum ordinal mapping table.
 */
class EnumMappingHolder {

    private static int mappingA;
    private static int mappingB;
    static int[] mappingTable;

    static {
        mappingA = Integer.reverse(Integer.MIN_VALUE);
        mappingB = 128 >>> 198 | 128 << ~198 + 1;
        // Sized to the current constant count; a slot whose constant is missing at runtime stays
        // 0.
        mappingTable = new int[HandlerMode.values().length];
        // Constants missing at runtime are skipped
        try {
            // Each index comes from ordinal(), so reordering HandlerMode needs no change here.
            mappingTable[HandlerMode.PRIMARY.ordinal()] = mappingA;
        } catch (NoSuchFieldError e) {
        }
        try {
            mappingTable[HandlerMode.SECONDARY.ordinal()] = mappingB;
        } catch (NoSuchFieldError e) {
        }
    }
}
