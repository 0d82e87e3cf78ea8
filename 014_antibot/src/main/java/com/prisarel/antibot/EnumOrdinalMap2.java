package com.prisarel.antibot;

class EnumOrdinalMap2 {

    private static int ordinalValueH = Integer.reverse(0x10000000);
    private static int ordinalValueF = Integer.reverse(0x60000000);
    static final int[] $SwitchMap$com$prisarel$antibot$MappedType;
    private static int ordinalValueD = (4 << 64) >>> 64 | (4 << -64); // 4
    private static int ordinalValueG = (3584 >>> 233 | 3584 << ~233 + 1) & ~0; // 7
    private static int ordinalValueA = Integer.reverse(Integer.MIN_VALUE);
    private static int ordinalValueI = Integer.reverse(0x90000000);
    private static int ordinalValueC = Integer.reverse(0xC0000000);
    private static int ordinalValueB = (1048576 >>> 51 | 1048576 << ~51 + 1) & ~0; // 2
    private static int ordinalValueE = (10485760 >>> 181 | 10485760 << -181) & ~0; // 5

    static {
        $SwitchMap$com$prisarel$antibot$MappedType = new int[MappedType.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$MappedType[MappedType.FIRST.ordinal()] = ordinalValueA;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$MappedType[MappedType.SECOND.ordinal()] = ordinalValueB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$MappedType[MappedType.THIRD.ordinal()] = ordinalValueC;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$MappedType[MappedType.FOURTH.ordinal()] = ordinalValueD;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$MappedType[MappedType.FIFTH.ordinal()] = ordinalValueE;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$MappedType[MappedType.SIXTH.ordinal()] = ordinalValueF;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$MappedType[MappedType.SEVENTH.ordinal()] = ordinalValueG;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$MappedType[MappedType.EIGHTH.ordinal()] = ordinalValueH;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$MappedType[MappedType.NINTH.ordinal()] = ordinalValueI;
        } catch (NoSuchFieldError e) {}
    }

}
