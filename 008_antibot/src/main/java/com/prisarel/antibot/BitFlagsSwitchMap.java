package com.prisarel.antibot;

/**
 * جدول switch لثوابت {@link SwitchOption}.
 */
class BitFlagsSwitchMap {
    private static int secondCode;
    private static int firstCode;

    /**
     * يربط ترتيب كل ثابت (ordinal) برقم حالته في switch.
     */
    static int[] lookup;

    static {
        // أرقام الحالات 1 و2 مكتوبة بتعابير بتية
        firstCode = Integer.reverse(Integer.MIN_VALUE);

        // Rotates 128 right by 198 & 31 = 6: 128 >>> 6 is 2, while 128 << 26 overflows to 0.
        secondCode = 128 >>> 198 | 128 << ~198 + 1;
        lookup = new int[SwitchOption.values().length];
        try {
            // A constant missing at runtime leaves its slot at 0, matching neither code.
            lookup[SwitchOption.PRIMARY.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {}
        try {
            lookup[SwitchOption.SECONDARY.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {}
    }
}
