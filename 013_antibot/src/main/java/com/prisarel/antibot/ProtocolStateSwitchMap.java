package com.prisarel.antibot;

class ProtocolStateSwitchMap {

    static final int[] $SwitchMap$com$prisarel$antibot$ProtocolState;
    private static int nineteenthCode;
    private static int twentySecondCode;
    private static int twentyFirstCode;
    private static int secondCode = (16 >>> 164 | 16 << ~164 + 1) & ~0;
    private static int fourthCode;
    private static int thirdCode = (Integer.MIN_VALUE >>> 158 | Integer.MIN_VALUE << -158) & ~0;
    private static int twentiethCode;

    static {
        fourthCode = Integer.reverse(-1073741824);
        nineteenthCode = 33554432 >>> 151 | 33554432 << ~151 + 1;
        twentiethCode = Integer.reverse(-1610612736);
        twentyFirstCode = Integer.reverse(1610612736);
        twentySecondCode = 112 >>> 132 | 112 << -132;
        $SwitchMap$com$prisarel$antibot$ProtocolState = new int[ProtocolState.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$ProtocolState[ProtocolState.SECOND.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ProtocolState[ProtocolState.THIRD.ordinal()] = thirdCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ProtocolState[ProtocolState.FOURTH.ordinal()] = fourthCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ProtocolState[ProtocolState.NINETEENTH.ordinal()] = nineteenthCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ProtocolState[ProtocolState.TWENTIETH.ordinal()] = twentiethCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ProtocolState[ProtocolState.TWENTY_FIRST.ordinal()] = twentyFirstCode;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$ProtocolState[ProtocolState.TWENTY_SECOND.ordinal()] = twentySecondCode;
        } catch (NoSuchFieldError e) {}
    }

}
