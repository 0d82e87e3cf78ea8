package com.prisarel.antibot;

// Maps enum constants to the case indices used by switch statements on them.
class BitFlags {

    private static int maskA;
    private static int maskB;
    private static int maskC;
    private static int maskD;
    private static int maskE;
    private static int maskF;
    private static int maskG;
    private static int maskH;
    private static int maskI;
    private static int maskJ;
    static final int[] $SwitchMap$com$prisarel$antibot$Variant;
    static final int[] $SwitchMap$com$prisarel$antibot$Category;

    static {
        // The masks evaluate to 1, 2, 3, 4 for Category and 1 through 6 for Variant. Rotate
        // distances count modulo 32, so 237 acts as 13 and turns 0x6000 into 3.
        maskA = Integer.rotateRight(0x20000000, 29);
        maskB = Integer.rotateRight(0x200000, 20);
        maskC = Integer.rotateRight(0x6000, 237);
        maskD = Integer.reverse(0x20000000);
        maskE = Integer.rotateRight(0x800, 11);
        maskF = Integer.rotateRight(0x20000000, 60) & ~0;
        maskG = Integer.reverse(0xC0000000);
        maskH = Integer.rotateRight(0x200000, 211) & ~0;
        maskI = Integer.rotateRight(0x28000000, 59) & ~0;
        maskJ = Integer.reverse(0x60000000);
        // Arrays are sized from values() so every ordinal has a slot. Slots that are never
        // assigned stay 0, which matches no case.
        $SwitchMap$com$prisarel$antibot$Category = new int[Category.values().length];
        try {
            // A constant missing at runtime throws NoSuchFieldError. Catching it per entry lets
            // the remaining entries still load.
            $SwitchMap$com$prisarel$antibot$Category[Category.FIRST.ordinal()] = maskA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Category[Category.SECOND.ordinal()] = maskB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Category[Category.THIRD.ordinal()] = maskC;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Category[Category.FOURTH.ordinal()] = maskD;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prisarel$antibot$Variant = new int[Variant.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Variant[Variant.FIRST.ordinal()] = maskE;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Variant[Variant.SECOND.ordinal()] = maskF;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Variant[Variant.THIRD.ordinal()] = maskG;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Variant[Variant.FOURTH.ordinal()] = maskH;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Variant[Variant.FIFTH.ordinal()] = maskI;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Variant[Variant.SIXTH.ordinal()] = maskJ;
        } catch (NoSuchFieldError e) {}
    }
}
