package com.prisarel.antibot;

class FlagTable2 {
    static int[] switchTableMap;
    private static int secondIndex;
    private static int firstIndex;

    // Fills the case numbers and ordinal table used by switches over ChannelTarget.
    static {
        // Integer.reverse turns bit 31 into 1 and bit 30 into 2. These start at 1 because a 0
        // entry means no case matched.
        ChannelTargetCases.first = Integer.reverse(Integer.MIN_VALUE);
        ChannelTargetCases.second = Integer.reverse(1073741824);
        ChannelTargetCases.$SwitchMap$com$prisarel$antibot$ChannelTarget = new int[ChannelTarget.values().length];
        try {
            ChannelTargetCases.$SwitchMap$com$prisarel$antibot$ChannelTarget[ChannelTarget.FIRST.ordinal()] = ChannelTargetCases.first;
        } catch (NoSuchFieldError ignored) {}
        try {
            ChannelTargetCases.$SwitchMap$com$prisarel$antibot$ChannelTarget[ChannelTarget.SECOND.ordinal()] = ChannelTargetCases.second;
        } catch (NoSuchFieldError ignored) {}
    }
}
