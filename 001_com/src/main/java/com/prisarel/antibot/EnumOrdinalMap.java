package com.prisarel.antibot;

// Maps Variant ordinals to the case numbers used by switches over Variant.
class EnumOrdinalMap {
    static final int[] $SwitchMap$com$prisarel$antibot$Variant;
    private static int codeB;
    private static int codeA = ~(Integer.rotateRight(~(16777216), 120));

    static {
        codeB = Integer.rotateRight((1 << 30), 189);
        $SwitchMap$com$prisarel$antibot$Variant = new int[Variant.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Variant[Variant.FIRST.ordinal()] = codeA;
        } catch (NoSuchFieldError e) {
            // constant not present; left unmapped
        }
        try {
            $SwitchMap$com$prisarel$antibot$Variant[Variant.SECOND.ordinal()] = codeB;
        } catch (NoSuchFieldError e) {
            // constant not present; left unmapped
        }
    }
}
