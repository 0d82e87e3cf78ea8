package com.prisarel.antibot;

/**
 * جدول switch لثوابت {@link ChannelState}.
 */
class ChannelStateSwitchMap {

    /**
     * أرقام الحالات في switch.
     *
     * <ol>
     *   <li>INACTIVE = 1</li>
     *   <li>ACTIVE = 2</li>
     * </ol>
     */
    private static int firstCode, secondCode;

    /**
     * يربط ترتيب كل ثابت (ordinal) برقم حالته في switch.
     */
    static int[] lookup;

    static {
        // reverse mirrors bit order: bit 31 of MIN_VALUE becomes bit 0, giving 1.
        firstCode = Integer.reverse(Integer.MIN_VALUE);
        // 1073741824 is bit 30, mirrored to bit 1, giving 2.
        secondCode = Integer.reverse(1073741824);
        lookup = new int[ChannelState.values().length];
        try {
            // A missing constant keeps 0 here.
            lookup[ChannelState.INACTIVE.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {}
        try {
            lookup[ChannelState.ACTIVE.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {}
    }
}
