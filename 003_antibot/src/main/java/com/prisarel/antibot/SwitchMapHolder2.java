package com.prisarel.antibot;

class SwitchMapHolder2 {

    private static int firstCase = (64 >>> 166 | 64 << -166) & ~0;
    private static int secondCase = (262144 >>> 177 | 262144 << -177) & ~0;
    static final int[] $SwitchMap$com$prisarel$antibot$SwitchOption = new int[SwitchOption.values().length];

    static {
        try {
            $SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.PRIMARY.ordinal()] = firstCase;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchOption[SwitchOption.SECONDARY.ordinal()] = secondCase;
        } catch (NoSuchFieldError e) {}
    }
}
