package com.prisarel.antibot;

class SwitchMapping {

    private static int firstCase = Integer.reverse(Integer.MIN_VALUE);
    private static int secondCase;
    private static int thirdCase;
    private static int fourthCase;
    private static int fifthCase;
    private static int sixthCase;
    private static int seventhCase;
    static final int[] $SwitchMap$com$prisarel$antibot$SwitchedKind;

    static {
        secondCase = Integer.reverse(1073741824);
        thirdCase = Integer.reverse(-1073741824);
        fourthCase = Integer.reverse(536870912);
        fifthCase = Integer.reverse(-1610612736);
        sixthCase = 3145728 >>> 179 | 3145728 << -179;
        seventhCase = -2147483645 >>> 159 | -2147483645 << ~159 + 1;
        $SwitchMap$com$prisarel$antibot$SwitchedKind = new int[SwitchedKind.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.FIRST.ordinal()] = firstCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.SECOND.ordinal()] = secondCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.THIRD.ordinal()] = thirdCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.FOURTH.ordinal()] = fourthCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.FIFTH.ordinal()] = fifthCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.SIXTH.ordinal()] = sixthCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedKind[SwitchedKind.SEVENTH.ordinal()] = seventhCase;
        } catch (NoSuchFieldError e) {}
    }
}
