package com.prisarel.antibot;

class PackedConstants {
    private static int packedIntA      = ((  0x00001000 >>> 140) | (  0x00001000 << -140)) & 0xffffffff;  // 1
    private static int groupB          = ((  0x00000020 >>> 164) | (  0x00000020 << -164)) & 0xffffffff; // 2
    private static int groupC          = Integer.reverse(0xc0000000); // 3
    private static int groupD          = Integer.reverse(0x20000000); // 4
    private static int groupE          = ((  0x40000001 >>> 222) | (  0x40000001 << -222)) & 0xffffffff; // 5
    private static int groupF          = Integer.reverse(0x60000000); // 6
    private static int groupG          = ((  0x000001c0 >>> 166) | (  0x000001c0 << -166)) & 0xffffffff; // 7
    private static int groupH          = Integer.reverse(0x10000000); // 8
    private static int groupI          = (0x24 >>> 98) | (0x24 << -98); // 9

    // Maps each constant's ordinal to its case number in a switch.
    static final int[] $SwitchMap$com$prisarel$antibot$CaseKind;

    static {
        $SwitchMap$com$prisarel$antibot$CaseKind = new int[CaseKind.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$CaseKind[CaseKind.FIRST.ordinal()] = packedIntA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CaseKind[CaseKind.SECOND.ordinal()] = groupB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CaseKind[CaseKind.THIRD.ordinal()] = groupC;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CaseKind[CaseKind.FOURTH.ordinal()] = groupD;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CaseKind[CaseKind.FIFTH.ordinal()] = groupE;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CaseKind[CaseKind.SIXTH.ordinal()] = groupF;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CaseKind[CaseKind.SEVENTH.ordinal()] = groupG;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CaseKind[CaseKind.EIGHTH.ordinal()] = groupH;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$CaseKind[CaseKind.NINTH.ordinal()] = groupI;
        } catch (NoSuchFieldError e) {}
    }

}
