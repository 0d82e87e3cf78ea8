/*
 * Builds a table indexed by Variant ordinal that gives PRIMARY the case label 1 and SECONDARY the
 * label 2, while any other ordinal stays 0.
 */
package com.prisarel.antibot;

// Maps Variant ordinals to the case labels used when switching on it.
class SwitchMapHolder {

    static final int[] $SwitchMap$com$prisarel$antibot$Variant;
    private static int flagB;
    /**
     * 2^25 >>> 25 is 1, and the shift by -25 acts as << 7, which overflows to 0. So flagA is 1,
     * while flagB works out to 2 the same way.
     */
    private static int flagA = (33554432 >>> 25 | 33554432 << ~25 + 1) & ~0;

    static {
        flagB = 67108864 >>> 249 | 67108864 << ~249 + 1;
        $SwitchMap$com$prisarel$antibot$Variant = new int[Variant.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Variant[Variant.PRIMARY.ordinal()] = flagA;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$Variant[Variant.SECONDARY.ordinal()] = flagB;
        } catch (NoSuchFieldError e) {
        }
    }
}
