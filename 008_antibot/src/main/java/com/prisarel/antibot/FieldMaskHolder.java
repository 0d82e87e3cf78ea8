/*
 * Fills an int array with one slot per FieldMaskType constant once, at class load; only the SECOND
 * and THIRD slots are set.
 */
package com.prisarel.antibot;

// Switch table mapping FieldMaskType ordinals to case indices.
class FieldMaskHolder {
    private static int highBit;
    private static int signBit;
    static int[] indexMap;

    FieldMaskHolder() {
    }

    static {
        signBit = Integer.reverse(Integer.MIN_VALUE);
        highBit = Integer.reverse(0x40000000);
        indexMap = new int[FieldMaskType.values().length];
        // If an enum constant is missing at run time, its slot stays 0 instead of failing the
        // class.
        try {
            indexMap[FieldMaskType.SECOND.ordinal()] = signBit;
        } catch (NoSuchFieldError e) {
        }
        try {
            indexMap[FieldMaskType.THIRD.ordinal()] = highBit;
        } catch (NoSuchFieldError e) {
        }
    }
}
