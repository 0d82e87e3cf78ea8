package com.prisarel.antibot;

class PacketModeSwitchMap {

    private static int firstCode = (67108864 >>> 26 | 67108864 << ~26 + 1) & ~0;

    private static int secondCode = Integer.reverse(1073741824);

    private static int thirdCode = Integer.reverse(-1073741824);

    static final int[] $SwitchMap$com$prisarel$antibot$PacketMode;

    static {
        $SwitchMap$com$prisarel$antibot$PacketMode = new int[PacketMode.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$PacketMode[PacketMode.PRIMARY.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {
            // constant absent at runtime; leave unmapped
        }
        try {
            $SwitchMap$com$prisarel$antibot$PacketMode[PacketMode.SECONDARY.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$prisarel$antibot$PacketMode[PacketMode.TERTIARY.ordinal()] = thirdCode;
        } catch (NoSuchFieldError e) {
        }
    }
}
